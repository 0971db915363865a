/*
 * A Sprite with four vase drawables. On its first init after construction or setInited(false), it
 * takes a random spot in the top fifth of the canvas, is kept inside the borders and calls
 * randomFrame.
 */
package com.fenvoro.android.shootbottle;

import android.graphics.Canvas;
import android.graphics.Point;

public class Bottle extends Sprite{
	private boolean bInited = false;
	Bottle() {
		super();
		addRes(R.drawable.vase);
		addRes(R.drawable.vase2);
		addRes(R.drawable.vase3);
		addRes(R.drawable.vase4);
	}
	
	Bottle(Point ps) {
		super(ps);
		addRes(R.drawable.vase);
		addRes(R.drawable.vase2);
		addRes(R.drawable.vase3);
		addRes(R.drawable.vase4);
	}
	
	@Override	
	public void init(Canvas canvas) {
		if(!bInited) {
			Point pt = Util.randomPos(0, canvas.getWidth(), 0, canvas.getHeight()/5);
			setPos(pt);
			makeSureInBorder(canvas);
			randomFrame();
			bInited = true;
		}
	}
	
	public void setInited(boolean b) {
		bInited = b;
	}
}
