/*
 * Fires a callback for a tap: a DOWN followed by an UP, or by a cancel that carries a position,
 * that stayed within 15 raw pixels on both axes. State per scenario-and-slot key records the DOWN
 * position, whether a MOVE exceeded the limit, and whether this press already fired.
 * removeScenario drops entries by key prefix. A missing motion event returns false without
 * creating state.
 */
package com.lorradex.gesture;

import android.view.MotionEvent;

import com.lorradex.callback.TriggerCallback;
import com.lorradex.meta.ClassTag;
import com.lorradex.trigger.GestureFilter;
import com.lorradex.trigger.GestureHandler;
import com.lorradex.trigger.TriggerKeys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@ClassTag({0, 1, 170, 121})
public class TapGesture implements GestureHandler, GestureFilter {

    public final Map<String, TapState> tapStates = new HashMap<>();

    @ClassTag({0, 1, 170, 223})
    private static class TapState {
        // Set by any MOVE past the limit and cleared by the cancel or release that ends the press.
        public boolean moved;
        public float startX;
        public float startY;
        public boolean fired;
    }

    @Override
    public boolean accepts(String gestureType) {
        return "tap".equals(gestureType);
    }

    @Override
    public void removeScenario(String scenario) {
        String prefix = TriggerKeys.prefixOf(scenario);
        Iterator<Map.Entry<String, TapState>> iter = tapStates.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, TapState> entry = iter.next();
            if (entry.getKey() != null && entry.getKey().startsWith(prefix)) {
                iter.remove();
            }
        }
    }

    @Override
    public boolean handle(String scenario, String gestureType, int slot, Map<String, Object> options, Map<String, Object> params, TriggerCallback callback) {
        MotionEvent event = GestureArgs.getMotionEvent(params);
        if (event == null) {
            return false;
        }
        String key = TriggerKeys.keyOf(scenario, slot);
        TapState state = tapStates.get(key);
        if (state == null) {
            state = new TapState();
            tapStates.put(key, state);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only fired is reset on DOWN; moved is cleared by the UP or CANCEL that ends each
                // press.
                state.fired = false;
                state.startX = event.getRawX();
                state.startY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float xOff = Math.abs(event.getRawX() - state.startX);
                float yOff = Math.abs(event.getRawY() - state.startY);
                if (xOff >= 15F || yOff >= 15F) {
                    state.moved = true;
                }
                break;
            // A cancel clears moved first, so a cancel with a position is judged only by its own
            // distance from DOWN as it falls through to the UP logic. A cancel at raw 0,0 ends the
            // press without firing.
            case MotionEvent.ACTION_CANCEL:
                state.moved = false;
                if (event.getRawX() == 0 && event.getRawY() == 0) {
                    break;
                }
            case MotionEvent.ACTION_UP:
                // 若发生过移动，则取消此次 tap，不触发回调
                if (state.moved) {
                    state.moved = false;
                    state.startX = 0F;
                    state.startY = 0F;
                    return false;
                }

                // 仅在 MOVE 阈值内触发 tap（确保 DOWN->UP 幅度较小）
                float offX = Math.abs(event.getRawX() - state.startX);
                float offY = Math.abs(event.getRawY() - state.startY);
                // Example: DOWN at 100,100 and UP at 110,120 gives offsets of 10 and 20; 20
                // reaches 15, so no tap fires.
                if (offX >= 15F || offY >= 15F) {
                    state.moved = false;
                    return false;
                }

                // fired blocks a second callback from a repeated UP before the next DOWN.
                if (!state.fired) {
                    state.fired = true;
                    state.startX = 0F;
                    state.startY = 0F;
                    if (callback != null) callback.onTrigger();
                }
                break;
            default:
                break;
        }

        return true;
    }
}
