package com.LANROBEX.PlayStore.ModernForms.ble.util;

/**
 * Hex helpers for BLE scan records.
 */
public class Arrays {

    /**
     * Two upper-case hex digits per byte, joined by separator: {0x02, 0xFF} with ":" gives "02:FF".
     */
    public static String bytesToHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) {
            return sb.toString();
        }
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Four binary digits per hex digit: "E4" gives "11100100".
     */
    public static String hexString2binaryString(String hexString) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hexString.length(); i++) {
            String bits = Integer.toBinaryString(Character.digit(hexString.charAt(i), 16));
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }
}
