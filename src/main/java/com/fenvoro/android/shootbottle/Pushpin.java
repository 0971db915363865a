/*
 * Places a one-image sprite at half the canvas height and a random x, chosen once until
 * setInited(false) asks for a new spot. Its init passes the full canvas width as the x range and
 * the same value for both y bounds, then clamps the point inside Sprite's margins.
 */
package com.fenvoro.android.shootbottle;

import android.graphics.Canvas;
import android.graphics.Point;

public class Pushpin extends Sprite {   
    private static String TAG = Pushpin.class.getName();   
    private boolean bInited = false;
    
    
    Pushpin() {
        addRes(R.drawable.pushpin);
    }
    
    Pushpin(Point ps) {
        super(ps);
        addRes(R.drawable.pushpin);
    }
      
    @Override
    public void init(Canvas canvas) {
        // Later calls keep the same position until the flag is cleared.
        if (!bInited) {
            int nFixedY = canvas.getHeight() / 2;
            
            Point pt = Util.randomPos(0, canvas.getWidth(), nFixedY, nFixedY);
            
            setPos(pt);
            
             //Make sure within border
            makeSureInBorder(canvas);
            
            bInited = true;
        }   
    }
    
    public void setInited(boolean b) {
        bInited = b;
    }
    
}
