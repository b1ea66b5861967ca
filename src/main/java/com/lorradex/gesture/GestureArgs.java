/*
 * Reads typed values from the loosely typed parameter map that gesture handlers receive. Each
 * getter returns a fixed fallback when the map is null, the key is absent or the value has the
 * wrong type, so callers never cast or null-check themselves.
 */
package com.lorradex.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.lorradex.meta.ClassTag;

import java.util.Map;

@ClassTag({0, 1, 170, 37})
public final class GestureArgs {

    // Defaults to true, so a missing map or a non-Boolean value counts as the last event having
    // been inside the view.
    public static boolean isLastEventInView(Map<String, Object> params) {
        if (params == null) {
            return true;
        }
        Object value = params.get("lastEventInView");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return true;
    }

    public static View getView(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        Object value = params.get("view");
        return value instanceof View ? (View) value : null;
    }

    public static MotionEvent getMotionEvent(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        Object value = params.get("args");
        if (!(value instanceof Object[])) {
            return null;
        }
        Object[] args = (Object[]) value;
        if (args.length == 0 || !(args[0] instanceof MotionEvent)) {
            return null;
        }
        return (MotionEvent) args[0];
    }

    // -1 marks an absent attach time; SlideGesture treats any value that is not above zero as
    // absent.
    public static long getViewAttachTime(Map<String, Object> params) {
        if (params == null) {
            return -1;
        }
        Object value = params.get("viewAttachTime");
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return -1;
    }
}
