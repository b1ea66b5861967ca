/*
 * Fires a callback when a touch has been held for a configured delay after DOWN, whatever the
 * movement. Each scenario-and-slot key owns a main-looper Handler. DOWN replaces any pending
 * message 1101 with one that carries the callback, and UP or CANCEL removes it, so the callback
 * runs only if the finger stays down for the full delay. handle always returns false, even after
 * scheduling. removeScenario cancels pending messages for every key with the scenario's prefix.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@ClassTag({0, 1, 170, 5})
public class TouchStartGesture implements GestureHandler, GestureFilter {

    public final Map<String, DelayState> touchStartStates = new HashMap<>();

    private static Handler createHandler() {
        return new DelayHandler();
    }

    @ClassTag({0, 1, 170, 541})
    private static final class DelayHandler extends Handler {
        public DelayHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The message carries its callback in obj, so a delayed fire uses the callback passed
            // with its DOWN, not a later one.
            if (msg.what != 1101) return;
            Object obj = msg.obj;
            if (!(obj instanceof PendingTouchStart)) return;
            PendingTouchStart touchStart = (PendingTouchStart) obj;
            TriggerCallback cb = touchStart.callback;
            if (cb != null) cb.onTrigger();
            // Clears any other pending 1101 messages on this handler after firing.
            removeMessages(1101);
        }
    }

    @ClassTag({0, 1, 170, 522})
    private static class PendingTouchStart {
        public final TriggerCallback callback;
        public final String scenario;
        public final int slot;
        public final int delay;

        public PendingTouchStart(TriggerCallback callback, String scenario, int slot, int delay) {
            this.callback = callback;
            this.scenario = scenario;
            this.slot = slot;
            this.delay = delay;
        }
    }

    @ClassTag({0, 1, 170, 129})
    private static class DelayState {
        public int delay = 500;
        public Handler handler;
    }

    @Override
    public boolean accepts(String gestureType) {
        return "touchStart".equals(gestureType);
    }

    @Override
    public void removeScenario(String scenario) {
        String prefix = TriggerKeys.prefixOf(scenario);
        Iterator<Map.Entry<String, DelayState>> iter = touchStartStates.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DelayState> entry = iter.next();
            if (entry.getKey() != null && entry.getKey().startsWith(prefix)) {
                DelayState st = entry.getValue();
                if (st != null && st.handler != null) {
                    st.handler.removeCallbacksAndMessages(null);
                }
                iter.remove();
            }
        }
    }

    @Override
    public boolean handle(String scenario, String gestureType, int slot, Map<String, Object> options, Map<String, Object> params, TriggerCallback callback) {
        String key = TriggerKeys.keyOf(scenario, slot);
        DelayState state = touchStartStates.get(key);
        if (state == null) {
            state = new DelayState();
            state.handler = createHandler();
            touchStartStates.put(key, state);
        }

        // The delay is re-read whenever options is non-null and reset to 500 when the key is
        // absent; a null options map keeps the previous delay.
        if (options != null) {
            Object delay = options.get("delay");
            if (delay == null) {
                state.delay = 500;
            } else {
                state.delay = NumberParser.parseInt(String.valueOf(delay), 500);
            }
        }

        MotionEvent event = GestureArgs.getMotionEvent(params);
        if (event == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing first keeps at most one pending fire per key, so a second DOWN restarts
                // the countdown. For example, with delay 300, a DOWN at 0 ms and another at 200 ms
                // fire once, at 500 ms.
                state.handler.removeMessages(1101);
                Message msg = state.handler.obtainMessage(1101, new PendingTouchStart(callback, scenario, slot, state.delay));
                state.handler.sendMessageDelayed(msg, state.delay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing or cancelling before the delay runs out drops the pending fire.
                state.handler.removeMessages(1101);
                break;
            default:
                break;
        }
        return false;
    }
}
