/*
 * Runs the app end to end from one JUnit test. It launches the launcher activity, seeds Wi-Fi,
 * connectivity, location and scan results through Device from -D properties, then calls each
 * WiFiNetworkInfo query and starts an EZConnect stream. The order matters because Device reaches
 * system services through QtNative.activity(), which only the launched activity sets.
 */
package belranex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import belranex.general.LaunchResultReceiver;
import belranex.network.Device;
import belranex.network.EZConnect;
import belranex.network.QtSide;
import belranex.network.WiFiNetworkInfo;

// The start, as the README runs it: Robolectric launches the app as Android does, the device's state comes from
// -D properties, and this plays the Qt program's part: it calls the Java side, prints what it returns, and QtSide
// prints the callbacks that reach it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QtSide.class)
public class QtHostExample {
    @Test
    public void run() throws Exception
    {
        // Must come before the Device calls, which would otherwise get a null activity.
        Robolectric.buildActivity(LaunchResultReceiver.class).setup();
        Device.connect(System.getProperty("ssid", "HomeNet"), Integer.getInteger("frequency", 2412));
        Device.wifiConnected(Boolean.parseBoolean(System.getProperty("wifiConnected", "true")));
        Device.location(Boolean.parseBoolean(System.getProperty("location", "true")));
        // The property is split on commas, so the default "HomeNet,Cafe" yields two scan results.
        Device.inRange(System.getProperty("inRange", "HomeNet,Cafe").split(","));

        System.out.println("hasLocationServiceTurnedOn: " + WiFiNetworkInfo.hasLocationServiceTurnedOn());
        String ssid = WiFiNetworkInfo.retrieveCurrentConnectedSSID();
        System.out.println("retrieveCurrentConnectedSSID: " + ssid);
        System.out.println("isConnectedTo5GHzNetwork: " + WiFiNetworkInfo.isConnectedTo5GHzNetwork());
        System.out.println("isConnectedToWifi: " + WiFiNetworkInfo.isConnectedToWifi());
        WiFiNetworkInfo.startScanningSSIDsInRange();
        // Runs the work queued on the main looper, which is what makes QtSide's callbacks arrive
        // in WiFiNetworkInfoTest.
        shadowOf(Looper.getMainLooper()).idle();

        // Passes the SSID as WiFiNetworkInfo returned it, which WiFiNetworkInfoTest shows is
        // wrapped in quotes.
        EZConnect.startScanning(ssid, System.getProperty("passphrase", "password"),
                System.getProperty("customData", ""), System.getProperty("key", ""));
        Device.awaitBackgroundTasks();
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRVL")) {
            // Only a change of message prints, so a line logged many times in a row shows once.
            if (!item.msg.equals(last))
                System.out.println("MRVL: " + item.msg);
            last = item.msg;
        }
    }
}
