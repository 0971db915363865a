/*
 * A custom View that draws one frame of the game in each onDraw. It places the bottle and pushpin
 * once and starts the ball at the pushpin. It then draws the red forbidden zone, the fading
 * footprint trail, the optional spring and sight line, the blue reflection points and the three
 * sprites, moving the ball one step along the way. The trail is a list of Mark sprites: one is
 * added whenever the ball's position changes, and each loses 30 life per frame. Other code reaches
 * the sprites through the getters and turns the spring on with setDrawSpring.
 */
package com.fenvoro.android.shootbottle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class GameView extends View {
    private Pushpin		mPushpin 	= new	Pushpin();
    private Ball		mBall		= new	Ball();
    private Bottle		mBottle     = new	Bottle();
    private Resources	res			= getResources();
    private ArrayList<Mark> mMarks	= new ArrayList<Mark>();
    private boolean		bDrawSpring;
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPushpin.setResources(res);
        mBall.setResources(res);
        mBottle.setResources(res);                
        // Spring and sight line stay hidden until setDrawSpring(true).
        bDrawSpring = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mBottle.init(canvas);
        mPushpin.init(canvas);
        // A pushpin too near the bottle is re-placed once; the new spot is not checked again in
        // this frame.
        if(Util.tooNear(mBottle.getPos(),mPushpin.getPos(),Util.NEAR_THRESHOLD)) {
        	//if too near initialize the puspin again
        	mPushpin.setInited(false);
        	mPushpin.init(canvas);
        }
        
        // Only the ball's first init takes effect, so on later frames the ball keeps its moved
        // position.
        mBall.init(mPushpin.getPos());       
        drawForbiddenZone(canvas);
        drawBallFootprint(canvas);
        drawSpring(canvas);                
        drawSightLine(canvas);
        drawReflectionPoint(mPushpin.getPos(), mBottle.getPos(), canvas);
        mPushpin.draw(canvas);   
        // The false returned when the ball crosses the top edge is ignored here.
        mBall.updatePos(canvas);
        mBall.draw(canvas);          
        mBottle.draw(canvas);
        updateMarkArray();
        updateMarkLife();                
    }
    
    private void updateMarkArray() {
    	//Mark list is used for draw ball footprint
    	Point ptBall = mBall.getPos();
    	Point ptLastMark = new Point();
    	if(mMarks.size() > 0) {
    		ptLastMark = mMarks.get(mMarks.size()-1).getPos();
    	}
    	
    	// When the list is empty, the ball is compared against (0,0), so a ball exactly at the
    	// origin adds no first mark.
    	if(!ptBall.equals(ptLastMark)){
    		Mark m = new Mark();
    		m.setPos(ptBall);
    		m.setResources(res);
    		mMarks.add(m);
    		
    		// Each pass checks only the head of the list, so only the leading run of dead marks is
    		// removed. A dead mark behind a live one stays until every mark ahead of it has died.
    		int maxLoops  = mMarks.size();
    		for(int i=0;i < maxLoops;i++) {
	    		if(mMarks.get(0).getLife() <= 0) {	    			
	    			mMarks.remove(0);	   		
	    		} 
    		}
    	}    	
    }
	private void updateMarkLife() {
		//Change the life of a mark

		if(mMarks.size() > 0) {
			for(Mark r: mMarks) {
				// Example: a mark with life 100 goes to 70, 40 and 10, then is clamped to 0 on the
				// fourth frame.
				int life = r.getLife() - 30;
				if(life < 0) life =0;
				r.setLife(life);				
			}
		}
	}
    
    public Pushpin getPushpin() {
    	return mPushpin;
    }
    
    public Ball getBall() {
    	return mBall;
    }
    
    public Bottle getBottle() {
    	return mBottle;
    }
    
    public void setDrawSpring(boolean bDraw) {
    	bDrawSpring = bDraw;
    }
    
    private void drawBallFootprint(Canvas canvas) {
    	int size = mMarks.size();
    	Paint p = new Paint();
    	for(int i = 0; i < size; i++) {
    		Mark m = mMarks.get(i);
    		// Life doubles as paint alpha, so each mark fades out as updateMarkLife lowers it.
    		p.setAlpha(m.getLife());
    		m.draw(canvas,p);
    	}
    	
    }
    
    private void drawAuxLine(Canvas canvas)
    {
    	//画背景线表示有花草的地方
    	Paint p = new Paint();
    	p.setStyle(Paint.Style.STROKE);
    	p.setColor(Color.GREEN);
    	p.setStrokeWidth(1);
    
    	PathEffect effects = new DashPathEffect(new float[]{6,6,6,6},1);
    	p.setPathEffect(effects);    	
    	
    
    	// A dashed vertical line runs down the centre of the bottom third. A dashed horizontal
    	// line at one fifth of the height marks the lower limit of Bottle's spawn band.
    	int startX = canvas.getWidth()/2;
    	int stopX = startX;
    	int startY = canvas.getHeight()*2/3;
    	int stopY = canvas.getHeight();
    	
    	canvas.drawLine(startX,startY,stopX,stopY,p); 
    	
    	startX = 0;
    	stopX = canvas.getWidth();
    	startY = canvas.getHeight()/5;
    	stopY = startY;    		    	
    	
    	canvas.drawLine(startX, startY, stopX, stopY,p);
    }
    
    private void drawForbiddenZone(Canvas canvas)
    {
    	double dis = Util.getDistance(mPushpin.getPos(), mBottle.getPos());
    	double targetRadius = Util.DISTRICT_ZONE_MIN_RADIUS;
    	double realAngle1 = Util.getDistrictZoneAngle1(mPushpin.getPos(), mBottle.getPos());
    	double realAngle2 = Util.getDistrictZoneAngle2(mPushpin.getPos(), mBottle.getPos());
    	// This is the canvas diagonal, so the far corners of the wedge land at or beyond the
    	// screen edge.
    	double maxLen = Math.sqrt(canvas.getWidth()*canvas.getWidth() + canvas.getHeight()* canvas.getHeight());
    	 	
    	Point pt1 = new Point(); //point on the near arc;
    	Point pt2 = new Point(); //reflect point on the far arc
    	Point pt3 = new Point(); //point on the near arc
    	Point pt4 = new Point(); //reflect point on the far arc
    	
    	// The near corners sit dis minus DISTRICT_ZONE_MIN_RADIUS from the pushpin along each
    	// angle, with y subtracted because screen y grows downward.
    	pt1.x = (int)(mPushpin.getPos().x + (dis-targetRadius)*Math.cos(realAngle1));
    	pt1.y= (int)(mPushpin.getPos().y - (dis - targetRadius)*Math.sin(realAngle1));    	
    	pt2.x = (int) (mPushpin.getPos().x + maxLen*Math.cos(realAngle1));
    	pt2.y = (int)(mPushpin.getPos().y - maxLen*Math.sin(realAngle1));
    	pt3.x = (int)(mPushpin.getPos().x + (dis-targetRadius)*Math.cos(realAngle2));
    	pt3.y= (int)(mPushpin.getPos().y - (dis - targetRadius)*Math.sin(realAngle2));
    	pt4.x = (int) (mPushpin.getPos().x + maxLen*Math.cos(realAngle2));
    	pt4.y = (int)(mPushpin.getPos().y - maxLen*Math.sin(realAngle2));
    	
    	Path path = new Path();
    	path.moveTo(pt1.x, pt1.y);
    	path.lineTo(pt2.x, pt2.y);
    	path.lineTo(pt4.x, pt4.y);
    	path.lineTo(pt3.x, pt3.y);
    	path.lineTo(pt1.x, pt1.y);
    	path.setFillType(Path.FillType.WINDING);
    	// A circle with pt1–pt3 as its diameter rounds off the near end of the wedge.
    	double radius = Util.getDistance(pt1, pt3)/2;
    	path.addCircle((pt1.x+pt3.x)/2, (pt1.y+pt3.y)/2, (float)radius, Path.Direction.CCW);
    	Paint p= new Paint();
    	p.setColor(Color.RED);
    	p.setStyle(Paint.Style.FILL_AND_STROKE);
    	  p.setAlpha(128);
    	canvas.drawPath(path,p);
    }
    
    private void drawSpring(Canvas canvas) {
    	if(bDrawSpring) {
    		Point ptPushpin = getPushpin().getPos();
    		Point ptBall = getBall().getPos();
    		Paint p = new Paint();    		
    		int springColor = getSpringColor();
    		float springWidth = getSpringWidth();
    		
    		p.setColor(springColor);
    		p.setStrokeWidth(springWidth);
    		p.setAntiAlias(true);
   		
    		canvas.drawLine(ptPushpin.x, ptPushpin.y, ptBall.x, ptBall.y,p);
    	}
    }
    
    private void drawSightLine(Canvas canvas) {
    	//extend the sight line
    	if(bDrawSpring) {
    		Point ptPushpin = getPushpin().getPos();
    		Point ptBall = getBall().getPos();
    		double angle = Util.getAngle(ptPushpin, ptBall);
    		double dis = Util.getMaxDistance(canvas);
    		Point ptTarget = new Point();
    		// Steps along the reverse of the angle: x minus cos and y plus sin, the opposite of
    		// Ball.updatePos's x plus cos and y minus sin.
    		ptTarget.x = (int)(ptPushpin.x - Math.cos(angle)*dis);
    		ptTarget.y = (int)(ptPushpin.y + Math.sin(angle)*dis);
    		
    		Paint p = new Paint();
    		p.setColor(Color.RED);
    		p.setStyle(Paint.Style.STROKE);
    		p.setAntiAlias(true);
    		canvas.drawLine(ptTarget.x,ptTarget.y, ptPushpin.x, ptPushpin.y,p);
    	}
    }
    private void drawReflectionPoint(Point pt1, Point pt2,Canvas canvas) {
    	//Draw all reflection points determine by two other points
    	Paint p = new Paint();    		
    	p.setColor(Color.BLUE);
    	
    	// Each Util helper may return null; only the points actually found get a 15 px circle.
    	Point ptLeft = Util.getLeftReflectionPoint(pt1, pt2, canvas);
    	if(ptLeft != null) {
    		canvas.drawCircle(ptLeft.x, ptLeft.y, 15, p);
    	}
    	
    	Point ptRight = Util.getRightReflectionPoint(pt1, pt2, canvas);
    	if(ptRight != null)
    	{
    		canvas.drawCircle(ptRight.x, ptRight.y, 15, p);
    	}
    	
    	Point ptBottom = Util.getBottomReflectionPoint(pt1, pt2, canvas);
    	if(ptBottom != null) {
    		canvas.drawCircle(ptBottom.x, ptBottom.y, 15, p);
    	}
    }
    
    /**
     * Colour and width both come from the current ball–pushpin distance, so the spring changes as
     * it is stretched.
     */
    private int getSpringColor() {    	                    
    	Point ptBall = getBall().getPos();
    	Point ptPushpin = getPushpin().getPos();
    	double dis = Util.getDistance(ptBall, ptPushpin);
    	return Util.getSpringColor(dis);
    }
    
    private float getSpringWidth() {
    	Point ptBall = getBall().getPos();
    	Point ptPushpin = getPushpin().getPos();
    	double dis = Util.getDistance(ptBall, ptPushpin);
    	return Util.getSpringWidth(dis);
    }
    
    private void drawBackground(Canvas canvas) {
        Bitmap pic = BitmapFactory.decodeResource(res, R.drawable.grass);
        
        if(null != pic)
        {
        	int nWidth = canvas.getWidth();
        	int nHeight = canvas.getHeight();
        	
        	int nPicWidth = pic.getWidth();
        	int nPicHeight = pic.getHeight();
        	
        	// The extra row and column cover the remainder; for example, a 1000 px tall canvas
        	// with 300 px tiles needs 1000/300 + 1 = 4 rows.
        	int nRows = nHeight/nPicHeight + 1;
        	int nCols = nWidth/nPicWidth + 1;
        	
        	for(int i=0;i<nCols;i++)
        	{
        		for(int j=0;j<nRows;j++){
        			canvas.drawBitmap(pic, nPicWidth*i, nPicHeight*j,null);
        		}
        	}
        	
        }    	
    }
    
    private void drawText(Canvas canvas){
    	Paint p = new Paint();
    	p.setColor(Color.BLUE);
    	p.setTextSize(36);    	   	
    	canvas.drawText("拖动小球然后松开，发射出去攻击敌人！",100,100,p);
    }
    
    public void clearBallFootPrint() {
    	if(mMarks.size() > 0)
    	{
    		mMarks.clear();
    	}
    }
    
}
