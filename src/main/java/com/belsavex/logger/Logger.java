package com.belsavex.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "HealthDiary";

    public static void str(String message) {
        Log.i(TAG, message);
    }

    public static void err(String message) {
        Log.e(TAG, message);
    }

    public static void err(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    /**
     * "0A 1B 2C"; null gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        return toHex(bytes, " ");
    }

    /**
     * "0A1B2C": NFC addresses are "NFC:" + this.
     */
    public static String bytesToHexNoSpaces(byte[] bytes) {
        return toHex(bytes, "");
    }

    private static String toHex(byte[] bytes, String separator) {
        StringBuilder builder = new StringBuilder();
        if (bytes == null)
            return "";
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0)
                builder.append(separator);
            builder.append(String.format("%02X", bytes[i]));
        }
        return builder.toString();
    }
}
