// Stand-in for Qt's QtActivity: the Qt runtime that loads the native client is not in this repo.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
