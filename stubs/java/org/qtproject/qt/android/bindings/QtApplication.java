// Stand-in for Qt's QtApplication: the Qt runtime that loads the native client is not in this repo.
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
