/*
 * Checks VdiSecurity.decryptPayload against payloads that Advertisements.seal sealed with the same
 * key, salt, nonce and associated data. The nonce is the associated data followed by the salt.
 */
package com.brirotro.vdireaderimpl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** AES-CCM decryption of patch payloads, with the key made from the patch key and the salt. */
public class VdiSecurityTest {
    private static final String KEY = "K3y0f8ch";
    private static final String SALT = "a1b2c3d4";
    private static final String NONCE = "0140007b" + SALT;
    private static final String AAD = "0140007b";
    private static final String PLAIN = "024d21000000000000ff";

    @Test
    public void theRightKeyGivesThePlaintextForFourAndEightByteMacs() {
        for (int macLength : new int[] {4, 8}) {
            // Each payload is sealed and opened with the same MAC length.
            String sealed = Advertisements.seal(KEY, SALT, NONCE, AAD, PLAIN, macLength);
            assertEquals(PLAIN, VdiSecurity.decryptPayload(KEY, SALT, NONCE, AAD, sealed, macLength));
        }
    }

    @Test
    public void aDamagedMacOrAWrongKeyGivesMinusOne() {
        String sealed = Advertisements.seal(KEY, SALT, NONCE, AAD, PLAIN, 4);
        // Changing the last hex digit to 0 or 1, whichever differs, breaks the tag. Failure shows
        // up as the string -1, not as an exception.
        String damaged = sealed.substring(0, sealed.length() - 1) + (sealed.endsWith("0") ? "1" : "0");
        assertEquals("-1", VdiSecurity.decryptPayload(KEY, SALT, NONCE, AAD, damaged, 4));
        assertEquals("-1", VdiSecurity.decryptPayload("W0ngK3y!", SALT, NONCE, AAD, sealed, 4));
    }
}
