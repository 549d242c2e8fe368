/*
 * Creates a log directory and file on external storage in init and records whether the file is
 * available. The level methods v, i, e, d and w take a tag, a message and format arguments but
 * have empty bodies, so calls such as VdiSecurity's failure logging produce no output.
 */
package com.brirotro.vdiutility;

import java.io.File;
import java.io.IOException;

/**
 *  Logging helper; the log methods do nothing.
 */
public class viLog {

    private static File logFile = null;
    private static boolean initialized = false;

    /**
     * Sets initialized to true when log.txt already exists or was just created, and to false if
     * creating it throws.
     */
    public static void init() {

        File file = new File("/sdcard/brirotro/v200");
        if (!file.exists()) {
            file.mkdirs();
        }

        logFile = new File("/sdcard/brirotro/v200/log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                initialized = true;
            } catch (IOException e) {
                e.printStackTrace();
                initialized = false;
            }
        } else {
            initialized = true;
        }
    }

    public static void v(String tag, String msg, Object... args) {
    }

    public static void i(String tag, String msg, Object... args) {
    }

    public static void e(String tag, String msg, Object... args) {
    }

    public static void d(String tag, String msg, Object... args) {
    }

    public static void w(String tag, String msg, Object... args) {
    }

}
