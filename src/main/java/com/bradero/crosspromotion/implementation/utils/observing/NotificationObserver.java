/*
 * Receives one named notification and the data its poster passed.
 */
package com.bradero.crosspromotion.implementation.utils.observing;

public interface NotificationObserver {
    void onNotification(String name, Object userData);
}
