/*
 * Base for game objects drawn from one or more drawable resources, centred on a shared Point
 * position. Subclasses add frames with addRes and implement init. Frames are selected with
 * nextFrame or randomFrame, or default to the first one at the first draw. draw decodes through
 * the Resources given to setResources.
 */
package com.fenvoro.android.shootbottle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for drawable game objects with one or more bitmap frames.
 */
public abstract class Sprite {
    /**
     * Margins used by makeSureInBorder to clamp a position inside the canvas.
     */
    private static final int INIT_BORDER_LEFT = 50;
    private static final int INIT_BORDER_RIGHT = 50;
    private static final int INIT_BORDER_TOP = 150;
    private static final int INIT_BORDER_BOTTOM = 70;

    private Resources res;
    
    /**
     * setPos keeps the given Point and getPos returns it, so callers changing that Point move the
     * sprite directly.
     */
    private Point pos = new Point();
    private List<Integer> resIds = new ArrayList<Integer>();
    /**
     * -1 means no frame has been chosen yet.
     */
    private int resIdIndex = -1;

    Sprite() {
        pos.x = 0;
        pos.y = 0;
    }
    
    Sprite(Point ps) {
        setPos(ps);
    }

    public void setResources(Resources r) {
        res = r;
    }

    public Point getPos() {
        return pos;
    }
      
    public void setPos(Point ps) {
        pos = ps;
    }
      
    public void addRes(int resId) {
        resIds.add(resId);
    }
      
    /**
     * Returns -1 when no frame has been chosen or none were added.
     */
    public int getResId() {
        return (resIds.size() > 0 && resIdIndex != -1) ? resIds.get(resIdIndex) : -1;
    }

    /**
     * Cycles frames; from -1 it goes to 0. With three frames the order is 0, 1, 2, 0.
     */
    public void nextFrame() {
        if (resIds.size() > 0) {
            resIdIndex++;
            if (resIdIndex >= resIds.size()) {
                resIdIndex = 0;
            }
        }
    }
    
    public void randomFrame() {
        if (resIds.size() > 0) {
            resIdIndex = Util.getRandom().nextInt(resIds.size());
        }
    }
    
    protected abstract void init(Canvas canvas);
    
    /**
     * Example on a 480x800 canvas: x is kept within 50..430 and y within 150..730.
     */
    protected void makeSureInBorder(Canvas canvas) {
        if (pos.x <  INIT_BORDER_LEFT) 
            pos.x = INIT_BORDER_LEFT;
        else if (pos.x > canvas.getWidth() - INIT_BORDER_RIGHT)
            pos.x = canvas.getWidth() - INIT_BORDER_RIGHT;
        
        if (pos.y < INIT_BORDER_TOP) 
            pos.y = INIT_BORDER_TOP;
        else if (pos.y > canvas.getHeight() - INIT_BORDER_BOTTOM)
            pos.y = canvas.getHeight() - INIT_BORDER_BOTTOM;
    }
  
    /**
     * Decodes the current frame's bitmap on every call, drawn without a Paint. With no frames it
     * draws nothing, and a failed decode is skipped.
     */
    public void draw(Canvas canvas) {
    
        if (resIdIndex == -1) {
            if (resIds.size() > 0)
                resIdIndex = 0;
            else
                return;
        }
        
        Bitmap pic = BitmapFactory.decodeResource(res, resIds.get(resIdIndex));
        if (pic != null) {
            //Draw the bitmap centered on pos
            canvas.drawBitmap(pic, pos.x - pic.getWidth()/2, pos.y - pic.getHeight()/2, null);
        }
    }
      
    /**
     * Same as draw(Canvas), but passes the given Paint to drawBitmap.
     */
    public void draw(Canvas canvas, Paint p) {
        if (resIdIndex == -1) {
            if (resIds.size() > 0)
                resIdIndex = 0;
            else
                return;
        }
        
        Bitmap pic = BitmapFactory.decodeResource(res, resIds.get(resIdIndex));
        if (pic != null) {
            //Draw the bitmap centered on pos
            canvas.drawBitmap(pic, pos.x - pic.getWidth()/2, pos.y - pic.getHeight()/2, p);
        }
    }
}
