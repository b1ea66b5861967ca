/*
 * Detects slides from motion events and fires a callback when travel in a configured direction
 * reaches a dp threshold. Each scenario-and-slot key keeps a SlideState whose options are re-read
 * on every handle call. handle stamps the start time, checks the effective window, then routes the
 * event through the single-pointer path (dispatchAction) or, when adaptTwoFinger is set, through
 * per-pointer tracking (handlePointerEvent). Both paths end in tryFire, which enforces the
 * remaining count, the active window and the in-view rule before calling back. The triggered flag
 * limits firing to once per gesture until the next DOWN.
 */
package com.lorradex.gesture;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.lorradex.callback.TriggerCallback;
import com.lorradex.meta.ClassTag;
import com.lorradex.trigger.GestureFilter;
import com.lorradex.trigger.GestureHandler;
import com.lorradex.trigger.TriggerKeys;
import com.lorradex.util.NumberParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@ClassTag({0, 1, 170, 20})
public class SlideGesture implements GestureHandler, GestureFilter {
    public final Map<String, SlideState> slideStates = new HashMap<>();

    // Divides by the system display density, treating a non-positive density as 1, and rounds by
    // adding 0.5 before truncating: 90 px at density 3 gives 30 dp. Truncation goes toward zero,
    // so for negatives -4.4 becomes -3.
    private static int pxToDp(float px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / (density <= 0 ? 1 : density) + 0.5f);
    }

    private static String pointKey(int pointerId, int slot) {
        return pointerId + "_" + slot;
    }

    // Integer.MAX_VALUE means no window. Once the time since startTime reaches the window, active
    // becomes false, and nothing in this class sets it back to true, so this state stops firing.
    private static void expireIfTimedOut(SlideState state) {
        if (state.effectiveDuration == Integer.MAX_VALUE) return;
        if (System.currentTimeMillis() - state.startTime >= state.effectiveDuration) {
            state.active = false;
        }
    }

    private static void recordPointer(SlideState state, MotionEvent event, int index, String key) {
        PointerPoint pt = new PointerPoint();
        pt.x = event.getX(index);
        pt.y = event.getY(index);
        state.pointerEvents.put(key, pt);
    }

    // A null options map returns at once and keeps earlier settings. When options is present, a
    // missing direction or distance resets them to all and 0 instead of keeping earlier values.
    private static void applyOptions(SlideState state, Map<String, Object> options) {
        if (options == null) return;
        Object direction = options.get("direction");
        state.direction = direction == null ? "all" : String.valueOf(direction);
        if (TextUtils.isEmpty(state.direction)) state.direction = "all";
        Object distance = options.get("distance");
        state.distance = distance == null ? 0 : NumberParser.parseInt(String.valueOf(distance), 0);
        // Frequency and effectiveDuration are read only while they still hold their MAX_VALUE
        // defaults. The first parsed value therefore sticks, and later calls cannot refill a
        // used-up count.
        if (state.remainingCount.get() == Integer.MAX_VALUE) {
            Object frequency = options.get("frequency");
            if (frequency != null) state.remainingCount.set(NumberParser.parseInt(String.valueOf(frequency), Integer.MAX_VALUE));
        }
        if (state.effectiveDuration == Integer.MAX_VALUE) {
            Object effectiveDuration = options.get("effectiveDuration");
            if (effectiveDuration != null) state.effectiveDuration = NumberParser.parseInt(String.valueOf(effectiveDuration), Integer.MAX_VALUE);
        }
        Object inView = options.get("inView");
        if (inView != null) state.inView = NumberParser.parseInt(String.valueOf(inView), 0);
        Object ignoreUp = options.get("ignoreUp");
        if (ignoreUp != null) state.ignoreUp = NumberParser.parseInt(String.valueOf(ignoreUp), 0);
        Object adaptTwoFinger = options.get("adaptTwoFinger");
        if (adaptTwoFinger != null) {
            // Accepts either a Boolean or a number, and only the number 1 enables two-finger
            // tracking.
            state.adaptTwoFinger = adaptTwoFinger instanceof Boolean
                    ? (Boolean) adaptTwoFinger
                    : NumberParser.parseInt(String.valueOf(adaptTwoFinger), 0) == 1;
        }
        Object slideMinThreshold = options.get("slideMinThreshold");
        // A value of zero or more replaces distance as the threshold in exceedsThreshold; -1
        // leaves distance in charge.
        if (slideMinThreshold != null) state.slideMinThreshold = NumberParser.parseInt(String.valueOf(slideMinThreshold), -1);
    }

    // getX and getY are relative to the view, so the bounds run from 0 to its width and height;
    // with no view, every point counts as inside.
    private static boolean isInView(View view, float x, float y) {
        if (view == null) return true;
        return x >= 0 && x < view.getWidth() && y >= 0 && y < view.getHeight();
    }

    // Projects the dp displacement onto the configured direction, negating for up and left because
    // screen y grows downward. Any other direction uses the straight-line length: with direction
    // all, a 30 by 40 dp move gives 50, which passes a threshold of 50.
    private boolean exceedsThreshold(SlideState state, float currentX, float currentY, float startX, float startY) {
        int distance = pxToDp(currentX - startX);
        int deltaY = pxToDp(currentY - startY);
        switch (state.direction) {
            case "up":
                distance = -deltaY;
                break;
            case "down":
                distance = deltaY;
                break;
            case "left":
                distance = -distance;
                break;
            case "right":
                break;
            case "all":
            default:
                distance = (int) Math.sqrt(Math.pow(distance, 2) + Math.pow(deltaY, 2));
                break;
        }
        int threshold = state.slideMinThreshold >= 0 ? state.slideMinThreshold : state.distance;
        return distance >= threshold;
    }

    private boolean finishSlide(SlideState state, MotionEvent event, View view, String scenario, int slot, TriggerCallback callback) {
        if (state.triggered) return true;
        float currentX = event.getX();
        float currentY = event.getY();
        // A distance of 0 fires on release whatever the movement; otherwise the release point must
        // pass the threshold.
        if (state.distance == 0 || exceedsThreshold(state, currentX, currentY, state.startX, state.startY)) {
            state.startX = 0F;
            state.startY = 0F;
            return tryFire(state, view, currentX, currentY, scenario, slot, callback);
        }
        return false;
    }

    private boolean onSlideMove(SlideState state, MotionEvent event, View view, String scenario, int slot, TriggerCallback callback) {
        // Firing on MOVE happens only when ignoreUp is 1; otherwise moves are ignored and the
        // gesture is judged on UP.
        if (state.ignoreUp != 1 || state.triggered) return true;
        float currentX = event.getX();
        float currentY = event.getY();
        if (exceedsThreshold(state, currentX, currentY, state.startX, state.startY)) {
            state.startX = 0F;
            state.startY = 0F;
            return tryFire(state, view, currentX, currentY, scenario, slot, callback);
        }
        return true;
    }

    private boolean handlePointerUp(SlideState state, MotionEvent event, View view, int actionIndex, int pointerId, String key, String scenario, int slot, TriggerCallback callback) {
        PointerPoint start = state.pointerEvents.get(key);
        if (start == null) return false;
        // The finally block drops this pointer's record on every exit path, including the early
        // returns.
        try {
            if (start.triggered || state.triggered) return true;
            float currentX = event.getX(actionIndex);
            float currentY = event.getY(actionIndex);
            if (state.distance == 0) {
                start.triggered = true;
            } else if (exceedsThreshold(state, currentX, currentY, start.x, start.y)) {
                start.triggered = true;
            } else {
                return false;
            }
            // The pointer is marked triggered before tryFire, and the result is true even when
            // tryFire declines, for example because the count is used up.
            tryFire(state, view, currentX, currentY, scenario, slot, callback);
            return true;
        } finally {
            state.pointerEvents.remove(key);
        }
    }

    private boolean handlePointerMove(SlideState state, MotionEvent event, View view, int slot, String scenario, TriggerCallback callback) {
        if (state.ignoreUp != 1) return true;
        int count = event.getPointerCount();
        // Scans every pointer and fires for the first one whose travel from its own recorded start
        // passes the threshold, then stops.
        for (int i = 0; i < count; i++) {
            int pointerId = event.getPointerId(i);
            String key = pointKey(pointerId, slot);
            PointerPoint start = state.pointerEvents.get(key);
            if (start == null || start.triggered || state.triggered) continue;
            float currentX = event.getX(i);
            float currentY = event.getY(i);
            if (exceedsThreshold(state, currentX, currentY, start.x, start.y)) {
                start.triggered = true;
                tryFire(state, view, currentX, currentY, scenario, slot, callback);
                return true;
            }
        }
        return true;
    }

    private boolean tryFire(SlideState state, View view, float currentX, float currentY, String scenario, int slot, TriggerCallback callback) {
        // Checks run in order: remaining count, active window, then the in-view rule when inView
        // is 1. MAX_VALUE means unlimited and is never decremented. For example, a frequency of 2
        // allows two fires; the count then reaches 0 and every later attempt returns false.
        if (state.remainingCount.get() <= 0) return false;
        if (!state.active) return false;
        if (state.inView == 1) {
            if (!isInView(view, currentX, currentY) || !state.lastEventInView) return false;
        }
        state.triggered = true;
        if (state.remainingCount.get() != Integer.MAX_VALUE) state.remainingCount.decrementAndGet();
        if (callback != null) callback.onTrigger();
        return true;
    }

    private boolean dispatchAction(SlideState state, MotionEvent event, View view, String scenario, int slot, TriggerCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                state.triggered = false;
                state.startX = event.getX();
                state.startY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                return onSlideMove(state, event, view, scenario, slot, callback);
            case MotionEvent.ACTION_UP:
                return finishSlide(state, event, view, scenario, slot, callback);
            case MotionEvent.ACTION_CANCEL:
                // A cancel whose raw coordinates are both zero has no position and does not
                // evaluate the slide; any other cancel is judged like an UP.
                if (event.getRawX() != 0 || event.getRawY() != 0)
                    return finishSlide(state, event, view, scenario, slot, callback);
                return true;
            default:
                return true;
        }
    }

    private boolean handlePointerEvent(SlideState state, MotionEvent event, View view, String scenario, int slot, TriggerCallback callback) {
        int actionType = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        String key = pointKey(pointerId, slot);
        switch (actionType) {
            // Falls through so the first pointer both resets triggered and records its start point
            // like any later pointer.
            case MotionEvent.ACTION_DOWN:
                state.triggered = false;
            case MotionEvent.ACTION_POINTER_DOWN:
                recordPointer(state, event, actionIndex, key);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                return handlePointerUp(state, event, view, actionIndex, pointerId, key, scenario, slot, callback);
            case MotionEvent.ACTION_MOVE:
                return handlePointerMove(state, event, view, slot, scenario, callback);
            case MotionEvent.ACTION_CANCEL:
                // A cancel forgets all pointer starts without evaluating them.
                state.pointerEvents.clear();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean accepts(String gestureType) {
        return "slide".equals(gestureType);
    }

    @Override
    public void removeScenario(String scenario) {
        String prefix = TriggerKeys.prefixOf(scenario);
        Iterator<Map.Entry<String, SlideState>> iter = slideStates.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, SlideState> entry = iter.next();
            if (entry.getKey() != null && entry.getKey().startsWith(prefix)) {
                if (entry.getValue() != null) entry.getValue().pointerEvents.clear();
                iter.remove();
            }
        }
    }

    @Override
    public boolean handle(String scenario, String gestureType, int slot, Map<String, Object> options, Map<String, Object> params, TriggerCallback callback) {
        String key = TriggerKeys.keyOf(scenario, slot);
        SlideState state = slideStates.get(key);
        if (state == null) {
            state = new SlideState();
            slideStates.put(key, state);
        }
        applyOptions(state, options);
        // Refreshed on every call before any return, so tryFire sees the value from the current
        // params.
        state.lastEventInView = GestureArgs.isLastEventInView(params);
        long attachTime = GestureArgs.getViewAttachTime(params);
        // A positive view attach time replaces the window start on each call; otherwise the clock
        // time from the first call is kept.
        if (attachTime > 0) {
            state.startTime = attachTime;
        } else if (state.startTime <= 0) {
            state.startTime = System.currentTimeMillis();
        }
        MotionEvent event = GestureArgs.getMotionEvent(params);
        // Returns false before the timeout check when there is no motion event, but options and
        // start time have already been recorded.
        if (event == null) return false;
        expireIfTimedOut(state);
        View view = GestureArgs.getView(params);
        if (state.adaptTwoFinger) {
            return handlePointerEvent(state, event, view, scenario, slot, callback);
        } else {
            return dispatchAction(state, event, view, scenario, slot, callback);
        }
    }

    @ClassTag({0, 1, 170, 116})
    private static class PointerPoint {
        public float x;
        public float y;
        public boolean triggered;
    }

    @ClassTag({0, 1, 170, 506})
    private static class SlideState {
        public int distance = 0;
        // Counter of fires still allowed; MAX_VALUE means no limit.
        public AtomicInteger remainingCount = new AtomicInteger(Integer.MAX_VALUE);
        public int effectiveDuration = Integer.MAX_VALUE;
        public long startTime = -1;
        public boolean active = true;
        public int inView = 0;
        // The default up holds only until options is first non-null; after that, applyOptions
        // replaces a missing direction with all.
        public String direction = "up";
        public float startX;
        public float startY;
        public int ignoreUp = 0;
        public boolean adaptTwoFinger = false;
        public int slideMinThreshold = -1;
        public boolean triggered = false;
        public boolean lastEventInView = true;
        // Start points per pointer, keyed by pointer id and slot, used only in two-finger mode.
        public final Map<String, PointerPoint> pointerEvents = new HashMap<>();
    }
}
