/*
 * Single-method callback that a gesture handler runs when a gesture fires.
 */
package com.lorradex.callback;

public interface TriggerCallback {
    void onTrigger();
}
