package com.belbeza.lucid.mobile.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps listeners per event key and passes each fired event to the listeners of its key.
 */
public class AppEventManager
{
    /**
     * Receives the events of the keys it is registered for.
     */
    public interface AppEventListener
    {
        void onEvent(String key, AppEvent event);
    }

    // A set per key, so a listener registered twice is called once
    private final Map<String, Set<AppEventListener>> listeners = new HashMap<String, Set<AppEventListener>>();

    public synchronized void registerListener(AppEventListener listener, String key)
    {
        Set<AppEventListener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            listeners.put(key, keyListeners = new LinkedHashSet<AppEventListener>());
        }
        keyListeners.add(listener);
    }

    public synchronized void unregisterListener(AppEventListener listener, String key)
    {
        Set<AppEventListener> keyListeners = listeners.get(key);
        if (keyListeners != null) {
            keyListeners.remove(listener);
        }
    }

    /**
     * Removes the listener from every key.
     */
    public synchronized void unregisterListener(AppEventListener listener)
    {
        for (Set<AppEventListener> keyListeners : listeners.values()) {
            keyListeners.remove(listener);
        }
    }

    /**
     * Calls the listeners of the event's key in the calling thread. They are called from a copy,
     * so a listener may register or unregister while the event is passed on.
     */
    public void fireEvent(AppEvent event)
    {
        List<AppEventListener> targets;
        synchronized (this) {
            Set<AppEventListener> keyListeners = listeners.get(event.getKey());
            if (keyListeners == null) {
                return;
            }
            targets = new ArrayList<AppEventListener>(keyListeners);
        }
        for (AppEventListener listener : targets) {
            listener.onEvent(event.getKey(), event);
        }
    }
}
