/*
 * Runs a touch-driven shooting game: the player drags a ball away from a pin and releases it,
 * launching it at a speed proportional to the pull and in the direction of the pin, to hit a
 * bottle. A background thread ticks about every 10 ms and posts messages to a Handler on the UI
 * thread. The Handler checks whether the shot has ended or hit, advances or resets stages, updates
 * the ball speed and redraws the view. The touch listener, the ticker and the Handler coordinate
 * only through the volatile gameState. The buttons and dialogs handle replay, sharing, help and
 * exit.
 */
package com.fenvoro.android.shootbottle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements View.OnTouchListener{
	private final static String TAG = "MainActivity";
	
	/**
	 * The color ball pixel distance on x and y direction.
	 * To judge if touch point is on a ball or not
	 */
	private final static int DELTA = 43;
	
	/**
	 * States cycle READY, then CAPTURE while the finger holds the ball, then FIRE while it flies,
	 * then back to READY on a hit or to OVER until replay.
	 */
	private final static int STATE_READY = 0X0;
	private final static int STATE_CAPTURE = 0X1;
	private final static int STATE_FIRE = 0X2;
	private final static int STATE_OVER = 0X3;
	
	/**
	 * Carried in Message.arg1 from the ticker thread to mHandler.
	 */
	private final static int MSG_MOVING = 0;
	private final static int MSG_OVER = 1;
	
	private final static String FILE_BMOB = "bmob_related";
	private final static String KEY_OBJECT_ID = "objectId";
	
	private Context mContext;
	private GameView gameView;
	private ImageButton imgReload;
	private ImageButton imgHelp;
	private Button btnReplay;
	private Button btnShare;
	private TextView tvStage;
	private TextView tvScore;		
	
	/**
	 * Volatile because the ticker thread reads it while the UI thread writes it.
	 */
	private volatile int gameState;
	private int score = 0;
	private int bestScore = 0;
	private int stages = 0;
	private int maxStages = 0;
	private boolean bStretchedSoundPlayed = false;

	/**
	 * Ball speed at launch, used to detect when the ball has slowed down.
	 */
	private double initBallSpeed = 0; 
	
	private Handler mHandler;
	/**
	 * Volatile so the ticker thread sees onDestroy clear it and leaves its loop.
	 */
	private volatile boolean bTicking = true;
	
	/**
	 * DISTANCE is the ball-to-bottle centre distance below which a shot hits. K turns pull length
	 * into launch speed, so a 150 px pull gives speed 15. A speed at or below STOP_SPEED ends the
	 * shot.
	 */
	private static final double DISTANCE = 50;
	private static final double K = 0.10;
	private static final double STOP_SPEED = 1.0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);        
   
        mContext = MainActivity.this;
        gameState = STATE_READY;
        
        Util.initSound(MainActivity.this);
        
        gameView = findViewById(R.id.gameView);
        gameView.invalidate();
        gameView.setOnTouchListener(this);
                
        imgReload = findViewById(R.id.imgReload);
        imgHelp = findViewById(R.id.imgHelp);
        
        // Asks before restarting; confirming runs the same reset as the replay button.
        imgReload.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setTitle(R.string.reload);
                adb.setMessage(R.string.reload_msg);
                adb.setIcon(R.drawable.restart);
                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // btnReplay is read when the dialog is clicked, so its assignment further
                        // down onCreate has already happened.
                        btnReplay.performClick();
                    }
                });
                adb.setNegativeButton(android.R.string.cancel, null);
                adb.create().show();
            }
            
        });
        
        imgHelp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showHelp();
            }
            
        });

        tvStage = findViewById(R.id.tvStage);
        tvScore = findViewById(R.id.tvScore);
        
        btnShare = findViewById(R.id.btnShare);
        btnShare.setVisibility(View.GONE);
        btnShare.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // maxStages is the best stage count reached in this activity instance.
                String msg = String.format("我正在玩一个好玩的游戏：射击玻璃瓶。\n目前已经玩到第 %d 关了，你也来试试吧！\n下载地址：http://apps.example/o/simple.jsp?pkgname=com.example.game", maxStages);
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "游戏分享");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getTitle()));
            }
        });
        
        btnReplay = findViewById(R.id.btnReplay);
        btnReplay.setVisibility(View.GONE);
        btnReplay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Full reset: stage counter, result views and every sprite's inited flag. With the
                // flag cleared, Pushpin's init picks a new random spot on its next call.
                gameState = STATE_READY;
                tvStage.setText("0");
                tvScore.setVisibility(View.GONE);
                btnShare.setVisibility(View.GONE);
                btnReplay.setVisibility(View.GONE);
                
                gameView.getBottle().setInited(false);
                gameView.getPushpin().setInited(false);
                gameView.getBall().setInited(false);
                gameView.clearBallFootPrint();
                
                // maxStages is left alone, so the session best survives a replay.
                stages = 0;
                gameView.invalidate();
            }
            
        });     
        
        // Created in onCreate, so it is bound to the UI thread's looper, and all per-tick game
        // logic runs here.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.arg1 == MSG_MOVING)
                {
                    // A tick queued before the state went back to READY is dropped without a
                    // redraw.
                    if (gameState == STATE_READY) {
                        super.handleMessage(msg);
                        return;
                    } else {
						// Game over is tested before a hit, so a ball that stops on the same tick
						// it comes within DISTANCE of the bottle loses.
						if (isGameOver()) {
							gameState = STATE_OVER;
							Util.play(Util.SOUND_LOSE);
							enableGameOverVisible();
						}
						else if (hitTarget()) {
							Util.play(Util.SOUND_BROKEN);

							stages++;

							// Only beating the session best triggers the toast and sound; with
							// maxStages 3, reaching stage 4 triggers it.
							if (stages > maxStages) {
								maxStages = stages;
								showBreakRecordPrompt();
								Util.play(Util.SOUND_GOOD);
							}
							
							//Reset all resources for next stage
							gameView.getBottle().setInited(false);
							gameView.getPushpin().setInited(false);
							gameView.getBall().setInited(false);
							gameView.clearBallFootPrint();
							gameState = STATE_READY;
							tvStage.setText(String.valueOf(stages));
						}
						
						// Runs even on the tick that ended the game or reset the stage.
						gameView.getBall().updateSpeed();
					}
                }
                else if(msg.arg1 == MSG_OVER)
                {
                    // While in OVER, ticks only redraw the view.
                    if (gameState == STATE_READY) {
                        super.handleMessage(msg);
                        return;
                    }
                }
                
                gameView.invalidate();
                super.handleMessage(msg);
            }        
        };
        
        // Sends a tick about every 10 ms (about 100 per second), but only in FIRE or OVER. The
        // loop ends once the activity is destroyed.
        new Thread(){
            @Override
            public void run() {
                while(bTicking)
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    if (gameState == STATE_FIRE) {
                        Message msg = new Message();
                        msg.arg1 = MSG_MOVING;
                        mHandler.sendMessage(msg);
                    } else if (gameState == STATE_OVER) {
                        Message msg = new Message();
                        msg.arg1 = MSG_OVER;
                        mHandler.sendMessage(msg);
                    }
                }
            }
            
        }.start();

		// First launch only. commit writes the flag synchronously, so help shows once per install
		// data.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bHelpShowed = prefs.getBoolean("help_showed", false);
		if (!bHelpShowed) {
			showHelp();
			prefs.edit().putBoolean("help_showed", true).commit();
		}
    }
    
    @Override
    protected void onDestroy() {
        // The ticker sees this within one 10 ms sleep and stops posting.
        bTicking = false;
        super.onDestroy();
    }

    /**
     * Both touch and ball coordinates are compared as truncated ints.
     */
    private boolean touchOnBall(MotionEvent event) {
    
        int touchX = (int)event.getX();
        int touchY = (int)event.getY();
        
        int ballX = gameView.getBall().getPos().x;
        int ballY = gameView.getBall().getPos().y;

        //Square hit area of +/- DELTA around the ball center
        return (Math.abs(touchX - ballX) <= DELTA
                && Math.abs(touchY - ballY) <= DELTA);
    }
    
    private void showBreakRecordPrompt() {
        Toast.makeText(mContext, "你好棒！玩得越来越好了！", Toast.LENGTH_SHORT).show();
    }

    private void showHelp() {
        AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
        ab.setTitle("使用帮助");
        ab.setIcon(R.drawable.help);
        ab.setMessage("●游戏规则：\n拖动小球然后松开，发射出去击碎花瓶！\n\n●技巧：\n利用红色激光瞄准系统或者蓝色反弹射击点以增强射击精度。\n\n●其他说明：\n禁止从红色区域发射小球;小球碰到上边界，游戏立即结束;您可以在任何时候通过右上角的按钮查看本帮助。");
        ab.setPositiveButton("知道了", null);
        ab.show();
    }

    /**
     * Speed is K times the ball-to-pin distance. The angle uses a y-up convention and points from
     * the ball toward the pin. Example: ball (200,300), pin (100,200): tan = (200-300)/(200-100) =
     * -1, so the angle is PI - PI/4 = 3PI/4 (up-left). The distance is about 141.4, giving a speed
     * of about 14.1.
     */
    private void initBallSpeedAngle() {
        Point ptBall = gameView.getBall().getPos();
        Point ptPushpin = gameView.getPushpin().getPos();

		double distance = Util.getDistance(ptBall, ptPushpin);

		double newSpeed = K * distance;

		//Screen coordinate system: top-left is zero point.
		double newAngle;
		// The y difference is reversed because screen y grows downward. Equal x values divide by
		// zero in double arithmetic, giving an infinite tan and an atan of plus or minus PI/2.
		double tan = (ptPushpin.y - ptBall.y) * 1.0 / (ptBall.x - ptPushpin.x);
		newAngle = Math.PI + Math.atan(tan); //ptBall.x >= ptPushpin.x.
		if(ptBall.x < ptPushpin.x) {
			newAngle = Math.atan(tan);
		}

        gameView.getBall().setSpeed(newSpeed);
        gameView.getBall().setMoveAngle(newAngle);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {     
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A press starts a capture only when it lands within DELTA of the ball.
            if (gameState == STATE_READY) {
                if (touchOnBall(event))
                {
                    gameState = STATE_CAPTURE;
                    gameView.setDrawSpring(true);
                }
            }
            break;
        // On release after a capture, the launch is computed and its speed is stored for
        // isGameOver's ratio test. Entering FIRE makes the ticker start sending move ticks.
        case MotionEvent.ACTION_UP:
            if (gameState == STATE_CAPTURE)
            {
                initBallSpeedAngle();
                initBallSpeed = gameView.getBall().getSpeed();
                gameState = STATE_FIRE;  
                bStretchedSoundPlayed = false;
                gameView.setDrawSpring(false);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (gameState == STATE_CAPTURE)
            {
                // The stretch sound plays once per capture; the flag is cleared on release.
                if (!bStretchedSoundPlayed) {
                    Util.play(Util.SOUND_STRECHED);
                    bStretchedSoundPlayed = true;
                }
                // Rejected positions are ignored, so the ball stays at its last valid spot.
                if (isValidPos(event.getX(), event.getY()))
                    gameView.getBall().moveTo(event.getX(), event.getY());
            }
            break;
        default:
            break;
        }
        
        gameView.invalidate();
        // Always true, so the view keeps receiving MOVE and UP events after DOWN.
        return true;
    }
    
    /**
     * Rejects drag points that are too far from the pin inside an angular zone toward the bottle,
     * and points at or above the top edge.
     */
    private boolean isValidPos(float x, float y)
    {
        final int distance_to_bottle = 100;
        
        Point ptPushpin = gameView.getPushpin().getPos();
        Point ptTarget = gameView.getBottle().getPos();
        Point ptCurrent = new Point();
        ptCurrent.x = (int)x;
        ptCurrent.y = (int)y;   
        
        double angle1 = Util.getDistrictZoneAngle1(ptPushpin, ptTarget);
        double angle2 = Util.getDistrictZoneAngle2(ptPushpin, ptTarget);

        double angle = Util.getAngle(ptPushpin, ptCurrent);
        double dis = Util.getDistance(ptPushpin, ptTarget);
        double dis2 = Util.getDistance(ptPushpin, ptCurrent);
        
        // Example: with the bottle 400 px from the pin, only points more than 300 px from the pin
        // are tested against the zone. The angle bounds from Util may come in either order, so
        // both orderings are checked.
        if (dis2 > dis - distance_to_bottle) {
            if (angle >= angle1 && angle <= angle2)
                return false;
            else if (angle >= angle2 && angle <= angle1)
                return false;
        }
        
        if (y <= 0){
            return false;
        }
        
        return true;
    }
    
    /**
     * Shows the result and the replay and share buttons; the score lines use the stage counts.
     */
    private void enableGameOverVisible() {
        btnShare.setVisibility(View.VISIBLE);
        btnReplay.setVisibility(View.VISIBLE);
        tvStage.setText("游戏结束");
        tvScore.setVisibility(View.VISIBLE);
        tvScore.setText("分数: " + stages + "\n最佳: " + maxStages + 
                "\n历史最佳: " + getMax() );
    }
    
	/**
	 * A hit counts only during FIRE.
	 */
	private boolean hitTarget(){
		boolean hit = false;
		if (gameState == STATE_FIRE) {
			Point ptBall = gameView.getBall().getPos();
			Point ptTarget = gameView.getBottle().getPos();

			// Euclidean distance. Example: ball (130,240), bottle (100,200) gives exactly 50,
			// which is not below DISTANCE, so no hit.
			double dis = Math.pow(ptBall.x - ptTarget.x, 2) + Math.pow(ptBall.y - ptTarget.y, 2);
			dis = Math.sqrt(dis);
			if (dis < DISTANCE) {
				hit = true;
            }
        }
		
        return hit;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProcessed = false;

		// Only the first press opens the exit dialog; auto-repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
			ab.setTitle("确认退出");
			ab.setIcon(R.drawable.ic_launcher);
			ab.setMessage("您真的想要退出吗？");
			ab.setPositiveButton("退出", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			ab.setNegativeButton("取消", null);
			ab.show();
			bProcessed = true;
		} else {
			bProcessed = super.onKeyDown(keyCode, event);
		}
		return bProcessed;
	}
    
    /**
     * The shot ends when the ball reaches the top edge or slows down. The ratio test can end it
     * before STOP_SPEED only when the launch speed exceeds 100, which means a pull over 1000 px.
     * Example: launch 20 stops at speed 1.0, while launch 150 stops below 1.5.
     */
    private boolean isGameOver() {  
        double pos = gameView.getBall().getPos().y;   
        double currentSpeed = gameView.getBall().getSpeed();
        double ratio = currentSpeed / initBallSpeed;
        if (pos <= 0 || currentSpeed <= STOP_SPEED || (ratio < 0.01))
            return true;
        else 
            return false;
    }
    
    /**
     * Returns the larger of maxStages and score, and stores it in bestScore.
     */
    private int getMax() {
        bestScore = (maxStages > score) ? maxStages : score;
        return bestScore;
    }

}
