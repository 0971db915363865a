/*
 * Drives MainActivity under Robolectric the way a player would. Each test builds a fresh activity
 * in start(), finds its GameView and renders it into the board bitmap, so pixel and position
 * checks see a current frame. A tick sleeps briefly and then idles the main looper, which runs
 * whatever the activity's thread has queued, and then redraws. Touches go straight to the GameView
 * through dispatchTouchEvent, and sound checks reach into Util's static pool by reflection. The
 * activity, game and board fields are shared by every helper, so draw() is called again before any
 * check that needs the latest frame.
 */
package com.fenvoro.android.shootbottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * One test for each thing a player can do, through MainActivity as Android starts it, then the
 * rules of MainActivity that play rests on. The test plays the host's part: it draws the GameView
 * into a bitmap after each batch of ticks from the activity's own thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GameTest {
    /**
     * The text tvStage shows once a game has ended; tickUntilOver and the end-of-game tests
     * compare against it.
     */
    private static final String OVER = "游戏结束";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameView game;
    private Bitmap board;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the GameView is
        // laid out and has a size before draw() bases its bitmap on it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.findViewById(R.id.gameView);
        draw();
    }

    private void draw() {
        // A new bitmap matching the view's current size is made on each call; createBitmap throws
        // for a zero width or height, which is why this only runs after setup.
        board = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        game.draw(new Canvas(board));
    }

    private void tick() throws InterruptedException {
        // The sleep lets real time pass so the activity's thread can queue its next message and
        // Ball's time-based slowing can apply; idle() then runs everything queued on the main
        // looper before the redraw.
        Thread.sleep(12);
        shadowOf(Looper.getMainLooper()).idle();
        draw();
    }

    private void touch(int action, float x, float y) {
        // downTime, eventTime and metaState are all 0, so the view sees a plain single-pointer
        // event at (x, y).
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Grabs the ball, drags it to (x, y) and lets go. */
    private void shoot(float x, float y) {
        // The press lands exactly on the ball, so the grab check always passes; the release comes
        // at the same point as the move, so the pull the move set is the one that launches.
        Point ball = game.getBall().getPos();
        touch(MotionEvent.ACTION_DOWN, ball.x, ball.y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The shadow of the sound pool that Util.initSound made last. */
    static ShadowSoundPool sounds() {
        // Both fields are private, so reflection is the only way to reach the SoundPool that
        // Robolectric shadows and records playbacks for.
        Object pool = ReflectionHelpers.getStaticField(Util.class, "playSoundPool");
        return shadowOf((SoundPool) ReflectionHelpers.getField(pool, "mSoundPool"));
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling after the click runs any work the button's handler queued, such as a replay,
        // before the test reads the views.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheBoardWithStageZeroAndHidesTheGameOverViews() {
        // A new game shows stage "0" with the reload and help icons, while the score text, share
        // and replay buttons stay hidden until a game ends.
        assertEquals("0", text(R.id.tvStage));
        assertTrue(shown(R.id.imgReload) && shown(R.id.imgHelp));
        assertFalse(shown(R.id.btnShare) || shown(R.id.btnReplay) || shown(R.id.tvScore));
    }

    @Test
    public void helpShowsByItselfOnTheFirstLaunchOnly() {
        // On a first launch the activity opens the help dialog itself and stores help_showed; the
        // second activity built here finds the flag set, so after reset() no dialog appears.
        assertEquals("使用帮助", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("help_showed", false));
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawPlacesTheSpritesAndDrawsZoneReflectionsAndBall() {
        Point bottle = game.getBottle().getPos();
        Point pin = game.getPushpin().getPos();
        Point ball = game.getBall().getPos();
        // Before any touch, the ball sits on the pushpin, which is centred vertically, and the
        // bottle lies above it.
        assertEquals(pin, ball);
        assertEquals(game.getHeight() / 2, pin.y);
        assertTrue(bottle.y < pin.y);
        assertTrue(List.of(R.drawable.vase, R.drawable.vase2, R.drawable.vase3, R.drawable.vase4)
                .contains(game.getBottle().getResId()));
        // The ball's centre pixel is drawn in orange, rgb(255, 140, 0).
        assertEquals(Color.rgb(255, 140, 0), board.getPixel(ball.x, ball.y));
        double dis = Util.getDistance(pin, bottle);
        // toZone is the share of the pin-to-bottle line that ends 45 px short of the bottle; at a
        // distance of 300 it is 255/300 = 0.85, so the sampled pixel falls inside the reddish zone
        // drawn in front of the bottle.
        double toZone = (dis - 45) / dis;
        int zone = board.getPixel((int) (pin.x + (bottle.x - pin.x) * toZone),
                (int) (pin.y + (bottle.y - pin.y) * toZone));
        assertTrue(Color.red(zone) > 200 && Color.green(zone) < 150);
        Canvas canvas = new Canvas(board);
        // Both points are computed for a canvas of the board's size, and the pixel 3 px in from
        // each side edge at their heights must be the blue the view marks them with.
        Point left = Util.getLeftReflectionPoint(pin, bottle, canvas);
        Point right = Util.getRightReflectionPoint(pin, bottle, canvas);
        assertEquals(Color.BLUE, board.getPixel(3, left.y));
        assertEquals(Color.BLUE, board.getPixel(board.getWidth() - 3, right.y));
    }

    @Test
    public void aimGrabsOnlyNearTheBallAndDragsItWithTheSpring() {
        Point pin = new Point(game.getPushpin().getPos());
        // An offset of 44 px on one axis is refused, while 43 px on both axes (about 60.8 px away)
        // is grabbed, so the grab test is not a plain straight-line radius.
        touch(MotionEvent.ACTION_DOWN, pin.x + 44, pin.y);
        touch(MotionEvent.ACTION_MOVE, pin.x, pin.y + 150);
        assertEquals(pin, game.getBall().getPos());

        touch(MotionEvent.ACTION_UP, pin.x, pin.y);
        touch(MotionEvent.ACTION_DOWN, pin.x + 43, pin.y - 43);
        touch(MotionEvent.ACTION_MOVE, pin.x, pin.y + 140);
        // Two moves produce only one recorded playback of the stretch sound.
        touch(MotionEvent.ACTION_MOVE, pin.x, pin.y + 150);
        draw();
        assertEquals(new Point(pin.x, pin.y + 150), game.getBall().getPos());
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.streched).size());
        // The pixel halfway between the pin and the ball is drawn, from the spring between them.
        assertNotEquals(0, board.getPixel(pin.x, pin.y + 75));
    }

    @Test
    public void refusedDragPointsLeaveTheBallWhereItWas() {
        Point pin = new Point(game.getPushpin().getPos());
        Point bottle = game.getBottle().getPos();
        touch(MotionEvent.ACTION_DOWN, pin.x, pin.y);
        // A refused move leaves the ball where it last stood, which here is still the pin.
        touch(MotionEvent.ACTION_MOVE, bottle.x, bottle.y);
        assertEquals(pin, game.getBall().getPos());
        // At the top edge, well aside from the zone, which runs toward the bottle.
        touch(MotionEvent.ACTION_MOVE, bottle.x <= pin.x ? pin.x + pin.y / 2 : pin.x - pin.y / 2, 0);
        assertEquals(pin, game.getBall().getPos());
        // Toward the bottle, but nearer than 100 px short of it.
        Point near = new Point(pin.x + (bottle.x - pin.x) / 4, pin.y + (bottle.y - pin.y) / 4);
        touch(MotionEvent.ACTION_MOVE, near.x, near.y);
        // A point a quarter of the way toward the bottle lies more than 100 px short of it and is
        // accepted.
        assertEquals(near, game.getBall().getPos());
    }

    @Test
    public void shootLaunchesTheBallPastThePushpinAndSlowsIt() throws InterruptedException {
        Point pin = new Point(game.getPushpin().getPos());
        // A pull of 110 px above the pin gives a speed of 11.0, a tenth of the pull; after the
        // next draw the ball stands 99 px above the pin, having moved 11 px back toward it.
        shoot(pin.x, pin.y - 110);
        assertEquals(11.0, game.getBall().getSpeed(), 1e-9);
        draw();
        assertEquals(new Point(pin.x, pin.y - 99), game.getBall().getPos());
        // Runs at most 300 ticks, stopping once the ball has passed below the pin; because the
        // launch was straight down, x stays at pin.x and the speed has dropped below 11.
        for (int i = 0; i < 300 && game.getBall().getPos().y <= pin.y; i++) {
            tick();
        }
        assertEquals(pin.x, game.getBall().getPos().x);
        assertTrue(game.getBall().getPos().y > pin.y);
        assertTrue(game.getBall().getSpeed() < 11.0);
    }

    /**
     * How far past the pushpin the ball can be pulled, as a share of the pin-bottle distance, on
     * the line through both, staying on the board and at most 25 px a draw.
     */
    private double aimRoom() {
        Point pin = game.getPushpin().getPos();
        Point bottle = game.getBottle().getPos();
        // The pull is capped at 1.5 times the distance and at 250 px; for example, at a distance
        // of 200 the cap is min(1.5, 1.25) = 1.25.
        double k = Math.min(1.5, 250 / Util.getDistance(pin, bottle));
        if (bottle.x != pin.x) {
            // The ball is pulled to the side away from the bottle, so the limit is that side's
            // edge, kept just inside it; for example, with width 480, pin.x 300 and bottle.x 200,
            // the limit is (478 - 300) / 100 = 1.78.
            int edge = bottle.x < pin.x ? game.getWidth() - 2 : 1;
            k = Math.min(k, (edge - pin.x) * 1.0 / (pin.x - bottle.x));
        }
        // The bottom edge gives the last limit; the divisor is positive because the bottle lies
        // above the pin.
        return Math.min(k, (game.getHeight() - 2 - pin.y) * 1.0 / (pin.y - bottle.y));
    }

    /** Aims from the far side of the pushpin, replaying first where the board leaves no room. */
    private void hitTheBottle() throws InterruptedException {
        // Replays for a new layout until the pull can be at least 150 px long.
        while (aimRoom() * Util.getDistance(game.getPushpin().getPos(), game.getBottle().getPos()) < 150) {
            activity.findViewById(R.id.btnReplay).performClick();
            draw();
        }
        Point pin = game.getPushpin().getPos();
        Point bottle = game.getBottle().getPos();
        double k = aimRoom();
        String stage = text(R.id.tvStage);
        // The release point is pin + (pin - bottle) * k, straight away from the bottle, so the
        // launch heads at it; the loop then ticks up to 2000 times until the stage label changes.
        shoot((float) (pin.x + (pin.x - bottle.x) * k), (float) (pin.y + (pin.y - bottle.y) * k));
        for (int i = 0; i < 2000 && stage.equals(text(R.id.tvStage)); i++) {
            tick();
        }
    }

    @Test
    public void hitCountsTheStageAndPraisesOnlyANewBest() throws InterruptedException {
        // A first hit raises the stage to 1, plays the crash and good sounds, shows a toast and
        // returns the ball to the pin at speed 0; a second game that reaches stage 1 again is no
        // new best, so there is no second toast and good is still played only once.
        hitTheBottle();
        assertEquals("1", text(R.id.tvStage));
        assertTrue(sounds().wasResourcePlayed(R.raw.crash));
        assertTrue(sounds().wasResourcePlayed(R.raw.good));
        assertEquals("你好棒！玩得越来越好了！", ShadowToast.getTextOfLatestToast());
        draw();
        assertEquals(game.getPushpin().getPos(), game.getBall().getPos());
        assertEquals(0.0, game.getBall().getSpeed(), 0);

        activity.findViewById(R.id.btnReplay).performClick();
        draw();
        hitTheBottle();
        assertEquals("1", text(R.id.tvStage));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.good).size());
    }

    /** Ticks until the game is over, as a tick may pass before the thread's next message. */
    private void tickUntilOver() throws InterruptedException {
        // Stops after 100 ticks even if the game never ends, so the assertion that follows reports
        // the failure.
        for (int i = 0; i < 100 && !OVER.equals(text(R.id.tvStage)); i++) {
            tick();
        }
    }

    private void endTheGame() throws InterruptedException {
        Point ball = game.getBall().getPos();
        // Releasing exactly where the ball was grabbed gives no pull, so the ball does not move
        // and the game ends on a following tick.
        shoot(ball.x, ball.y);
        tickUntilOver();
    }

    @Test
    public void aBallThatStopsEndsTheGameWithTheScore() throws InterruptedException {
        endTheGame();
        assertEquals(OVER, text(R.id.tvStage));
        // With no hits, the score, the best score and the all-time best all read 0.
        assertEquals("分数: 0\n最佳: 0\n历史最佳: 0", text(R.id.tvScore));
        assertTrue(shown(R.id.tvScore) && shown(R.id.btnShare) && shown(R.id.btnReplay));
        assertTrue(sounds().wasResourcePlayed(R.raw.lose));
    }

    @Test
    public void replayResetsTheStageAndPlacesEverythingAnew() throws InterruptedException {
        endTheGame();
        Point bottle = game.getBottle().getPos();
        Point pin = game.getPushpin().getPos();
        activity.findViewById(R.id.btnReplay).performClick();
        assertEquals("0", text(R.id.tvStage));
        assertFalse(shown(R.id.btnShare) || shown(R.id.btnReplay) || shown(R.id.tvScore));
        // The marks list in the GameView is emptied by a replay.
        assertTrue(((List<?>) ReflectionHelpers.getField(game, "mMarks")).isEmpty());
        draw();
        // assertNotSame checks only that the sprites got new Point objects, not that their
        // coordinates changed.
        assertNotSame(bottle, game.getBottle().getPos());
        assertNotSame(pin, game.getPushpin().getPos());
        assertEquals(game.getPushpin().getPos(), game.getBall().getPos());
    }

    @Test
    public void reloadAsksFirstAndReplaysOnlyOnOk() throws InterruptedException {
        endTheGame();
        activity.findViewById(R.id.imgReload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reload), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.reload_msg), shadowOf(dialog).getMessage());
        assertEquals(R.drawable.restart, shadowOf(dialog).getIconId());
        // Cancelling leaves the finished game as it is; only the positive button replays, which
        // resets the stage and hides the replay button.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(OVER, text(R.id.tvStage));

        activity.findViewById(R.id.imgReload).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", text(R.id.tvStage));
        assertFalse(shown(R.id.btnReplay));
    }

    @Test
    public void helpButtonShowsTheHelp() {
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.imgHelp).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用帮助", shadowOf(dialog).getTitle());
        assertEquals(R.drawable.help, shadowOf(dialog).getIconId());
    }

    @Test
    public void shareOpensAChooserNamingTheBestStage() throws InterruptedException {
        endTheGame();
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The shared text names the best stage, which is 0 here because no bottle was hit.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("第 0 关"));
    }

    @Test
    public void backAsksWhetherToQuit() throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出", shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // Once the activity is destroyed, its tick thread ends.
        Thread ticks = null;
        // Looks for a thread declared inside MainActivity whose this$0 outer reference is this
        // test's activity, so threads of other activities built in the same JVM are not picked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == MainActivity.class
                    && ReflectionHelpers.getField(thread, "this$0") == activity) {
                ticks = thread;
            }
        }
        // join waits at most 1 s and returns either way, so isAlive is what decides whether the
        // thread ended after destroy.
        controller.pause().stop().destroy();
        ticks.join(1000);
        assertFalse(ticks.isAlive());
    }

    @Test
    public void playPlaysTheSoundLoadedUnderItsIdAndNothingBeforeInit() {
        int[] raws = {R.raw.bond, R.raw.crash, R.raw.streched, R.raw.lose, R.raw.good};
        // Sound ids 1 to 5 map in order to bond, crash, streched, lose and good, and each play
        // adds one playback of its resource.
        for (int id = 1; id <= raws.length; id++) {
            Util.play(id);
            assertEquals(1, sounds().getResourcePlaybacks(raws[id - 1]).size());
        }
        // With Util's pool cleared, play(1) must return without throwing.
        ReflectionHelpers.setStaticField(Util.class, "playSoundPool", null);
        Util.play(1);
    }

    @Test
    public void getImeiReturnsTheDeviceId() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        // getImei returns the device id reported by the telephony service.
        assertEquals("356938035643809", Util.getImei(activity));
    }

    @Test
    public void gameEndsAtTheTopEdgeAtStopSpeedOrBelowOnePercentOfLaunchSpeed() throws InterruptedException {
        Point pin = new Point(game.getPushpin().getPos());
        // A 100 px pull below the pin survives one tick; moving the ball to y 0 then ends the game
        // at the top edge.
        shoot(pin.x, pin.y + 100);
        tick();
        assertNotEquals(OVER, text(R.id.tvStage));
        game.getBall().moveTo(pin.x, 0);
        tickUntilOver();
        assertEquals(OVER, text(R.id.tvStage));

        // start() builds a fresh activity and view for each case, replacing the fields.
        start();
        pin = new Point(game.getPushpin().getPos());
        shoot(pin.x, pin.y + 100);
        // A speed of 1.0 ends the game by the stop-speed rule.
        game.getBall().setSpeed(1.0);
        tickUntilOver();
        assertEquals(OVER, text(R.id.tvStage));

        start();
        pin = new Point(game.getPushpin().getPos());
        // A pull thousands of pixels long gives a launch speed whose one percent exceeds 5.0, so
        // setting the speed to 5.0 ends the game by the third rule.
        shoot(pin.x + 1, 20000);
        game.getBall().setSpeed(5.0);
        tickUntilOver();
        assertEquals(OVER, text(R.id.tvStage));
    }

    @Test
    public void aHitCountsOnlyWhileTheBallFlies() {
        Point pin = new Point(game.getPushpin().getPos());
        game.getBall().setPos(new Point(game.getBottle().getPos()));
        // hitTarget is private and is called by reflection; the ball resting on the bottle is no
        // hit before a shot, but it is one once the ball has been launched.
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(activity, "hitTarget"));
        game.getBall().setPos(pin);
        shoot(pin.x, pin.y + 100);
        game.getBall().setPos(new Point(game.getBottle().getPos()));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(activity, "hitTarget"));
        // Stopped, so this activity's own ticks end its game rather than count a hit later on.
        game.getBall().setSpeed(0);
    }
}
