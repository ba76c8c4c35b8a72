/*
 * Replaces WiFiNetworkInfo's native sSIDInRangeCameIn so each callback is printed and recorded.
 */
package belranex.network;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The Qt side of the app under Robolectric: receives WiFiNetworkInfo's native callbacks, prints and keeps them.
@Implements(WiFiNetworkInfo.class)
public class QtSide {
    /**
     * Static and shared by every test in the JVM, so tests that read it clear it first.
     */
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void sSIDInRangeCameIn(String ssidCameIn)
    {
        System.out.println("sSIDInRangeCameIn: " + ssidCameIn);
        received.add(ssidCameIn);
    }
}
