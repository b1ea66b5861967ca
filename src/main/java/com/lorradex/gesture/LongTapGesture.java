/*
 * Fires a callback once a finger has stayed down, without drifting, for a configured time. State
 * is kept per scenario-and-slot key in a map, and each key owns a main-looper Handler. The
 * handler's delayed message 1 is posted on DOWN and dropped on a large MOVE, on UP or on CANCEL,
 * so the callback runs only if the timer expires first. The handler holds its state weakly and
 * checks the moved and fired flags before calling back. removeScenario cancels pending messages
 * and removes entries for every key sharing the scenario's prefix.
 */
package com.lorradex.gesture;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.lorradex.callback.TriggerCallback;
import com.lorradex.meta.ClassTag;
import com.lorradex.trigger.GestureFilter;
import com.lorradex.trigger.GestureHandler;
import com.lorradex.trigger.TriggerKeys;
import com.lorradex.util.NumberParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@ClassTag({0, 1, 170, 13})
public class LongTapGesture implements GestureHandler, GestureFilter {

    public final Map<String, LongTapState> longTapStates = new HashMap<>();

    private Handler createHandler(LongTapState state, String scenario, int slot) {
        return new TimeoutHandler(state, scenario, slot);
    }

    @ClassTag({0, 1, 170, 178})
    private static final class TimeoutHandler extends Handler {
        // Held weakly, so the handler does not keep its state reachable; a message that arrives
        // after the state is gone does nothing.
        public final WeakReference<LongTapState> stateRef;
        public final String scenario;
        public final int slot;

        public TimeoutHandler(LongTapState state, String scenario, int slot) {
            super(Looper.getMainLooper());
            this.stateRef = new WeakReference<>(state);
            this.scenario = scenario;
            this.slot = slot;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) return;
            LongTapState state = stateRef.get();
            if (state == null) return;
            // fired blocks a second callback for the same press; only the next DOWN clears it.
            if (!state.moved && !state.fired) {
                state.fired = true;
                TriggerCallback cb = state.callback;
                if (cb != null) cb.onTrigger();
            }
        }
    }

    @Override
    public boolean accepts(String gestureType) {
        return "longTap".equals(gestureType);
    }

    @Override
    public void removeScenario(String scenario) {
        String prefix = TriggerKeys.prefixOf(scenario);
        Iterator<Map.Entry<String, LongTapState>> iter = longTapStates.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, LongTapState> entry = iter.next();
            // Pending timeouts are cancelled and the callback is dropped before removal, so a
            // queued message cannot fire for a removed scenario.
            if (entry.getKey() != null && entry.getKey().startsWith(prefix)) {
                LongTapState st = entry.getValue();
                if (st != null && st.handler != null) {
                    st.handler.removeCallbacksAndMessages(null);
                    st.callback = null;
                }
                iter.remove();
            }
        }
    }

    @Override
    public boolean handle(String scenario, String gestureType, int slot, Map<String, Object> options, Map<String, Object> params, TriggerCallback callback) {
        String key = TriggerKeys.keyOf(scenario, slot);
        LongTapState state = longTapStates.get(key);
        if (state == null) {
            state = new LongTapState();
            state.handler = createHandler(state, scenario, slot);
            longTapStates.put(key, state);
        }

        // The latest callback replaces the stored one on every call; UP and CANCEL clear it.
        state.callback = callback;
        if (options != null) {
            Object duration = options.get("duration");
            if (duration != null) state.duration = NumberParser.parseInt(String.valueOf(duration), 500);
        }

        MotionEvent event = GestureArgs.getMotionEvent(params);
        // Without a motion event the callback fires at once and the call reports handled.
        if (event == null) {
            if (callback != null) callback.onTrigger();
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                state.fired = false;
                state.moved = false;
                state.startX = event.getRawX();
                state.startY = event.getRawY();
                // A duration of zero or less disables the timer, so such a press never fires.
                // Removing and re-posting restarts the countdown: with duration 800, the callback
                // runs 800 ms after the latest DOWN.
                if (state.duration > 0) {
                    state.handler.removeMessages(1);
                    state.handler.sendEmptyMessageDelayed(1, state.duration);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float xOff = Math.abs(event.getRawX() - state.startX);
                float yOff = Math.abs(event.getRawY() - state.startY);
                // Movement of 15 raw pixels or more on either axis cancels the long tap for the
                // rest of this press. For example, an offset of 10 by 16 cancels it because 16
                // reaches 15.
                if (xOff >= 15F || yOff >= 15F) {
                    state.moved = true;
                    state.handler.removeMessages(1);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                state.handler.removeMessages(1);
                state.startX = 0F;
                state.startY = 0F;
                state.moved = false;
                state.callback = null;
                break;
            default:
                break;
        }

        return true;
    }

    @ClassTag({0, 1, 170, 497})
    private static class LongTapState {
        public int duration = 500;
        public boolean moved;
        public boolean fired;
        public float startX;
        public float startY;
        public TriggerCallback callback;
        public Handler handler;
    }
}
