/*
 * Wires all four gesture handlers to one Robolectric View and prints which gestures fire for a
 * scripted series of touches. Each event the listener gets is offered, for every listened type
 * with its options, to each handler whose filter accepts that type, under scenario "demo" and slot
 * 0. Touches land at x 100 with a chosen y, and hold advances the main looper's clock so delayed
 * callbacks can run.
 */
package com.lorradex.example;

import android.view.MotionEvent;
import android.view.View;

import com.lorradex.gesture.LongTapGesture;
import com.lorradex.gesture.SlideGesture;
import com.lorradex.gesture.TapGesture;
import com.lorradex.gesture.TouchStartGesture;
import com.lorradex.trigger.GestureFilter;
import com.lorradex.trigger.GestureHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// The caller's part: a view hands each MotionEvent to the handler of each gesture type it listens for.
// Run with: mvn -B -q test -Dtest=GestureExample
@RunWith(RobolectricTestRunner.class)
public class GestureExample {

    private final List<GestureHandler> handlers = List.of(new TapGesture(), new LongTapGesture(), new SlideGesture(), new TouchStartGesture());

    /**
     * Map.of has no fixed iteration order, so when one event fires several types their lines may
     * print in any order.
     */
    private final Map<String, Map<String, Object>> listening = Map.of(
            "tap", Map.of(),
            "longTap", Map.of("duration", 500),
            "slide", Map.of("direction", "up", "distance", 100),
            "touchStart", Map.of("delay", 1000));

    @Test
    public void run() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener((v, event) -> {
            listening.forEach((type, options) -> {
                for (GestureHandler handler : handlers) {
                    // Every handler must also implement GestureFilter, or this cast throws
                    // ClassCastException.
                    if (((GestureFilter) handler).accepts(type)) {
                        Map<String, Object> params = Map.of("view", v, "args", new Object[]{event});
                        handler.handle("demo", type, 0, options, params, () -> System.out.println(type + " fired"));
                    }
                }
            });
            // Returning true marks the event consumed, so the view's own onTouchEvent is not
            // called.
            return true;
        });

        System.out.println("-- tap");
        touch(view, MotionEvent.ACTION_DOWN, 400);
        touch(view, MotionEvent.ACTION_UP, 400);
        System.out.println("-- long press, held 600 ms (the lift is a tap too: a tap has no time limit)");
        touch(view, MotionEvent.ACTION_DOWN, 400);
        hold(600);
        touch(view, MotionEvent.ACTION_UP, 400);
        System.out.println("-- slide up 200 px");
        touch(view, MotionEvent.ACTION_DOWN, 400);
        touch(view, MotionEvent.ACTION_MOVE, 300);
        touch(view, MotionEvent.ACTION_UP, 200);
        System.out.println("-- touch held 1100 ms (past the long press's 500 ms too)");
        touch(view, MotionEvent.ACTION_DOWN, 400);
        hold(1100);
        touch(view, MotionEvent.ACTION_UP, 400);
        System.out.println("-- long press, held 600 ms, its scenario removed while pending");
        touch(view, MotionEvent.ACTION_DOWN, 400);
        // Clears "demo" from every handler while the press is already pending, before the hold
        // lets it come due.
        handlers.forEach(handler -> handler.removeScenario("demo"));
        hold(600);
        touch(view, MotionEvent.ACTION_UP, 400);
        System.out.println("-- done");
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are both 0; only the action and y vary between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    private static void hold(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
