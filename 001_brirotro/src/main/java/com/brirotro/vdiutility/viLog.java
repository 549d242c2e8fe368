/*
 * Static logger that sends each message to Android's logcat and, after init has prepared a file,
 * also appends it with a timestamp to that file. Each level method formats its message with the
 * given parameters and falls back to the unformatted text when formatting fails. logFile and
 * fileLoggingEnabled are static and shared by all callers.
 */
package com.brirotro.vdiutility;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class viLog
{
  private static File  logFile            = null;
  private static boolean fileLoggingEnabled = false;

  /**
   * File logging turns on when the file already exists or is created here. If creation throws, it
   * stays off and messages still go to logcat. Until init runs, nothing is written to the file.
   */
  public static void init (){
    logFile            = new File("/sdcard/Samplelog.txt");
    // Create the file
    if (!logFile.exists())
    {
      try
      {
        logFile.createNewFile();
        fileLoggingEnabled = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        fileLoggingEnabled = false;
      }
    }
    else
      fileLoggingEnabled = true;
  }
  private static void appendToFile(String logMessage)
  {
    // Each line begins with the local time as year/month/day hour:minute:second, followed by " ,
    // ". The file is opened and closed again for every message, so no handle stays open between
    // calls.
    String date    = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    logMessage = date + " , " + logMessage;
      FileOutputStream fos      = null;
      try
      {
        fos = new FileOutputStream(logFile, true); // append mode
        fos.write(logMessage.getBytes());
        fos.write(System.getProperty("line.separator").getBytes());
        fos.close();
        // Cleared after a clean close so the finally block does not close the stream a second
        // time.
        fos = null;
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        // After a failed write the stream is still open; it is closed here.
        if (fos != null)
          try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
      }
  }

  public static void v(String category, String message, Object... params)
  {
    // A null message stays "No Message.", because String.format throws on a null format and the
    // empty catch keeps the fallback. A message with a bad format specifier is logged as written.
    String logMessage = (message == null ? "No Message." : message);
    try { logMessage = "" + String.format(message, params); }
    catch (Exception e) { }
    Log.v(category, logMessage);

    if(fileLoggingEnabled)
      appendToFile(logMessage);
  }
  
  public static void i(String category,String message, Object... params)
  {
    String logMessage = (message == null ? "No Message." : message);
    try { logMessage = "" + String.format(message, params); }
    catch (Exception e) { }
    Log.i(category, logMessage);

    if(fileLoggingEnabled)
      appendToFile(logMessage);
  }

  public static void e(String category,String message, Object... params)
  {
    String logMessage = (message == null ? "No Message." : message);
    try { logMessage = "" + String.format(message, params); }
    catch (Exception e) { }
    Log.e(category, logMessage);

    if(fileLoggingEnabled)
      appendToFile(logMessage);
  }
  public static void d(String category,String message, Object... params)
  {
    String logMessage = (message == null ? "No Message." : message);
    try { logMessage = "" + String.format(message, params); }
    catch (Exception e) { }
    Log.i(category, logMessage);

    if(fileLoggingEnabled)
      appendToFile(logMessage);
  }
  public static void w(String category,String message, Object... params)
  {
    String logMessage = (message == null ? "No Message." : message);
    try { logMessage = "" + String.format(message, params); }
    catch (Exception e) { }
    Log.w(category, logMessage);

    if(fileLoggingEnabled)
      appendToFile(logMessage);
  }
}
