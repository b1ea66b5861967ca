/*
 * Takes events per scenario, type and slot and runs the callback when a gesture fires;
 * removeScenario drops a scenario's pending work.
 */
package com.lorradex.trigger;

import com.lorradex.callback.TriggerCallback;

import java.util.Map;

public interface GestureHandler {
    boolean handle(String scenario, String gestureType, int slot, Map<String, Object> options, Map<String, Object> params, TriggerCallback callback);

    void removeScenario(String scenario);
}
