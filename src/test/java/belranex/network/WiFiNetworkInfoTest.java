/*
 * Each test launches the activity, sets device state through Device and checks what
 * WiFiNetworkInfo returns to the Qt side. Answers come as strings ("True"/"False", or a quoted
 * SSID). Scan reports arrive only after the main looper is idled; QtSide records them.
 */
package belranex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import belranex.general.LaunchResultReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QtSide.class)
public class WiFiNetworkInfoTest {
    @Before
    public void launch()
    {
        Robolectric.buildActivity(LaunchResultReceiver.class).setup();
    }

    @Test
    public void locationServiceFollowsTheLocationMode()
    {
        Device.location(true);
        assertTrue(WiFiNetworkInfo.hasLocationServiceTurnedOn());
        Device.location(false);
        assertFalse(WiFiNetworkInfo.hasLocationServiceTurnedOn());
    }

    @Test
    public void reportsTheConnectedSSID()
    {
        Device.connect("HomeNet", 2412);
        // The SSID is set without quotes but is returned wrapped in them.
        assertEquals("\"HomeNet\"", WiFiNetworkInfo.retrieveCurrentConnectedSSID());
    }

    @Test
    public void fiveGHzOnlyAbove2600MHz()
    {
        // 5180 MHz gives "True" and 2412 MHz gives "False"; the answer is a capitalised string,
        // not a boolean.
        Device.connect("HomeNet", 5180);
        assertEquals("True", WiFiNetworkInfo.isConnectedTo5GHzNetwork());
        Device.connect("HomeNet", 2412);
        assertEquals("False", WiFiNetworkInfo.isConnectedTo5GHzNetwork());
    }

    @Test
    public void tellsWhetherWifiIsConnected()
    {
        Device.wifiConnected(true);
        assertEquals("True", WiFiNetworkInfo.isConnectedToWifi());
        Device.wifiConnected(false);
        assertEquals("False", WiFiNetworkInfo.isConnectedToWifi());
    }

    @Test
    public void reportsTheSSIDsInRangeToTheQtSide()
    {
        Device.inRange("HomeNet", "Cafe");
        // Scans twice, so a second scan must report the same list, not an empty or stale one.
        for (int scan = 0; scan < 2; scan++) {
            QtSide.received.clear();
            WiFiNetworkInfo.startScanningSSIDsInRange();
            shadowOf(Looper.getMainLooper()).idle();
            // Expects the marker, a count line, then the SSIDs as Cafe, HomeNet, which is not the
            // order inRange was given.
            assertEquals(Arrays.asList("Should be scanning", "sSIDInRangeCameIn 2", "Cafe", "HomeNet"), QtSide.received);
        }
    }

    @Test
    public void aScanStartedWhileTheLastSSIDIsReportedReturns() throws Exception
    {
        // size is a static field of WiFiNetworkInfo set straight from the test, and it stays 1 for
        // later tests in this JVM unless the code resets it.
        WiFiNetworkInfo.size = 1;
        // Called off the main thread as Qt would; the daemon flag keeps a hung call from holding
        // the JVM open.
        Thread qt = new Thread(WiFiNetworkInfo::startScanningSSIDsInRange);
        qt.setDaemon(true);
        qt.start();
        qt.join(5000);
        // The call must return within five seconds, without the main looper having run.
        assertFalse(qt.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
