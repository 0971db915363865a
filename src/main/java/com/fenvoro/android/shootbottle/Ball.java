/*
 * Models the ball as a Sprite that is placed once, moved each frame by its speed along a movement
 * angle, bounced off the side and bottom edges, and slowed step by step over time. Screen y grows
 * downward, so the sine term is subtracted. An angle of π/2 therefore moves the ball up. Calling
 * setInited(false) lets the next init place the ball again.
 */
package com.fenvoro.android.shootbottle;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

public class Ball extends Sprite{
	private static String TAG = Ball.class.getName();
	/**
	 * Speeds at or below this threshold count as stopped, so updateSpeed no longer decays them.
	 */
	private static final double ZERO = 0.000001f;
	private boolean bInited = false;
	private double dSpeed = 0;
	private double dMoveAngle = 0;
	/**
	 * Static, so the 100 ms decay throttle is shared by every Ball instance rather than kept per
	 * ball.
	 */
	private static long msLastDecay = 0;
	Ball() {
		super();
		addRes(R.drawable.ball);
	}
	
	Ball(Point ps) {
		super(ps);
		addRes(R.drawable.ball);
	}
	public void setSpeed(double fs) {		
		dSpeed = fs;
		Log.d(TAG, "speed = " + dSpeed);
	}	
	public double getSpeed() {	
		return dSpeed;
	}
	public void setMoveAngle(double ma) {
		dMoveAngle = ma;
	}
	/**
	 * Only the first call after construction or setInited(false) has effect, and it resets speed
	 * and angle so the ball starts at rest.
	 */
	public void init(Point pt) {
		if(!bInited) {
			setPos(pt);
			bInited = true;
			dSpeed = 0;
			dMoveAngle = 0;
		}
	}
	@Override
	public void init(Canvas canvas) {
		if(!bInited) {
			Point pt = Util.randomPos(0, canvas.getWidth(), canvas.getHeight()/2, canvas.getHeight());
			setPos(pt);
			makeSureInBorder(canvas);
			bInited = true;		
			dSpeed = 0;
			dMoveAngle = 0;
		}
	}
	
	public void setInited(boolean b) {
		bInited = b;
	}
	
	public void moveTo(float fx, float fy) {
		Point pt = new Point();
		pt.x = (int)fx;
		pt.y = (int)fy;
		setPos(pt);
	}
	public boolean updatePos(Canvas canvas) {
		boolean bMove = true;
		Point ptOld = getPos();
		Point ptNew = new Point();
		double newX = ptOld.x + dSpeed*Math.cos(dMoveAngle);
		double newY = ptOld.y - dSpeed*Math.sin(dMoveAngle);		
		ptNew.x = (int)newX;
		ptNew.y = (int)newY;
		setPos(ptNew);	
		
		//check the border
		if(ptNew.y <=0) {
			// The top edge does not bounce; the method returns false instead.
			bMove = false;
		} else {			
			if(newX < 0 || newX >= canvas.getWidth()) {
				// Mirrors the angle across the vertical, e.g. π/3 becomes 2π/3; the position is
				// not pulled back inside the canvas.
				dMoveAngle = Math.PI - dMoveAngle;
				Util.play(Util.SOUND_BOND);
			} else if(newY >= canvas.getHeight()) {
				// Mirrors the angle across the horizontal, e.g. 5π/4 (moving down) becomes 3π/4
				// (moving up).
				dMoveAngle = 2*Math.PI - dMoveAngle;
				Util.play(Util.SOUND_BOND);
			}
		
		}
		return bMove;
	}
	
	public void updateSpeed() {
		long time = System.currentTimeMillis();
		// At most once per 100 ms. For example, speed 20 becomes 19.6, and speed 10 becomes 10 ×
		// 0.98 × 0.9 ≈ 8.82.
		if((time - msLastDecay > 100) && dSpeed > ZERO) {
			dSpeed = dSpeed * 0.98;
			if(dSpeed < 5) {
				dSpeed = dSpeed * 0.8;
			} else if(dSpeed < 10) {
				dSpeed = dSpeed *0.9;
			} else if(dSpeed < 15) {
				dSpeed = dSpeed *0.95;
			}
			msLastDecay = time;
		}
	}
	

}
