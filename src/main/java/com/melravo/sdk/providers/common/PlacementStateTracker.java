package com.melravo.sdk.providers.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The load state of each placement key, written by network callbacks and read by load tasks.
 */
public class PlacementStateTracker {
    public enum State {
        LOADING,
        READY,
        NO_FILL
    }

    private final Map<String, State> states = new ConcurrentHashMap<>();

    public void setState(String key, State state) {
        states.put(key, state);
    }

    public State getState(String key) {
        return states.get(key);
    }
}
