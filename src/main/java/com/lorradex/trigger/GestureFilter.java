/*
 * Tells whether an implementer handles a given gesture type name.
 */
package com.lorradex.trigger;

public interface GestureFilter {
    boolean accepts(String gestureType);
}
