/*
 * Turns a charger's hex status string into a ChargerInfo holding a serial number, firmware
 * version, battery status and a fixed offset. Fields are read from fixed character positions and
 * stored inverted, so each one is flipped by XOR or bitwise NOT before use; decodeSerial then
 * splits the 32 serial bits into a letter, a week and a device number.
 */
package com.brirotro.vdireaderimpl;

import com.brirotro.model.ChargerInfo;
import com.brirotro.vdireader.VDIType;

/**
 * Parses out the content from the Charger info hex string.  Returned in the form of a ChargerInfo Object
 * providing the necessary abstractions
 *
 */
public class ChargerInfoParser {

    /**
     * Expects at least 62 hex characters; a shorter string makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static ChargerInfo parseChargerInfo(String infoStr){
        String serialNumberString = null;
        String fwVersionString = null;

        serialNumberString = decodeSerial(infoStr.substring(48,56), true);

        // Each firmware digit is one inverted hex nibble, so "FE" at characters 46-47 gives 0 and
        // 1 and the version reads "V0.1".
        int i = Integer.parseInt(infoStr.substring(46,47),16);
        i = i^15;
        int j = Integer.parseInt(infoStr.substring(47,48),16);
        j = j^15;
        fwVersionString = "V" + i + "." + j;
        // The byte at characters 60-61 is inverted; only "FF" gives 0 and NORMAL, and any other
        // value gives LOW.
        int battStatus = (Integer.parseInt(infoStr.substring(60,62),16))^255;
        VDIType.CHARGER_BATTERY_STATUS batteryStatus = (battStatus==0) ? VDIType.CHARGER_BATTERY_STATUS.NORMAL : VDIType.CHARGER_BATTERY_STATUS.LOW;
        float offset = 0.28f;
        return new ChargerInfo(serialNumberString, fwVersionString, batteryStatus, offset);
    }

    // serial / manufacturing number reconstruction
    public static String decodeSerial(String hexStr, boolean complemented){
        long l = Long.parseLong(hexStr, 16);
        String serialBits;
        // Applying ~ to a value below 2^32 sets the top 32 bits, so toBinaryString returns exactly
        // 64 digits and the cut keeps the low 32; for example, "FFFFFFFE" becomes 31 zeros
        // followed by a 1.
        if (complemented) { // value is complemented, keep the low 32 bits
            l = ~l;
            serialBits = Long.toBinaryString(l).substring(32);
        } else {
            String s = Long.toBinaryString(l);
            // pad left with zeroes
            serialBits = padLeft(s,32);
        }
        // Bit 0 is skipped, and bits 1-5 give a code from 0 to 31 that is shifted by 66 into a
        // character, so code 0 yields 'B'.
        String projectString = serialBits.substring(1,6);
        int projectCode = Integer.valueOf(projectString,2);
        char projectCodeLetter = (char) (projectCode + 66);
        String manufacturingWeekString = serialBits.substring(6,12);
        int manufacturingWeek = Integer.valueOf(manufacturingWeekString,2);
        String mwstr = String.valueOf(manufacturingWeek);
        if (mwstr.length()<2){
            mwstr = "0" + mwstr;
        }
        // The low 20 bits, at most 1048575, are zero-padded to eight digits, so 42 becomes
        // "00000042".
        String deviceNumberString = serialBits.substring(12,32);
        int deviceNumber = Integer.valueOf(deviceNumberString,2);
        String dnstr = formatPadded(deviceNumber, 8);
        return projectCodeLetter + mwstr +"."+ dnstr;
    }

    public static String formatPadded(int i, int len){
        return String.format("%0" + len + "d" , i);
    }

    public static String padLeft(String s, int len){
        if (s.length() >= len) {
            return s;
        } else {
            int i = len - s.length();
            for (int index = 0; index < i; index++){
                s = "0" + s;
            }
            return s;
        }
    }

}
