/*
 * Static helpers that store objects as UTF-8 JSON bytes in an IDataUtil store and read them back,
 * and that compute an HMAC-SHA256, MD5 and SHA-256. loadKey parses what saveKey wrote, so both
 * must use the same class shape for a key. All of these methods log errors instead of throwing, so
 * a missing store, a missing key or unreadable data ends in nothing saved, or in null or an empty
 * string returned.
 */
package portal.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import portal.util.data.IDataUtil;
import portal.util.log.Debug;

public class Utils {
    /**
     * A null dataUtil makes this a silent no-op, and timeExpire is passed to the store unchanged.
     */
    public static void saveKey(String key, Object value, int timeExpire, IDataUtil dataUtil) {
        if (dataUtil == null) return;
        try {
            byte[] bytes = Json.toJson(value).getBytes(StandardCharsets.UTF_8);
            dataUtil.set(key, bytes, timeExpire);
        } catch (Exception e) {
            Debug.exception(e, "saveKey", key);
        }
    }

    public static <T> T  loadKey(String key, Class<T> classOfT, IDataUtil dataUtil) {
        if (dataUtil == null) return null;
        try {
            Object obj = dataUtil.get(key);
            if (obj == null) return null;
            // The stored value is cast to byte[], so a value under this key that is not a byte
            // array throws here; the error is logged and null is returned.
            String json = new String((byte[]) obj, StandardCharsets.UTF_8);
            return Json.fromJson(json, classOfT);
        } catch (Exception e) {
            Debug.exception(e, "loadKey", key);
        }
        return null;
    }

    public static String calculateMac(String appName, String masterKey, String data) {
        return calculateMac(appName, masterKey.getBytes(StandardCharsets.UTF_8), data);
    }

    /**
     * The MAC is keyed with masterKey and covers appName followed directly by data with no
     * separator. For example, appName "app" and data "x=1" sign the bytes of "appx=1". The result
     * is Base64, or "" if the HMAC setup fails.
     */
    public static String calculateMac(String appName, byte[] masterKey, String data) {
        String databaseSignature = appName + data;
        String macResult = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(masterKey, "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] macData = sha256_HMAC.doFinal(databaseSignature.getBytes(StandardCharsets.UTF_8));
            macResult = Base64.getEncoder().encodeToString(macData);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            Debug.exception(e);
        }

        return macResult;
    }

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(digest.digest());
        } catch (Exception e) {
            Debug.exception(e);
        }
        return null;
    }

    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(digest.digest());
        } catch(Exception e) {
            Debug.exception(e);
        }
        return null;
    }

    private final static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two lowercase hex characters, high nibble first. Masking with 0xFF turns a
     * negative byte such as -1 into 255, which gives "ff" instead of a negative index.
     */
    private static String bytesToHex(byte[] bytes) {
        int len = bytes.length;
        char[] cs = new char[len << 1];
        for (int i = 0, j = 0; i < len; ) {
            int v = bytes[i++] & 0xFF;
            cs[j++] = hexArray[v >>> 4];
            cs[j++] = hexArray[v & 0xF];
        }
        return String.valueOf(cs);
    }
}
