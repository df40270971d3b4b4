/*
 * Small helpers for debug builds: a build-type check, an MD5 hex digest, a timestamp format and
 * writing text to a per-device folder under the temp directory.
 */
package com.calnefen.drawinglib.utils;

import android.os.Build;
import android.util.Log;

import com.calnefen.drawinglib.data.BigDataPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugUtils {

    /**
     * Android build types include eng, userdebug and user; only eng passes this check.
     */
    public static boolean isEngineeringMode() {
        return "eng".equals(Build.TYPE);
    }

    /**
     * @return the hex MD5 digest of the UTF-8 bytes of source, or null if MD5 is not available
     */
    public static String md5(String source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHexString(digest.digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            Log.e("DebugUtils", "md5: ", e);
            return null;
        }
    }

    /**
     * Hex conversion is delegated to BigDataPacket.toHexString, so debug dumps and packet hex
     * share one format.
     */
    public static String toHexString(byte[] bytes) {
        return BigDataPacket.toHexString(bytes);
    }

    /**
     * SimpleDateFormat uses the device's default time zone. Locale.US keeps the digits ASCII, so
     * the result can be used in file names.
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
    }

    /**
     * Writes data to drawinglib/devName/fileName under java.io.tmpdir, which Android points at
     * the app's cache directory.
     */
    public static void saveData(String data, String devName, String fileName) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "drawinglib" + File.separator + devName);
        // mkdirs returns false when the folder already exists, so isDirectory is checked first to
        // avoid treating an existing folder as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e("DebugUtils", "saveData: can not create " + dir);
            return;
        }
        // Overwrites any file with the same name. try-with-resources closes the stream even when
        // the write throws.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("DebugUtils", "saveData: ", e);
        }
    }
}
