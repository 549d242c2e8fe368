/*
 * Recovers the cleartext of an AES packet sealed in CCM mode and returns it as lowercase hex.
 * decryptPayload first calls deriveKey, which hashes a secret prefix and the salt with SHA-256 and
 * truncates the digest. It then decodes the hex nonce, associated data and ciphertext with
 * hexToBytes, runs Spongy Castle's CCMBlockCipher, and hex-encodes the result with bytesToHex. Any
 * cipher exception, including a failed tag check, is passed to viLog and returns "-1".
 */
package com.brirotro.vdireaderimpl;

import com.brirotro.vdiutility.viLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

/*
 * Decrypts VDI packets that were encrypted with AES in CCM mode.
 * It requires the following:
 *
 *   Security secret and salt (used to derive the key)
 *   Nonce
 *   Associated Data
 *   MAC length (4 or 8 bytes)
 * This does the following:
 *  - derive a key from the security secret + salt
 *  - decrypt the packet (uses nonce, associated data, MAC length)
 *  - return the decrypted data as a hex string
 *
 *  Returns "-1" for invalid buffer lengths and MAC.
 *
 */
public class VdiSecurity {

    //****************************************************************
    // Decrypt packet with AES using CCM mode
    //****************************************************************
    public static String decryptPayload(String securitySecret, String securitySalt, String nonce, String associatedData, String dataString, int macLength) {
        /* Derive the key from the security secret and salt */
        byte[] sessionKey = VdiSecurity.deriveKey(securitySecret, securitySalt,macLength);
        // hex encoded uppercase (except for 4-byte mac)
        byte[] keyBytes = sessionKey;
        // For any macLength other than 4, the 8 derived bytes become 16 uppercase hex characters
        // whose encoded bytes form a 16-byte AES key; with a 4-byte MAC, the 16 raw digest bytes
        // are the key.
        if (macLength != 4) {
            keyBytes = VdiSecurity.bytesToHex(sessionKey).toUpperCase().getBytes();
        }

        byte[] nonceBytes = VdiSecurity.hexToBytes(nonce);
        byte[] aadBytes   = VdiSecurity.hexToBytes(associatedData);
        byte[] dataBytes  = VdiSecurity.hexToBytes(dataString);

        // Only 8 selects a 64-bit tag; every other macLength, not just 4, gives a 32-bit tag.
        int macBitLength = 32;
        if (macLength == 8) {
            macBitLength = 64;
        }

        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(keyBytes), macBitLength, nonceBytes, aadBytes);
        CCMBlockCipher ccmBlockCipher = new CCMBlockCipher(new AESEngine());
        ccmBlockCipher.init(false, aeadParameters);
        // When decrypting, the output size is the ciphertext length minus the tag length, so 20
        // input bytes with an 8-byte tag leave 12.
        byte[] outputArray = new byte[ccmBlockCipher.getOutputSize(dataBytes.length)];

        // Perform decryption of buffer
        try {
            // CCM only buffers the input here; the decryption and tag check happen in doFinal,
            // which writes into outputArray from offset 0.
            ccmBlockCipher.processBytes(dataBytes, 0, dataBytes.length, outputArray, 0);
        } catch (DataLengthException e) {
            viLog.d("@@@VDISecurity",e.getMessage());
            return "-1";
        } catch (IllegalStateException e) {
            viLog.d("@@@VDISecurity",e.getMessage());
            return "-1";
        }
        try {
            // A tag mismatch raises InvalidCipherTextException, so a tampered packet or a wrong
            // key yields "-1" instead of data.
            ccmBlockCipher.doFinal(outputArray, 0);
        } catch (IllegalStateException e) {
            viLog.d("@@@VDISecurity",e.getMessage());
            return "-1";
        } catch (InvalidCipherTextException e) {
            viLog.d("@@@VDISecurity",e.getMessage());
            return "-1";
        }

        // The length check is needed because bytesToHex returns null for an empty array; an empty
        // payload therefore yields an empty string.
        String cleartextString = outputArray.length == 0 ? "" : new String(VdiSecurity.bytesToHex(outputArray));

        return cleartextString;
    }

    /**
     * Reads two characters per byte, high nibble first, so "1F" becomes 0x1F; the string must hold
     * an even number of hex digits.
     */
    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    /* Convert byte array to hex string */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder("");
        // Null or empty input returns null rather than an empty string; otherwise each byte
        // becomes two lowercase digits, so 0x0A gives "0a".
        if (null == bytes || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            String hexstring= Integer.toHexString(bytes[i] & 0xFF);
            if(hexstring.length() < 2){
                result.append(0);
            }
            result.append(hexstring);
        }
        return result.toString();
    }

    /**
     * Requires a secret that encodes to at least 8 bytes in the default charset and a salt of at
     * least 8 hex digits. Only those leading 12 bytes are hashed, so anything past them does not
     * change the key.
     */
    private static byte[] deriveKey(String securitySecret, String securitySalt, int macLength) {
        MessageDigest mSHA256 = null;

        byte[] secretB    = securitySecret.getBytes();
        byte[] securitySaltB     = hexToBytes(securitySalt);
        byte[] catBytes   = new byte[12];

        // first 8 bytes of the secret
        int n = 8;
        for (int i=0; i < n; i++) {
            catBytes[i] = secretB[i];
        }
        // 4 bytes of salt
        int j = 0;
        for (int i=n; i < (n +4);i++){
            catBytes[i] = securitySaltB[j];
            j++;
        }

        //SHA-256 key value calculation
        try {
            mSHA256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        mSHA256.update(catBytes);
        byte[] hashValue = mSHA256.digest();
        byte[] sessionKey;
        // 16 key bytes for a 4-byte MAC, otherwise 8
        if (macLength == 4) {
            sessionKey = new byte[16];
            for (int i = 0; i < 16; i++) {
                sessionKey[i] = hashValue[i];
            }
        } else {
            sessionKey = new byte[8];
            for (int i = 0; i < 8; i++) {
                sessionKey[i] = hashValue[i];
            }
        }
        return sessionKey;
    }
} // end class
