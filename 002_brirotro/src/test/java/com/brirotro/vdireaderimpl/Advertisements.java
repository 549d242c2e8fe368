/*
 * Builds 62-hex-digit records (31 bytes) from zero padding and fixed markers, with numeric fields
 * written inverted. Normal and charger records carry plain inverted fields. Secure records carry
 * the serial and salt in clear and a payload sealed by seal with AES-CCM. The hex and bytes
 * helpers convert between the string layouts and the byte arrays that the scan callback delivers.
 */
package com.brirotro.vdireaderimpl;

import java.security.MessageDigest;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Builds the advertisement records of a V200 patch and its charger, in the layouts that the reader
 * decodes (offsets in hex characters), and seals encrypted records as a patch does: AES-CCM under a
 * key made from the patch key and the record's salt. The patch itself is a device and is not
 * rebuilt.
 */
public final class Advertisements {
    /**
     * 62 zeros; substrings of it pad each layout to exactly 62 characters.
     */
    private static final String ZEROS = "0".repeat(62);

    /** The 32-bit serial value that decodeSerial prints as letter, week and number. */
    public static long serial(int letter, int week, int number) {
        // Fields are joined with OR, so a week above 63 or a number above 0xFFFFF runs into the
        // next field. Example: serial(1, 9, 42) = 67,108,864 + 9,437,184 + 42 = 76,546,090, which
        // is 0x0490002a.
        return ((long) letter << 26) | ((long) week << 20) | number;
    }

    /** 0401008f: serial 48-56, status 56-58, temperature 58-62, all inverted. */
    public static byte[] normal(long serial, int status, float celsius) {
        return bytes(ZEROS.substring(0, 10) + "0401008f" + ZEROS.substring(18, 48)
                + inverted(serial, 8) + inverted(status, 2) + inverted(Math.round(celsius * 16), 4));
    }

    /** 0002158f: serial from 20-22, 26-30 and 32-34; temperature 50-54 and status 54-56 inverted. */
    public static byte[] encrypted(long serial, int status, float celsius) {
        String s = String.format("%08x", serial);
        // For 0x0490002a, the pieces "04", "9000" and "2a" land at 20, 26 and 32, with zeros in
        // between.
        return bytes(ZEROS.substring(0, 12) + "0002158f" + s.substring(0, 2) + "0000" + s.substring(2, 6)
                + "00" + s.substring(6, 8) + ZEROS.substring(34, 50)
                + inverted(Math.round(celsius * 16), 4) + inverted(status, 2) + "000000");
    }

    /** 0301008f: firmware 46-48, serial 48-56, offset 56-60 (sign-magnitude), battery 60-62, inverted. */
    public static byte[] charger(long serial, int firmware, int offsetSteps, int battery) {
        // Example: -3 steps gives 0x8003, written inverted as "7ffc"; 16 steps gives 0x0010,
        // written as "ffef".
        int offset = offsetSteps < 0 ? 0x8000 | -offsetSteps : offsetSteps;
        return bytes(ZEROS.substring(0, 10) + "0301008f" + ZEROS.substring(18, 46)
                + inverted(firmware, 2) + inverted(serial, 8) + inverted(offset, 4) + inverted(battery, 2));
    }

    /**
     * "0918" (temperature) or "0a18" (remote measure): serial 18-26, salt 26-34, then the sealed
     * payload (temperature in 1/16 degree, status, reserved) and its 4-byte MAC.
     */
    public static byte[] secure(String type, long serial, String salt, String key, float celsius, int status) {
        String serialHex = String.format("%08x", serial);
        // Example: 35.5 degrees gives 568 = 0x0238, so the status-0 payload is "023800" followed
        // by 14 zeros, which is 20 hex digits or 10 bytes.
        String payload = String.format("%04x%02x", Math.round(celsius * 16), status) + "00000000000000";
        // The type must be 4 characters and the salt 8 hex digits for the serial and salt to land
        // at offsets 18 and 26.
        return bytes("0201040303" + type + "1716" + serialHex + salt
                + seal(key, salt, serialHex + salt, serialHex, payload, 4));
    }

    /** Encrypts as VdiSecurity decrypts: the key is SHA-256 of 8 key bytes and the salt. */
    public static String seal(String key, String salt, String nonce, String associatedData, String plain, int macLength) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // A key shorter than 8 characters throws here, and the exception is rethrown as
            // IllegalStateException.
            sha256.update(key.substring(0, 8).getBytes());
            sha256.update(bytes(salt));
            byte[] hash = sha256.digest();
            // With a 4-byte MAC the AES key is the first 16 hash bytes. Otherwise the first 8
            // bytes are written as 16 uppercase hex characters whose ASCII bytes form the key,
            // which is also 16 bytes.
            byte[] sessionKey = new byte[macLength == 4 ? 16 : 8];
            System.arraycopy(hash, 0, sessionKey, 0, sessionKey.length);
            byte[] keyBytes = macLength == 4 ? sessionKey : hex(sessionKey).toUpperCase().getBytes();
            CCMBlockCipher cipher = new CCMBlockCipher(new AESEngine());
            // The tag size is given in bits, 4 × 8 = 32, and the serial plus salt makes an 8-byte
            // nonce.
            cipher.init(true, new AEADParameters(new KeyParameter(keyBytes), macLength * 8, bytes(nonce), bytes(associatedData)));
            byte[] data = bytes(plain);
            // The output is the data plus the MAC: 10 + 4 = 14 bytes, or 28 hex digits.
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            cipher.doFinal(out, length);
            return hex(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same record with one bit of its MAC flipped. */
    public static byte[] damaged(byte[] record) {
        // The last byte of a secure record lies in its MAC, so decryption of the copy fails the
        // tag check.
        byte[] copy = record.clone();
        copy[copy.length - 1] ^= 1;
        return copy;
    }

    private static String inverted(long value, int digits) {
        // The mask keeps digits × 4 bits, so a value wider than the field is cut off; inverted(0,
        // 2) gives "ff".
        long mask = (1L << (digits * 4)) - 1;
        return String.format("%0" + digits + "x", ~value & mask);
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument, Formatter adds 256 to negative values, so every byte prints as
            // two digits.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each pair of digits gives 0 to 255, cast to byte; an odd last character is ignored.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
