/*
 * Static helpers for a game canvas: sound effects loaded into a shared PlaySoundPool and played by
 * id, distance and angle math between screen points, random positions, spring colour and width
 * driven by stretch distance, and bounce points on the canvas edges found by mirroring. play stays
 * silent until initSound has created the pool. The edge and angle methods flip y so the math runs
 * with an upward axis, then flip results back to screen coordinates.
 */
package com.fenvoro.android.shootbottle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.telephony.TelephonyManager;

import java.util.Random;

public class Util {
	/**
	 * Ids used as keys both when loading each raw resource and when calling play.
	 */
	public static final int SOUND_BOND = 1;
	public static final int SOUND_BROKEN = 2;
	public static final int SOUND_STRECHED  = 3;
	public static final int SOUND_LOSE = 4;
	public static final int SOUND_GOOD = 5;
	
	public static final int NEAR_THRESHOLD = 50;
	
	private static final Random rdm = new Random();
	private static final int RED_DISTANCE = 1000;
	private static final int MAX_SPRING_WIDTH = 20;
	public final static int DISTRICT_ZONE_MIN_RADIUS = 50;
	private static PlaySoundPool playSoundPool = null;
	
	/**
	 * Each call builds a new pool and reloads all five effects under their SOUND_ ids.
	 */
	public static void initSound(Context mContext){
		playSoundPool = new PlaySoundPool(mContext);
		playSoundPool.loadSfx(R.raw.crash, SOUND_BROKEN);
		playSoundPool.loadSfx(R.raw.bond, SOUND_BOND);
		playSoundPool.loadSfx(R.raw.streched, SOUND_STRECHED);
		playSoundPool.loadSfx(R.raw.lose, SOUND_LOSE);	
		playSoundPool.loadSfx(R.raw.good, SOUND_GOOD);
	}
	
	public static void play(int id){
		if (playSoundPool != null){
			playSoundPool.play(id, 0);
		}
	}

	public static boolean tooNear(Point pt1, Point pt2, int threshold) {
		return getDistance(pt1, pt2) < threshold;
	}

	public static double getDistance(Point pt1, int x, int y) {
		Point pt2 = new Point();
		pt2.x = x;
		pt2.y = y;
		return getDistance(pt1, pt2);
	}

	public static double getDistance(Point pt1, Point pt2) {
		return Math.sqrt(Math.pow(pt1.x - pt2.x, 2)
				+ Math.pow(pt1.y - pt2.y, 2));
	}

	public static boolean isHorizontal(Point pt1, Point pt2) {
		return pt1.y == pt2.y;
	}

	public static Random getRandom() {
		return rdm;
	}

	public static Point randomPos(int minX, int maxX, int minY, int maxY) {
		Point pt = new Point();

		if (maxX == minX) {
			pt.x = minX;
		} else {
			// nextInt(max - min) + min yields min up to max - 1, so minX 10 and maxX 20 give 10 to
			// 19; equal bounds are handled apart because nextInt needs a positive bound.
			pt.x = rdm.nextInt(maxX - minX) + minX;
		}

		if (maxY == minY) {
			pt.y = minY;
		} else {
			pt.y = rdm.nextInt(maxY - minY) + minY;
		}

		return pt;
	}

	/**
	 * radians
	 * 
	 * @param pt1
	 * @param pt2
	 * @return (-π/2 ~ 3π/2)
	 */
	public static double getAngle(Point pt1, Point pt2) {
		// Screen y grows downward, so pt1.y - pt2.y flips to an upward y axis. Equal x skips the
		// division and gives π/2 up, or -π/2 down.
		double angle;
		
		if (pt1.x == pt2.x){
			angle = (pt2.y > pt1.y) ? -Math.PI / 2 : Math.PI / 2;
		}
		else{
			// When pt2 is left of pt1, atan alone points the wrong way, so π is added; pt1 (0,0)
			// and pt2 (-10,0) give -0 + π = π.
			angle = Math.atan((pt1.y - pt2.y) * 1.0 / (pt2.x - pt1.x));
			
			if (pt2.x < pt1.x){
				angle += Math.PI;
			}
			
			
		}
				
		
		return angle;
	}
	
	/**
	 * 守区带角度
	 * @param pt1	原点
	 * @param pt2	目标点
	 */
	public static double getDistrictZoneAngle1(Point pt1, Point pt2) {
		double dis = Util.getDistance(pt1, pt2);
		double targetRadius = Util.DISTRICT_ZONE_MIN_RADIUS;
		double angleOrigin = getAngle(pt1, pt2);

		// Half-width of a radius-50 zone around pt2 as seen from pt1: at distance 50 it is atan(1)
		// = π/4, so the edges are the centre angle ± π/4.
		double delta = Math.atan(targetRadius / dis);

		return (angleOrigin - delta);
	}
	
	/**
	 * Same as getDistrictZoneAngle1 but returns the other edge, centre angle plus delta.
	 */
	public static double getDistrictZoneAngle2(Point pt1, Point pt2) {
		double dis = Util.getDistance(pt1, pt2);
		double targetRadius = Util.DISTRICT_ZONE_MIN_RADIUS;
		double angleOrigin = getAngle(pt1, pt2);

		double delta = Math.atan(targetRadius / dis);

		return (angleOrigin + delta);
	}

	public static int getSpringColor(double dis) {
		
		
		if (dis >= RED_DISTANCE){
			return Color.RED;
		}
		else{
			// Redness grows with distance from black toward red; a distance of 500 gives 127.
			int red = (int) ((dis / RED_DISTANCE) * 255);		
			return Color.rgb(red, 0, 0);
		}		
	}

	public static float getSpringWidth(double dis) {
		if (dis >= RED_DISTANCE){
			return 1;
		}
		else{
			// Width shrinks as the spring stretches: distance 500 gives 10, while 960 gives 0.8,
			// cut to 0 and raised to 1.
			int width = (int)(((RED_DISTANCE - dis) / RED_DISTANCE) * MAX_SPRING_WIDTH);
	
			if (width < 1){
				width = 1;
			}
			
			return width;
		}
	}

	public static double getMaxDistance(Canvas canvas) {
		int canvasW = canvas.getWidth();
		int canvasH = canvas.getHeight();
		// Length of the canvas diagonal.
		return Math.sqrt(canvasW * canvasW + canvasH * canvasH);
	}


	/**
	 * The bounce point on the left edge is where the line from pt1's mirror image to pt2 crosses x
	 * = 0; null comes back when that line is vertical.
	 */
	public static Point getLeftReflectionPoint(Point pt1, Point pt2, Canvas canvas){
		int canvasH = canvas.getHeight();
		
		// mirror pt1 across the left edge, y axis pointing up
		int x1 = -pt1.x;
		int y1 = canvasH - pt1.y;
		
		int x2 = pt2.x;
		int y2 = canvasH - pt2.y;
	
		if (x2 == x1){
			return null;
		}
		else{
			// Line through both points evaluated at x = 0, then turned back to screen y.
			int y = (int)( ((y2 - y1) * 1.0 / (x2 - x1)) * (-x1) + y1 );
			Point pt = new Point();
			pt.x = 0;
			pt.y = canvasH - y;
			return pt;
		}
	}
	
	public static Point getRightReflectionPoint(Point pt1, Point pt2, Canvas canvas){
		int canvasW = canvas.getWidth();
		int canvasH = canvas.getHeight();
		
		// mirror pt1 across the right edge, y axis pointing up
		int x1 = canvasW + (canvasW - pt1.x);
		int y1 = canvasH - pt1.y;
		
		int x2 = pt2.x;
		int y2 = canvasH - pt2.y;
		
		if (x2 == x1){
			return null;
		}
		else{
			// Same line evaluated at x = canvasW, the right edge.
			int y = (int)( ((y2 - y1) * 1.0 / (x2 - x1)) * (canvasW - x1) + y1 );
			Point pt = new Point();
			pt.x = canvasW;
			pt.y = canvasH - y;
			return pt;
		}
	}
	
	public static Point getBottomReflectionPoint(Point pt1, Point pt2, Canvas canvas){
		int canvasH = canvas.getHeight();
		
		// mirror pt1 across the bottom edge, y axis pointing up
		int x1 = pt1.x;
		// pt1 is mirrored below the bottom edge, which is y = 0 in the flipped axis.
		int y1 = -(canvasH - pt1.y);		
		int x2 = pt2.x;
		int y2 = canvasH - pt2.y;
		
		if (x2 == x1){
			// A vertical line meets the bottom edge straight below.
			return new Point(x1, canvasH);
		}
		else{
			float factor = (y2 - y1) * 1.0f / (x2 - x1);
			// x where the line reaches y = 0: x1 minus y1 divided by the slope.
			int x = (int)( x1 + (-y1 / factor));
			Point pt = new Point();
			pt.x = x;
			pt.y = canvasH;

			return pt;
		}	
	}
	
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager)
		context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

}
