/*
 * A sprite that shows one mark image and holds a private life value, starting at 255, changed only
 * through its setter.
 */
package com.fenvoro.android.shootbottle;

import android.graphics.Canvas;

public class Mark extends Sprite {
    private int life = 0;  
      
    Mark() {
        addRes(R.drawable.mark);
        life = 255;
    }

    @Override
    protected void init(Canvas canvas) {
    }
    
    public int getLife() {
        return life;
    }
    
    public void setLife(int life) {
        this.life = life;
    }   
}
