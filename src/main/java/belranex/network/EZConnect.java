/*
 * Sends an SSID, passphrase and hex custom data to a listening device by encoding them in the
 * destination addresses of one-byte UDP multicast packets. startScanning validates the input,
 * computes a CRC32 for each field, pads the passphrase and custom data to 16-byte blocks, and
 * AES-encrypts them with a key derived from the key string and SSID when a key is given. It loads
 * the results into a new xmitterTask and starts it. The task's state machine sends preamble, SSID,
 * passphrase and custom data in turn, and repeats that cycle until it is cancelled or the round
 * limit is reached. The static xmitter and xmitStarted fields are the only state shared between
 * calls.
 */
package belranex.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.qtproject.qt5.android.QtNative;

public class EZConnect {

    /**
     * Derives a 256-bit AES key from the key string, salted with the SSID bytes, then AES-CBC
     * encrypts the passphrase under a fixed IV of sixteen zero bytes.
     */
    public static byte[] myEncryptPassphrase(String key, byte[] passphrase, String ssidStr){
        byte[] ivBytes = new byte[16];
        for (int i=0; i < 16; i++) {
            ivBytes[i] = (byte)0x00;
        }
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        try {
            byte[] ssid = ssidStr.getBytes();
            Log.d("MRVL", "salt itercount " + ssidStr + " 4096");
            // These PBKDF2 parameters (HMAC-SHA1, SSID as salt, 4096 iterations, 256 bits) are the
            // ones WPA2 uses to turn a passphrase and SSID into a PSK.
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), ssid, 4096, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] shaKey = factory.generateSecret(spec).getEncoded();

            SecretKeySpec secretKey = new SecretKeySpec(shaKey, "AES");
            // The caller already pads the input to a multiple of 16 bytes, so PKCS7 still adds one
            // full block: a 16-byte input gives 32 bytes of ciphertext.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey,iv);
            return cipher.doFinal(passphrase);

        }catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }catch (InvalidKeyException e) {
            e.printStackTrace();
        }catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }catch (BadPaddingException e) {
            e.printStackTrace();
        }catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Any crypto failure is printed and turned into a null result.
        return null;
    }

    /**
     * Uses the same key derivation, zero IV and cipher as myEncryptPassphrase, applied to the
     * padded custom data.
     */
    public static byte[] myEncryptCustomData(String key, byte[] customData, String ssidStr){
        byte[] ivBytes = new byte[16];
        for (int i=0; i < 16; i++) {
            ivBytes[i] = (byte)0x00;
        }
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        try {
            byte[] ssid = ssidStr.getBytes();
            Log.d("MRVL", "salt itercount " + ssidStr + " 4096");
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), ssid, 4096, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] shaKey = factory.generateSecret(spec).getEncoded();

            SecretKeySpec secretKey = new SecretKeySpec(shaKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey,iv);
            return cipher.doFinal(customData);

        }catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }catch (InvalidKeyException e) {
            e.printStackTrace();
        }catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }catch (BadPaddingException e) {
            e.printStackTrace();
        }catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns two upper-case hex digits per byte, for example {0x0A, (byte)0xF3} gives "0AF3";
     * null gives "".
     */
    public static String toHex(byte [] data)
    {
        if (data == null)
        {
            return "";
        }
        else
        {
            int i;
            StringBuffer buffer = new StringBuffer (data.length * 2);

            for (i=0; i < data.length; i++)
            {
                appendHex (buffer, data[i]);
            }
            return buffer.toString();
        }
    }


    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex (StringBuffer sb, byte b)
    {
        // The right shift sign-extends a negative byte, and the mask keeps only the nibble:
        // (byte)0xF3 is -13, -13 >> 4 is -1, and -1 & 0x0f is 0xF.
        sb.append (HEX.charAt ((b >> 4) & 0x0f)).append (HEX.charAt (b & 0x0f));
    }

    /**
     * A non-empty passphrase must be 8 to 63 characters long; an empty passphrase passes.
     */
    private static boolean validate(String passString,String encrypString) {
        if((passString.length() >0 ) && (passString.length() < 8 || passString.length() > 63 )) {

            return false;
        }
        else if((encrypString.length() > 16 ) && (encrypString.length() < 8)) {

            return false;
        }

        return  true;
    }

    /**
     * Parses hex pairs into a zero-filled array of arrayLen bytes. The string needs an even length
     * and arrayLen must be at least len/2: "0aFF" with 16 gives 0x0A, 0xFF and then fourteen
     * zeros.
     */
    private static byte[] hexStringToByteArray(String s, int arrayLen) {
        int len = s.length();
        byte[] data = new byte[arrayLen];
        Arrays.fill(data, (byte)0x00);
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        Log.d("MRVL", data.toString() );
        return data;
    }

    /**
     * Accepts only an even number of hex digits, so hexStringToByteArray always finds a pair; the
     * empty string passes.
     */
    private static boolean validateCustomData(String customDataStr)
    {
        if(customDataStr.length() % 2 == 1)
            return false;
        return customDataStr.matches("[0-9A-Fa-f]*");
    }
    /**
     * The task currently transmitting and whether one was started; startScanning uses them to
     * cancel the previous task before it replaces it.
     */
    static xmitterTask xmitter;
    static Boolean xmitStarted = false;

    private static native void playServicesNotFoundOrUpdateNeccessary(String ssidCameIn);

    private static native void qRCodeScanned(String ssidCameIn);

    /**
     * Any earlier transmission is always stopped first. Only fully valid input starts a new task.
     */
    public static void startScanning(String ssid, String passphrase, String customData, String key)
    {
        {
            Log.d("MRVL", "Btn clicked");
            if (xmitStarted == true) {
                xmitStarted = false;
                xmitter.cancel(true);
            }
            // Validation runs after the cancel, so invalid input stops the old transmitter and
            // starts no new one.
            if (!validateCustomData(customData))
                return;
            try {
                if (validate(passphrase, key) == false) {
                    return;
                }
                xmitter = new xmitterTask();
                xmitStarted = true;
                CRC32 crc = new CRC32();
                crc.reset();
                crc.update(passphrase.getBytes());
                // The CRC covers the plaintext passphrase bytes, even when the bytes that are sent
                // are encrypted.
                xmitter.passCRC = (int) (crc.getValue() & 0xFFFFFFFF);
                Log.d("MRVL", Integer.toHexString(xmitter.passCRC));
                xmitter.ssid = ssid;
                xmitter.ssidLen = ssid.getBytes().length;
                // A count of bytes: two hex characters make one byte.
                xmitter.customDataLen = customData.length() / 2;
                // pad the custom data up to a whole number of AES blocks
                if (xmitter.customDataLen % 16 == 0)
                    xmitter.cipherDataLen = xmitter.customDataLen;
                else
                    xmitter.cipherDataLen = ((xmitter.customDataLen / 16 + 1) * 16);
                // The bytes are zero-padded to cipherDataLen; for example 20 bytes become 32, and
                // 0 stays 0.
                xmitter.customData = hexStringToByteArray(customData, xmitter.cipherDataLen);
                CRC32 cCustomData = new CRC32();
                cCustomData.reset();
                // The CRC covers the padded array (20 data bytes plus 12 zeros in the example),
                // not only customDataLen bytes.
                cCustomData.update(xmitter.customData);
                xmitter.customDataCRC = (int) (cCustomData.getValue() & 0xFFFFFFFF);
                Log.d("MRVL", "CRC is " + Integer.toHexString(xmitter.customDataCRC));
                Log.d("MRVL", "Length is " + xmitter.customData.length);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // From API 17, WifiInfo.getSSID returns UTF-8 names wrapped in double quotes.
                    // Stripping the quotes removes two bytes, so ssidLen drops by 2.
                    if (xmitter.ssid.startsWith("\"") && xmitter.ssid.endsWith("\"")) {
                        xmitter.ssidLen = ssid.getBytes().length - 2;
                        xmitter.ssid = xmitter.ssid.substring(1, xmitter.ssid.length() - 1);
                    }
                }
                Log.d("MRVL", "SSID LENGTH IS " + xmitter.ssidLen);
                CRC32 crcSsid = new CRC32();
                crcSsid.reset();
                // The CRC, and later the encryption salt, use the SSID after the quotes are
                // removed.
                crcSsid.update(xmitter.ssid.getBytes());
                xmitter.ssidCRC = (int) (crcSsid.getValue() & 0xFFFFFFFF);


                if (key.length() != 0) {

                    // Rounds the byte length up to a multiple of 16; for example 10 becomes 16 and
                    // 16 stays 16. The extra bytes in pass are left as zero.
                    if (passphrase.getBytes().length % 16 == 0)
                        xmitter.passLen = passphrase.getBytes().length;
                    else
                        xmitter.passLen = passphrase.getBytes().length + (16 - (passphrase.getBytes().length % 16));
                    byte[] pass = new byte[xmitter.passLen];
                    for (int i = 0; i < passphrase.getBytes().length; ++i) {
                        pass[i] = passphrase.getBytes()[i];
                    }
                    xmitter.passphrase = EZConnect.myEncryptPassphrase(key, pass, xmitter.ssid);
                    xmitter.cipherData = EZConnect.myEncryptCustomData(key, xmitter.customData, xmitter.ssid);
                    Log.d("MRVL", "RobinRocks" + xmitter.cipherDataLen + " " + xmitter.cipherData.length);

                } else {
                    // Without a key, the raw passphrase bytes and the padded plaintext custom data
                    // are sent, and passLen is their exact length.
                    xmitter.passphrase = passphrase.getBytes();
                    xmitter.passLen = xmitter.passphrase.length;
                    xmitter.cipherData = xmitter.customData;
                }
                xmitter.mac = new char[6];
                xmitter.preamble = new char[6];
                String macStr = "aa:bb:cc:dd:ee:ff";
                String[] macSplit = macStr.split(":");
                // The six preamble characters are sent in pairs by state 0 at the start of every
                // cycle.
                xmitter.preamble[0] = 'E';
                xmitter.preamble[1] = 'Z';
                xmitter.preamble[2] = 'P';
                xmitter.preamble[3] = 'R';
                xmitter.preamble[4] = '2';
                xmitter.preamble[5] = '2';
                for (int i = 0; i < 6; i++)
                    xmitter.mac[i] = (char) Integer.parseInt(macSplit[i], 16);
                // The task starts from the preamble, state 0 and substate 0, which doInBackground
                // also uses to count rounds.
                xmitter.resetStateMachine();
                xmitter.execute("");
            } catch (java.lang.Error err) {
                Log.e("MRVL", err.toString());
            }
        }


    }


    /**
     * Holds the prepared fields and sends one frame per stateMachine step. state selects the field
     * (0 preamble, 1 SSID, 2 passphrase, 3 custom data), and substate is the frame index within
     * that field.
     */
    private static class xmitterTask extends AsyncTask<String, Void, String> {
        private int state;
        private int substate;
        String ssid;
        byte[] passphrase;
        int passCRC;
        int customDataCRC;
        int ssidCRC;
        int ssidLen;
        int customDataLen;
        int cipherDataLen;
        int passLen;
        byte[] customData;
        byte[] cipherData;
        char[] mac;
        char[] preamble;

        public void resetStateMachine()
        {
            state = 0;
            substate = 0;
        }

        // encodes the payload bytes in the multicast group address 239.x.y.z
        private void xmitRaw(int dstAddrByte3, int dstAddrByte2, int dstAddrByte1)
        {
            // The payload is always the same single byte; the values travel in the address.
            byte[] data = "a".getBytes();

            MulticastSocket clientSocket = null;
            try {

                // IPv4 multicast maps only the low 23 bits of the group address onto the
                // link-layer address, so the top bit of the second octet is dropped.
                int dstAddrBytemodified3 = (dstAddrByte3 & 0x7F);
                InetAddress address = InetAddress.getByName("239." + dstAddrBytemodified3 + "." + dstAddrByte2 + "." + dstAddrByte1);
                // A new socket is bound to local port 1234 for every frame and closed in finally;
                // a bind or send failure is logged and that frame is skipped.
                clientSocket = new MulticastSocket(1234);


                DatagramPacket packet = new DatagramPacket(data, data.length, address, 5500);
                clientSocket.send(packet);
            }
            catch (UnknownHostException e) {
                Log.e("MRVL", "Exiting 5");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (clientSocket != null)
                    clientSocket.close();
            }
        }

        private void xmitState0(int charNum)
        {
            int type = 0x78;
            type |= charNum;
            int high = preamble[charNum*2];
            int low = preamble[charNum*2 + 1];
            xmitRaw(type, low, high);
        }

        /**
         * Frame 0 repeats ssidLen in both octets. Frame 1 carries CRC bits 8-15 and 0-7, and frame
         * 2 carries bits 24-31 and 16-23. Frame n≥3 carries SSID bytes 2(n-3)+1 and 2(n-3), or
         * only the last byte with 0 when byteNum is 1. Every frame has the 0x40 type flag.
         */
        private void xmitState1(int charNum, int byteNum)
        {
            int high;
            int low;

            if (charNum == 0){
                low = ssidLen;
                high = ssidLen;
                xmitRaw(0x40, high, low);
            } else if (charNum == 1 || charNum == 2) {
                high = (ssidCRC >> (8 * (charNum - 1) * 2 + 8)) & 0xFF;
                low = (ssidCRC >> (8 * (charNum - 1) * 2 + 0)) & 0xFF;
                xmitRaw(0x40 | charNum, high, low);
            } else {
                low = ssid.getBytes()[(charNum - 3)*2] & 0xFF;
                high = (byteNum == 2) ? (ssid.getBytes()[(charNum - 3)*2 + 1] & 0xFF) : 0;
                xmitRaw(0x40 | charNum, high, low);
            }
        }

        /**
         * Same layout as xmitState1 with passLen, passCRC and passphrase, but the type octet is
         * charNum with no flag bits.
         */
        private void xmitState2(int charNum, int byteNum)
        {
            int high = 0;
            int low = 0;

            if (charNum == 0) {
                low = passLen;
                high = passLen;
                xmitRaw(0x00, high, low);
            } else if (charNum == 1 || charNum == 2) {
                high = (passCRC >> (8 * (charNum - 1) * 2 + 8)) & 0xFF;
                low = (passCRC >> (8 * (charNum - 1) * 2 + 0)) & 0xFF;
                xmitRaw(charNum, high, low);
            } else {
                low = passphrase[(charNum - 3)*2] & 0xFF;
                high = (byteNum == 2) ? (passphrase[(charNum - 3)*2 + 1] & 0xFF) : 0;
                xmitRaw(charNum, high, low);
            }
        }

        /**
         * The header frame sends the unpadded customDataLen. The data frames index cipherData, and
         * the state machine stops them at cipherDataLen bytes.
         */
        private void xmitState3(int charNum, int byteNum)
        {
            int high = 0;
            int low = 0;

            if (charNum == 0) {
                low = customDataLen;
                high = customDataLen;
                xmitRaw(0x60, high, low);
            } else if (charNum == 1 || charNum == 2) {
                high = (customDataCRC >> (8 * (charNum - 1) * 2 + 8)) & 0xFF;
                low = (customDataCRC >> (8 * (charNum - 1) * 2 + 0)) & 0xFF;
                xmitRaw(0x60 | charNum, high, low);
            } else {
                low = cipherData[(charNum - 3)*2] & 0xFF;
                high = (byteNum == 2) ? (cipherData[(charNum - 3)*2 + 1] & 0xFF) : 0;
                xmitRaw(0x60 | charNum, high, low);
            }
        }

        /**
         * Sends at most two frames per call and moves to the next field when the current one is
         * exhausted; the custom-data state wraps back to the preamble.
         */
        private void stateMachine() {
            switch (state) {
                case 0:
                    // The step that switches to state 1 sends nothing.
                    if (substate == 3) {
                        state = 1;
                        substate = 0;
                    } else {
                        xmitState0(substate);
                        substate = substate + 1;
                    }
                    break;
                case 1:
                    xmitState1(substate, 2);
                    substate = substate + 1;
                    // For ssidLen 4, frames 0 to 4 are sent and the state advances when substate
                    // reaches 5, since (5-1)*2 == 8. For ssidLen 5, after frame 4 substate is 5
                    // and 5*2 == 10, so frame 5 is sent with byteNum 1 to carry the final byte.
                    if (ssidLen % 2 == 1) {
                        if (substate * 2 == ssidLen + 5) {
                            xmitState1(substate, 1);
                            state = 2;
                            substate = 0;
                        }
                    } else {
                        if ((substate - 1) * 2 == ssidLen + 4) {
                            state = 2;
                            substate = 0;
                        }
                    }
                    break;
                case 2:
                    xmitState2(substate, 2);
                    substate = substate + 1;
                    if (passLen % 2 == 1) {
                        if (substate * 2 == passLen + 5) {
                            xmitState2(substate, 1);
                            state = 3;
                            substate = 0;
                        }
                    } else {
                        if ((substate - 1) * 2 == passLen + 4) {
                            state = 3;
                            substate = 0;
                        }
                    }
                    break;
                case 3:
                    xmitState3(substate, 2);
                    substate = substate + 1;
                    if (cipherDataLen % 2 == 1) {
                        if (substate * 2 == cipherDataLen + 5) {
                            xmitState3(substate, 1);
                            state = 0;
                            substate = 0;
                        }
                    } else {
                        if ((substate - 1) * 2 == cipherDataLen + 4) {
                            state = 0;
                            substate = 0;
                        }
                    }
                    break;
                default:
                    Log.e("MRVL", "I shouldn't be here");
                    break;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            WifiManager wm = (WifiManager)QtNative.activity().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.MulticastLock mcast = wm.createMulticastLock("mcastlock");
            mcast.acquire();
            int i = 0;
            while(true){
                // i increases once per cycle, when the machine is back at state 0, substate 0. The
                // log fires on every step while i is a multiple of 5, including i == 0.
                i = (state == 0 && substate == 0) ? i +1 : i;
                if (i % 5 == 0)
                    Log.d("MRVL", "Message sent " + i / 2 + " times");
                // i reaches 600 at the start of round 600, before that round sends anything, so
                // 599 full cycles go out.
                if (i >= 600) {
                    Log.d("MRVL", "i >= 600");
                    break;
                }
                if (isCancelled())
                    break;
                stateMachine();
            }
            mcast.release();
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
