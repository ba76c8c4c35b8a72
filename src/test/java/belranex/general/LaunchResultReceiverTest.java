/*
 * Checks two things: that the manifest names LaunchResultReceiver as the launcher activity of
 * package com.belranex.brunner, and that launching it leaves that very instance as the activity
 * QtNative hands out.
 */
package belranex.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchResultReceiverTest {
    @Test
    public void launcherActivityBecomesTheActivityOfTheQtSide()
    {
        Context context = RuntimeEnvironment.getApplication();
        // This returns null if the manifest declares no launcher activity, and then the next line
        // fails with a NullPointerException rather than an assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.belranex.brunner");
        assertEquals(LaunchResultReceiver.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(LaunchResultReceiver.class, launch).setup().get();
        assertSame(activity, QtNative.activity());
    }
}
