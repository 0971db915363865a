/*
 * Tests Util, Ball, Bottle and Pushpin directly, without an activity. They run against a 480 by
 * 800 bitmap canvas, whose edges the bounce, reflection and border rules measure against. Each
 * test builds its own objects. Only the bounce test sets up Util's sound. The slowing test sleeps
 * so that Ball's time-based step can apply.
 */
package com.fenvoro.android.shootbottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The geometry and motion rules under play: Util's angles, zones, reflection points and
 * spring, Ball's moves, bounces and slowing, and Sprite's frames and border.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class RulesTest {
    private static final double EPS = 1e-9;
    /**
     * All edge checks below rely on this 480 by 800 size.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    @Test
    public void anglesRunCounterclockwiseWithYUp() {
        Point o = new Point(100, 100);
        // Screen y grows downward, so (110, 90) is up and to the right of o and gives π/4; points
        // left of o get angles between π/2 and 3π/2, as (90, 110) gives 5π/4 rather than -3π/4.
        assertEquals(Math.PI / 4, Util.getAngle(o, new Point(110, 90)), EPS);
        assertEquals(3 * Math.PI / 4, Util.getAngle(o, new Point(90, 90)), EPS);
        assertEquals(5 * Math.PI / 4, Util.getAngle(o, new Point(90, 110)), EPS);
        assertEquals(-Math.PI / 4, Util.getAngle(o, new Point(110, 110)), EPS);
        assertEquals(Math.PI / 2, Util.getAngle(o, new Point(100, 50)), EPS);
        assertEquals(-Math.PI / 2, Util.getAngle(o, new Point(100, 150)), EPS);
    }

    @Test
    public void zoneAnglesSpanTheMinimumRadiusAroundTheTarget() {
        Point pin = new Point(100, 100);
        Point bottle = new Point(100, 50);
        // The bottle is 50 px straight above the pin, at direction π/2, and the zone's two edges
        // lie π/4 to either side of that direction.
        assertEquals(Math.PI / 4, Util.getDistrictZoneAngle1(pin, bottle), EPS);
        assertEquals(3 * Math.PI / 4, Util.getDistrictZoneAngle2(pin, bottle), EPS);
    }

    @Test
    public void reflectionPointsLieOnTheirEdgesOrAreNullForALineAlongTheSide() {
        // With pin and bottle both at x 100 and y 400 and 200, the left-edge bounce point is at
        // (0, 300), halfway between them in y; the bottom case at y 700 and x 100 and 300 meets
        // the edge halfway, at x 200.
        assertEquals(new Point(0, 300),
                Util.getLeftReflectionPoint(new Point(100, 400), new Point(100, 200), canvas));
        assertEquals(new Point(480, 300),
                Util.getRightReflectionPoint(new Point(380, 400), new Point(380, 200), canvas));
        assertEquals(new Point(200, 800),
                Util.getBottomReflectionPoint(new Point(100, 700), new Point(300, 700), canvas));
        // A pin and bottle lying on the side edge itself have no reflection point there, but the
        // bottom edge still yields one for a vertical line.
        assertNull(Util.getLeftReflectionPoint(new Point(0, 400), new Point(0, 200), canvas));
        assertNull(Util.getRightReflectionPoint(new Point(480, 400), new Point(480, 200), canvas));
        assertEquals(new Point(100, 800),
                Util.getBottomReflectionPoint(new Point(100, 700), new Point(100, 200), canvas));
    }

    @Test
    public void springReddensAndThinsWithStretchUpToItsCaps() {
        // Red grows with stretch, reaching 127 at 500 (500 × 255 / 1000 = 127.5) and 255 at 1000,
        // and is capped beyond that; width falls from 10 at 500 to its floor of 1 by 960.
        assertEquals(Color.rgb(127, 0, 0), Util.getSpringColor(500));
        assertEquals(Color.RED, Util.getSpringColor(1000));
        assertEquals(Color.RED, Util.getSpringColor(1500));
        assertEquals(10, Util.getSpringWidth(500), 0);
        assertEquals(1, Util.getSpringWidth(960), 0);
        assertEquals(1, Util.getSpringWidth(1500), 0);
    }

    @Test
    public void randomPosTakesEqualBoundsAsTheValue() {
        // When both bounds of an axis are equal, that bound is the only value returned.
        assertEquals(new Point(5, 7), Util.randomPos(5, 5, 7, 7));
    }

    private static Ball ball(int x, int y, double speed, double angle) {
        Ball ball = new Ball(new Point(x, y));
        ball.setSpeed(speed);
        ball.setMoveAngle(angle);
        return ball;
    }

    @Test
    public void ballMovesAlongItsAngleAndStopsMovingAtTheTopEdge() {
        Ball ball = ball(200, 400, 10, Math.PI / 2);
        // One update moves the ball by its speed along its angle, here 10 px up; a move that
        // reaches y 0 returns false.
        assertEquals(true, ball.updatePos(canvas));
        assertEquals(new Point(200, 390), ball.getPos());
        ball = ball(200, 10, 10, Math.PI / 2);
        assertEquals(false, ball.updatePos(canvas));
    }

    @Test
    public void ballBouncesOffTheSidesAndBottomWithTheBounceSound() {
        Util.initSound(RuntimeEnvironment.getApplication());
        Ball right = ball(475, 400, 10, 0);
        // After two 10 px steps, each ball is back at its start, and the three bounces together
        // record three playbacks of the bounce sound.
        right.updatePos(canvas);
        right.updatePos(canvas);
        assertEquals(new Point(475, 400), right.getPos());
        Ball left = ball(5, 400, 10, Math.PI);
        left.updatePos(canvas);
        left.updatePos(canvas);
        assertEquals(new Point(5, 400), left.getPos());
        Ball bottom = ball(200, 795, 10, 3 * Math.PI / 2);
        bottom.updatePos(canvas);
        bottom.updatePos(canvas);
        assertEquals(new Point(200, 795), bottom.getPos());
        assertEquals(3, GameTest.sounds().getResourcePlaybacks(R.raw.bond).size());
    }

    @Test
    public void ballSlowsAtMostEveryTenthOfASecondAndFasterBelowFifteen() throws InterruptedException {
        // Each sleep lets more than 0.1 s pass, so the next updateSpeed may slow the ball; a
        // second call right away leaves 19.6 unchanged.
        Thread.sleep(110);
        Ball fast = ball(0, 0, 20, 0);
        fast.updateSpeed();
        assertEquals(19.6, fast.getSpeed(), EPS);
        fast.updateSpeed();
        assertEquals(19.6, fast.getSpeed(), EPS);
        Thread.sleep(110);
        Ball slow = ball(0, 0, 10, 0);
        slow.updateSpeed();
        // Below 15, an extra factor of 0.9 applies: 10 × 0.98 × 0.9 = 8.82.
        assertEquals(10 * 0.98 * 0.9, slow.getSpeed(), EPS);
        Thread.sleep(110);
        Ball stopped = ball(0, 0, 0, 0);
        stopped.updateSpeed();
        assertEquals(0, stopped.getSpeed(), 0);
    }

    @Test
    public void framesCycleAndWrapFromNoneChosen() {
        Bottle bottle = new Bottle();
        // A new Bottle has no frame yet (-1); five nextFrame calls step through the four vase
        // frames and wrap back to the first.
        assertEquals(-1, bottle.getResId());
        int[] frames = {R.drawable.vase, R.drawable.vase2, R.drawable.vase3, R.drawable.vase4, R.drawable.vase};
        for (int frame : frames) {
            bottle.nextFrame();
            assertEquals(frame, bottle.getResId());
        }
    }

    @Test
    public void borderKeepsSpritesInsideTheSpawnMargins() {
        Pushpin pin = new Pushpin(new Point(0, 0));
        pin.makeSureInBorder(canvas);
        // Sprites are clamped to 50 px from each side, 150 px from the top and 70 px from the
        // bottom; for example, (479, 799) becomes (430, 730).
        assertEquals(new Point(50, 150), pin.getPos());
        pin.setPos(new Point(479, 799));
        pin.makeSureInBorder(canvas);
        assertEquals(new Point(430, 730), pin.getPos());
    }
}
