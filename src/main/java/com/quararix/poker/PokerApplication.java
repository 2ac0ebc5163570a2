/*
 * Creates the default notification channel through NotificationFactory once the Qt application
 * starts.
 */
package com.quararix.poker;

import org.qtproject.qt.android.bindings.QtApplication;

public class PokerApplication extends QtApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationFactory.ensureDefaultChannel(this);
    }
}
