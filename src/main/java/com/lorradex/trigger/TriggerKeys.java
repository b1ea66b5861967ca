package com.lorradex.trigger;

public final class TriggerKeys {

    /**
     * Example: keyOf("ab", 2) gives "2:ab:2", with the slot after the prefix.
     */
    public static String keyOf(String scenario, int slot) {
        return prefixOf(scenario) + slot;
    }

    // The length in front keeps one scenario's prefix from starting another's keys ("a" and "ab", "a:1").
    public static String prefixOf(String scenario) {
        return scenario.length() + ":" + scenario + ":";
    }
}
