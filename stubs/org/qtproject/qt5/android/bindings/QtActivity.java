// Stand-in for Qt for Android's Java bindings (no registry serves them): an Activity that,
// once created, is what QtNative.activity() returns, until it is destroyed.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Unlike Qt's QtActivity, this onCreate loads no Qt libraries; it only records the
        // activity.
        QtNative.setActivity(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (QtNative.activity() == this)
            QtNative.setActivity(null);
    }
}
