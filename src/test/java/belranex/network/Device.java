/*
 * Each setter writes through a Robolectric shadow of a system service or setting reached via
 * QtNative.activity(). An activity must therefore be launched first, or these calls fail on a null
 * activity. A later call replaces the state an earlier one set; nothing merges.
 * awaitBackgroundTasks is the one place a test can wait for the app's AsyncTask work.
 */
package belranex.network;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.qtproject.qt5.android.QtNative;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

// Sets, under Robolectric, the state of the device that the app's calls read.
public class Device {
    public static void connect(String ssid, int frequency)
    {
        // A fresh WifiInfo means every field other than SSID and frequency keeps its default.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    public static void wifiConnected(boolean connected)
    {
        ConnectivityManager connManager = (ConnectivityManager) QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers the Wi-Fi NetworkInfo with subtype 0 and isAvailable true; only the two states
        // follow the flag.
        shadowOf(connManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public static void location(boolean on)
    {
        // HIGH_ACCURACY stands for "on"; any other mode except OFF is never written here.
        Settings.Secure.putInt(QtNative.activity().getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    public static void inRange(String... ssids)
    {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Only SSID is filled in, so BSSID, level and frequency stay at their defaults.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // Replaces the whole list, so the SSIDs from an earlier call do not remain.
        shadowOf(wifi()).setScanResults(results);
    }

    // AsyncTasks run one after another: this returns once those started before have ended
    public static void awaitBackgroundTasks() throws Exception
    {
        // A no-op task queued behind the others; get() returns when it has run. It does not report
        // an exception from an earlier task, and it blocks forever if one never ends.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
    }

    private static WifiManager wifi()
    {
        return (WifiManager) QtNative.activity().getSystemService(Context.WIFI_SERVICE);
    }
}
