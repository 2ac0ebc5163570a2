// Stand-in for Qt's QtNative: keeps the application state it was last given.
package org.qtproject.qt.android;

public class QtNative {
    private static int m_applicationState;

    public static void setApplicationState(int state) {
        m_applicationState = state;
    }
}
