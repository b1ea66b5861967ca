/*
 * Type-level annotation holding an int array, not readable by reflection at runtime.
 */
package com.lorradex.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface ClassTag {
    int[] value();
}
