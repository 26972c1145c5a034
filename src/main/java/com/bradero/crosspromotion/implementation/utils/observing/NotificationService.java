/*
 * Keeps one observer list per notification name. Registering appends to that name's list and
 * unregistering removes one entry from it. Posting calls every observer in the name's list, in
 * registration order.
 */
package com.bradero.crosspromotion.implementation.utils.observing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide broadcast of named notifications. Observers are called on the posting thread.
 */
public class NotificationService {
    private static final NotificationService instance = new NotificationService();

    /**
     * A concurrent map of copy-on-write lists lets threads register and post at once; a post walks
     * a snapshot, so an observer removed during it may still be called.
     */
    private final Map<String, List<NotificationObserver>> observers = new ConcurrentHashMap<>();

    public static NotificationService instance() {
        return instance;
    }

    public void registerObserver(String name, NotificationObserver observer) {
        // Duplicates are kept, so registering an observer twice makes each post call it twice.
        observers.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(observer);
    }

    public void unregisterObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list != null) {
            // Removes only the first matching entry; an emptied list stays in the map.
            list.remove(observer);
        }
    }

    public void postNotification(String name, Object userData) {
        List<NotificationObserver> list = observers.get(name);
        if (list != null) {
            for (NotificationObserver observer : list) {
                observer.onNotification(name, userData);
            }
        }
    }
}
