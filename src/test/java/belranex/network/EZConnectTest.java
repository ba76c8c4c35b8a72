/*
 * Each test launches the activity, starts a stream with EZConnect.startScanning and then checks
 * single groups. A check joins one multicast group on port 5500 and waits up to a second for a
 * packet. @After waits for the serial AsyncTask queue, so one test's stream cannot reach the next
 * test's sockets. With a key, the expected cipher blocks come from EZConnect's own encrypt methods
 * and are checked by decrypting them independently.
 */
package belranex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import belranex.general.LaunchResultReceiver;

// Reads the stream on loopback in the test JVM's own network namespace: group 239.A.B.C carries
// field and chunk A (0x78.. preamble, 0x40.. SSID, 0x00.. passphrase, 0x60.. custom data), high byte B, low byte C.
@RunWith(RobolectricTestRunner.class)
public class EZConnectTest {
    @Before
    public void launch()
    {
        Robolectric.buildActivity(LaunchResultReceiver.class).setup();
    }

    @After
    public void streamEnds() throws Exception
    {
        Device.awaitBackgroundTasks();
    }

    @Test
    public void withoutKeySendsPreambleSSIDAndPlainPassphrase() throws Exception
    {
        EZConnect.startScanning("\"HomeNet\"", "password", "", "");
        assertTrue(arrives("239.120.90.69"));
        // SSID field: both bytes show 7, the length of HomeNet without its quotes.
        assertTrue(arrives("239.64.7.7"));
        // Chunk 3 is the one group() below builds from bytes 0 and 1; without a key it carries the
        // plain passphrase bytes.
        assertTrue(arrives("239.3.97.112"));
    }

    @Test
    public void ssidLengthCountsBytes() throws Exception
    {
        EZConnect.startScanning("\"Caf\u00e9\"", "password", "", "");
        // Café is four characters but five UTF-8 bytes, so 5 here proves the length counts bytes.
        assertTrue(arrives("239.64.5.5"));
    }

    @Test
    public void withKeySendsPassphraseAndCustomDataEncrypted() throws Exception
    {
        // Zero-padded to 16 bytes, one AES block, because decrypt uses NoPadding and reads exactly
        // 16 bytes.
        byte[] pass = Arrays.copyOf("password".getBytes(), 16);
        byte[] data = Arrays.copyOf(new byte[] {0x0A, 0x0B, 0x0C}, 16);
        byte[] passCipher = EZConnect.myEncryptPassphrase("secret", pass, "HomeNet");
        byte[] dataCipher = EZConnect.myEncryptCustomData("secret", data, "HomeNet");
        assertArrayEquals(pass, decrypt(passCipher, "secret", "HomeNet"));
        assertArrayEquals(data, decrypt(dataCipher, "secret", "HomeNet"));

        EZConnect.startScanning("\"HomeNet\"", "password", "0A0B0C", "secret");
        // With a key the passphrase length field reads 16, the cipher block's length, not the 8
        // characters of "password".
        assertTrue(arrives("239.0.16.16"));
        assertTrue(arrives(group(3, passCipher)));
        // 0x63 is the custom-data field 0x60 plus chunk 3.
        assertTrue(arrives(group(0x63, dataCipher)));
    }

    @Test
    public void customDataWithoutKeyIsSent() throws Exception
    {
        EZConnect.startScanning("\"HomeNet\"", "password", "0A0B0C", "");
        assertTrue(arrives("239.96.3.3"));
        // Hex "0A0B0C" gives bytes 10, 11 and 12; as in group(), byte 1 (0x0B, 11) is B and byte 0
        // (0x0A, 10) is C.
        assertTrue(arrives("239.99.11.10"));
    }

    @Test
    public void refusedInputSendsNothing() throws Exception
    {
        // Three refused cases: a five-character passphrase, odd-length hex and non-hex digits.
        for (String[] refused : new String[][] {{"short", ""}, {"password", "0A0"}, {"password", "ZZ"}}) {
            EZConnect.startScanning("\"HomeNet\"", refused[0], refused[1], "");
            // Each refused case waits the full one-second timeout, so this test takes about three
            // seconds.
            assertFalse(refused[0] + " " + refused[1], arrives("239.120.90.69"));
        }
    }

    @Test
    public void aNewCallStopsTheStreamBefore() throws Exception
    {
        EZConnect.startScanning("\"HomeNet\"", "password", "", "");
        // The second call's passphrase is refused, yet the check below expects the first stream to
        // have stopped as well.
        EZConnect.startScanning("\"HomeNet\"", "short", "", "");
        Device.awaitBackgroundTasks();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRVL"))
            assertNotEquals("i >= 600", item.msg);
    }

    @Test
    public void toHexWritesTwoUpperCaseDigitsPerByte()
    {
        assertEquals("007FAB", EZConnect.toHex(new byte[] {0x00, 0x7F, (byte) 0xAB}));
        // Null gives an empty string instead of throwing.
        assertEquals("", EZConnect.toHex(null));
    }

    private static boolean arrives(String group) throws Exception
    {
        // A new socket only sees packets sent after it joins, so a check passes only if the stream
        // keeps repeating that group.
        try (MulticastSocket socket = new MulticastSocket(5500)) {
            socket.joinGroup(InetAddress.getByName(group));
            socket.setSoTimeout(1000);
            socket.receive(new DatagramPacket(new byte[16], 16));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    private static String group(int chunk, byte[] bytes)
    {
        // Byte 1 becomes B and byte 0 becomes C; & 0xFF maps negative bytes into 0..255, e.g.
        // (byte) 0xAB, which is -85, becomes 171.
        return "239." + chunk + "." + (bytes[1] & 0xFF) + "." + (bytes[0] & 0xFF);
    }

    private static byte[] decrypt(byte[] ciphertext, String key, String ssid) throws Exception
    {
        // PBKDF2-HMAC-SHA1 with the SSID bytes as salt, 4096 rounds and a 256-bit output,
        // decrypting with a zero IV.
        byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(key.toCharArray(), ssid.getBytes(), 4096, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(ciphertext, 0, 16);
    }
}
