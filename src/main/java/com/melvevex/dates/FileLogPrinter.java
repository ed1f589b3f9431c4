/*
 * Copies each log line to a file on external storage and also sends it to the Android system log.
 * openLogFile must succeed before any file output happens; until then, or after a failed open,
 * println only forwards to Log. The writer, flush counter and time format are static, so every
 * instance writes to the same file.
 */
package com.melvevex.dates;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import roboguice.util.Ln;

public class FileLogPrinter extends Ln.Print {
    private static volatile PrintWriter logWriter;
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static int flushCounter = 0;
    private static int logLevel = Ln.getConfig().getLoggingLevel();
    private static volatile Object writeLock = new Object();

    public static String getLogDirectory(Context context) {
        // Relative path; openLogFile puts the external storage root in front of it, and the log
        // file sits directly inside this directory.
        return "/Android/data/" + context.getPackageName() + "/files/";
    }

    public static void openLogFile(Context context) {
        synchronized (writeLock) {
            // While logWriter is still null, each call tries again, so an open that failed is
            // retried on the next call.
            if (logWriter == null) {
                String externalStorage = Environment.getExternalStorageDirectory().getPath();
                String logDirectory = getLogDirectory(context);
                File logDirectoryFile = new File(externalStorage + logDirectory);
                if (!logDirectoryFile.exists())
                    logDirectoryFile.mkdirs();
                File logFile = new File(externalStorage + logDirectory + "lassie.log");
                // Once the file passes 5000000 bytes it is deleted, so appending starts from an
                // empty file; lassie-prev.log is deleted as well.
                if (logFile.exists() && logFile.length() > 5000000L) {
                    File prevLassieLog = new File(externalStorage + logDirectory + "lassie-prev.log");
                    if (prevLassieLog.exists())
                        prevLassieLog.delete();
                    logFile.delete();
                }
                try {
                    // Opened in append mode, so lines from earlier runs stay until the size limit
                    // is reached.
                    logWriter = new PrintWriter(new FileWriter(logFile, true));
                    String line = String.format("DEBUG,%s/CustomLogPrint.java, %s ++++++++++++++++ Starting logging ++++++++++++++++++", context.getPackageName().toUpperCase(), timeFormat.format(System.currentTimeMillis()));
                    logWriter.println(line);
                } catch (FileNotFoundException ex) {
                    Ln.e(ex, "Failed to create logging file: " + logFile.getAbsolutePath());
                } catch (IOException ex) {
                    Ln.e(ex, "Failed to create logging file: " + logFile.getAbsolutePath());
                }
                logLevel = Ln.getConfig().getLoggingLevel();
            }
        }
    }

    @Override
    public int println(int priority, String msg) {
        if(logWriter != null) {
            // Locks on the writer itself rather than writeLock, and checks for null again inside
            // the lock.
            synchronized (logWriter) {
                if(logWriter != null) {
                    logWriter.print(timeFormat.format(System.currentTimeMillis()));
                    logWriter.print(Ln.logLevelToString(priority));
                    logWriter.print(',');
                    logWriter.print(getScope(5));
                    logWriter.print(',');
                    logWriter.print(processMessage(msg));
                    logWriter.println();
                    // The counter runs 1, 2, … and flushes when it reaches 11, so up to ten lines
                    // can sit in the buffer unwritten.
                    if (++flushCounter > 10) {
                        logWriter.flush();
                        flushCounter = 0;
                    }
                }
            }
        }
        // The message reaches the system log whether or not the file is open, and the caller gets
        // Log.println's return value.
        return Log.println(priority, getScope(5), processMessage(msg));
    }
}
