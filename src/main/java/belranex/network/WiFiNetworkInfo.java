/*
 * Static helpers read location-setting state, the current Wi-Fi connection (SSID, frequency band,
 * connected state), and nearby SSIDs from the Qt activity's system services. Strings are returned,
 * and scan results are reported through the native sSIDInRangeCameIn callback.
 */
package belranex.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.qtproject.qt5.android.QtNative;

public class WiFiNetworkInfo {

    /**
     * Shared between startScanningSSIDsInRange and its receiver; size is volatile so the
     * receiver's writes are visible to other threads.
     */
    public static WifiManager wifi;
    public static List<ScanResult> results;
    public static volatile int size;

    private static native void currentSSIDCameIn(String ssidCameIn);
    private static native void sSIDInRangeCameIn(String ssidCameIn);
    private static native void wifiIsConnected(String ssidCameIn);

    public static boolean hasLocationServiceTurnedOn()
    {
        // From API 19, any location mode other than off counts as on. A missing setting falls
        // through to return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API 19 and newer expose the location mode setting
            try {
                if (Settings.Secure.getInt(QtNative.activity().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF)
                    return true;
                else
                    return false;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // Before API 19, location counts as on when any provider is allowed.
            String providers = Settings.Secure.getString(QtNative.activity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(providers))
                return false;
            else
                return true;
        }
        return false;
    }

    public static String retrieveCurrentConnectedSSID()
    {
        Log.d("retrieveCurrentConnectedSSID","retrieveCurrentConnectedSSID");
        Activity activity = QtNative.activity();
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("wifiInfo", wifiInfo.toString());
        Log.d("SSID", wifiInfo.getSSID());
        // On API 17 and later this may be wrapped in double quotes, the form that
        // EZConnect.startScanning strips.
        return wifiInfo.getSSID();
    }

    public static String isConnectedTo5GHzNetwork()
    {
        Activity activity = QtNative.activity();
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int frequency = wifiInfo.getFrequency();
        Log.d("isConnectedTo5GHzNetwork", "frequency: " + frequency);
        // getFrequency is in MHz; 2.4 GHz channels top out at 2484, so any value above 2600 reads
        // as "True".
        if(frequency > 2600)
        {
            return "True";
        } else {
            return "False";
        }

    }

    public static String isConnectedToWifi()
    {
        ConnectivityManager connManager = (ConnectivityManager) QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            return "True";
        }
        return "False";
    }

    public static void startScanningSSIDsInRange()
    {
        Activity activity = QtNative.activity();
        wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);

        // A one-shot receiver: it unregisters itself on the first scan-results broadcast. It then
        // sends the count, followed by each SSID from the last result to the first.
        activity.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                activity.unregisterReceiver(this);
                results = wifi.getScanResults();
                size = results.size();
                sSIDInRangeCameIn("sSIDInRangeCameIn " + size);
                while (size >= 1)
                {
                    size--;
                    sSIDInRangeCameIn(""+results.get(size).SSID);
                }
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifi.startScan();
        sSIDInRangeCameIn("Should be scanning");
        try{
            size = size - 1;
            while (size > 0)
            {

            }

        }
        catch (Exception e)
        {}
    }
}
