/*
 * Drives each gesture handler directly with synthetic MotionEvents under Robolectric, with no view
 * dispatch in between. Every event goes through send, which puts it in the params under "args" and
 * counts callback firings per scenario; assertions read those counts. Timed gestures are checked
 * by advancing the paused main looper with idle, often to one millisecond before a delay and then
 * onto it.
 */
package com.lorradex.gesture;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.lorradex.trigger.GestureHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * Callback count per scenario; JUnit makes a new instance per test, so each test starts empty.
     */
    private final Map<String, Integer> fired = new HashMap<>();

    private void send(GestureHandler handler, String scenario, Map<String, Object> options, Map<String, Object> extra, MotionEvent event) {
        // Copied into a HashMap because callers pass immutable Map.of maps, on which put would
        // throw.
        Map<String, Object> params = new HashMap<>(extra);
        params.put("args", new Object[]{event});
        // Gesture type is always empty and slot 0 here; each firing adds one to its scenario's
        // count.
        handler.handle(scenario, "", 0, options, params, () -> fired.merge(scenario, 1, Integer::sum));
    }

    private void send(GestureHandler handler, Map<String, Object> options, int action, float x, float y) {
        send(handler, "s", options, Map.of(), MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Only a down and an up with no move between, so the slide is judged from these two points.
     */
    private void slide(SlideGesture handler, String scenario, Map<String, Object> options, Map<String, Object> extra, float fromY, float toY) {
        send(handler, scenario, options, extra, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        send(handler, scenario, options, extra, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /**
     * Moves the main looper's clock forward by ms, running delayed callbacks that come due.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private int count(String scenario) {
        return fired.getOrDefault(scenario, 0);
    }

    private static final Map<String, Object> UP_100 = Map.of("direction", "up", "distance", 100);

    @Test
    public void tapFiresOnDownThenUpWithinSlop() {
        TapGesture tap = new TapGesture();
        send(tap, null, MotionEvent.ACTION_DOWN, 100, 100);
        // Lifting 14 px off in both x and y still counts as a tap.
        send(tap, null, MotionEvent.ACTION_UP, 114, 114);
        assertEquals(1, count("s"));
    }

    @Test
    public void tapDoesNotFireAfterMovingOrLiftingAway() {
        TapGesture tap = new TapGesture();
        send(tap, null, MotionEvent.ACTION_DOWN, 100, 100);
        // A 15 px move ends the tap, and the next pair shows a 15 px lift offset fails as well.
        send(tap, null, MotionEvent.ACTION_MOVE, 100, 115);
        send(tap, null, MotionEvent.ACTION_UP, 100, 100);
        send(tap, null, MotionEvent.ACTION_DOWN, 100, 100);
        send(tap, null, MotionEvent.ACTION_UP, 115, 100);
        assertEquals(0, count("s"));
    }

    @Test
    public void longTapFiresOnceWhenHeldPastDuration() {
        LongTapGesture longTap = new LongTapGesture();
        send(longTap, Map.of("duration", 800.0), MotionEvent.ACTION_DOWN, 100, 100);
        idle(799);
        assertEquals(0, count("s"));
        // 1799 ms in total, far past 800, yet one firing: the long tap does not repeat while held.
        idle(1000);
        assertEquals(1, count("s"));
    }

    @Test
    public void longTapCancelledByUpOrMoveBeforeDuration() {
        LongTapGesture longTap = new LongTapGesture();
        send(longTap, null, MotionEvent.ACTION_DOWN, 100, 100);
        send(longTap, null, MotionEvent.ACTION_UP, 100, 100);
        // 600 ms passes the 500 ms default, so only the lift keeps it from firing.
        idle(600);
        send(longTap, null, MotionEvent.ACTION_DOWN, 100, 100);
        send(longTap, null, MotionEvent.ACTION_MOVE, 115, 100);
        idle(600);
        assertEquals(0, count("s"));
    }

    @Test
    public void longTapWithoutMotionEventFiresAtOnce() {
        // The params hold no "args" event, and the callback runs during handle with no idle
        // needed.
        new LongTapGesture().handle("s", "longTap", 0, null, Map.of(), () -> fired.merge("s", 1, Integer::sum));
        assertEquals(1, count("s"));
    }

    @Test
    public void nonNumericOptionFallsBackToDefault() {
        LongTapGesture longTap = new LongTapGesture();
        send(longTap, Map.of("duration", "abc"), MotionEvent.ACTION_DOWN, 100, 100);
        // 499 then 1 more lands exactly on the 500 ms default that replaces the unparsable value.
        idle(499);
        assertEquals(0, count("s"));
        idle(1);
        assertEquals(1, count("s"));
    }

    @Test
    public void slideUpPastDistanceFires() {
        // 500 to 390 is 110 px upward, over the 100 px distance.
        slide(new SlideGesture(), "s", UP_100, Map.of(), 500, 390);
        assertEquals(1, count("s"));
    }

    @Test
    public void slideInWrongDirectionOrTooShortDoesNotFire() {
        SlideGesture slide = new SlideGesture();
        slide(slide, "s", UP_100, Map.of(), 300, 500);
        slide(slide, "s", UP_100, Map.of(), 500, 410);
        assertEquals(0, count("s"));
    }

    @Test
    public void slideWithIgnoreUpFiresOnMove() {
        SlideGesture slide = new SlideGesture();
        Map<String, Object> options = Map.of("direction", "up", "distance", 100, "ignoreUp", 1);
        send(slide, options, MotionEvent.ACTION_DOWN, 100, 500);
        // With ignoreUp the 150 px rise fires on the move, with no lift sent.
        send(slide, options, MotionEvent.ACTION_MOVE, 100, 350);
        assertEquals(1, count("s"));
    }

    @Test
    public void slideWithFrequencyOneFiresOnlyOnce() {
        SlideGesture slide = new SlideGesture();
        Map<String, Object> options = Map.of("direction", "up", "distance", 100, "frequency", 1);
        slide(slide, "s", options, Map.of(), 500, 300);
        // Each slide rises 200 px, but frequency 1 lets only the first fire on this handler.
        slide(slide, "s", options, Map.of(), 500, 300);
        assertEquals(1, count("s"));
    }

    @Test
    public void slidePastEffectiveDurationDoesNotFire() {
        Map<String, Object> options = Map.of("direction", "up", "distance", 100, "effectiveDuration", 1000);
        // The view counts as attached 2000 ms ago, outside the 1000 ms window.
        slide(new SlideGesture(), "s", options, Map.of("viewAttachTime", System.currentTimeMillis() - 2000), 500, 300);
        assertEquals(0, count("s"));
    }

    @Test
    public void slideInViewNeedsTheLiftAndLastEventInsideTheView() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 400);
        Map<String, Object> options = Map.of("direction", "up", "distance", 100, "inView", 1);
        // The view spans 0 to 200 in x and 0 to 400 in y; this slide rises 150 px wholly inside
        // it.
        slide(new SlideGesture(), "inside", options, Map.of("view", view), 350, 200);
        // Rises 160 px but lifts at y -10, above the view; the next slide reuses the inside points
        // but says the last event left the view.
        slide(new SlideGesture(), "outside", options, Map.of("view", view), 150, -10);
        slide(new SlideGesture(), "lastOutside", options, Map.of("view", view, "lastEventInView", false), 350, 200);
        assertEquals(1, count("inside"));
        assertEquals(0, count("outside"));
        assertEquals(0, count("lastOutside"));
    }

    @Test
    public void slideWithAdaptTwoFingerFiresOnSecondPointer() {
        SlideGesture slide = new SlideGesture();
        Map<String, Object> options = Map.of("direction", "up", "distance", 100, "adaptTwoFinger", 1);
        send(slide, options, MotionEvent.ACTION_DOWN, 100, 500);
        // The second pointer goes down at y 500 and lifts at 300, 200 px up, while the first stays
        // at 500.
        send(slide, "s", options, Map.of(), twoPointers(MotionEvent.ACTION_POINTER_DOWN, 500));
        send(slide, "s", options, Map.of(), twoPointers(MotionEvent.ACTION_POINTER_UP, 300));
        assertEquals(1, count("s"));
    }

    private static MotionEvent twoPointers(int action, float secondY) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * 100;
            coords[i].y = i == 0 ? 500 : secondY;
        }
        // Puts pointer index 1 into the action bits so the pointer down or up refers to the second
        // pointer.
        int indexed = action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        return MotionEvent.obtain(0, 0, indexed, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchStartFiresAfterDelay() {
        TouchStartGesture touchStart = new TouchStartGesture();
        send(touchStart, Map.of("delay", 300), MotionEvent.ACTION_DOWN, 100, 100);
        idle(299);
        assertEquals(0, count("s"));
        idle(1);
        assertEquals(1, count("s"));
    }

    @Test
    public void touchStartCancelledByUpBeforeDelay() {
        TouchStartGesture touchStart = new TouchStartGesture();
        send(touchStart, null, MotionEvent.ACTION_DOWN, 100, 100);
        send(touchStart, null, MotionEvent.ACTION_UP, 100, 100);
        idle(600);
        assertEquals(0, count("s"));
    }

    @Test
    public void removeScenarioDropsOnlyItsPendingGestures() {
        for (GestureHandler handler : new GestureHandler[]{new LongTapGesture(), new TouchStartGesture()}) {
            // Both handlers reuse the same scenario names, so the previous handler's counts are
            // cleared.
            fired.clear();
            // "a" is a string prefix of "ab", so removing "a" must match whole scenarios and leave
            // "ab" pending.
            for (String scenario : new String[]{"a", "ab"}) {
                send(handler, scenario, null, Map.of(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            }
            handler.removeScenario("a");
            // 600 ms passes the 500 ms long tap default, so "ab" comes due while "a" stays silent.
            idle(600);
            assertEquals(0, count("a"));
            assertEquals(1, count("ab"));
        }
    }
}
