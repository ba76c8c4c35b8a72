/*
 * Subclasses QtActivity, keeping the most recently constructed instance in a static field and
 * adding a debug log on create; the lifecycle is otherwise left to QtActivity.
 */
package belranex.general;

import android.os.Bundle;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LaunchResultReceiver extends QtActivity {
    private static LaunchResultReceiver m_instance;

    public LaunchResultReceiver()
    {
        m_instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("LaunchResultReceiver", "LaunchResultReceiver onCreate sam...");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static native void launchResultReceived(String message);
}
