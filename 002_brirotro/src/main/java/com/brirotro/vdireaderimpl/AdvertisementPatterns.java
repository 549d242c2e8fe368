/*
 * Advertisements writes the NORMAL and CHARGER markers at hex offset 10 and the ENCRYPTED marker
 * at offset 12.
 */
package com.brirotro.vdireaderimpl;

/**
 * Markers that tell the kinds of advertisement record apart, as lowercase hex.
 */
public class AdvertisementPatterns {
    public static final String NORMAL_PATTERN = "0401008f";
    public static final String ENCRYPTED_PATTERN = "0002158f";
    public static final String CHARGER_PATTERN = "0301008f";
}
