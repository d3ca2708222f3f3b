package com.milerel.logbook.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.milerel.logbook.AppConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/** File logging implementation. */
public final class FileLogger {

    //region private parameters

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm.ss.SSS ", Locale.US);

    //endregion

    //region internal write log methods

    /** Writes a debug string */
    static void writeDebug(String message) {
        // Not gated here. Logger decides whether file logging is on before calling this.
        append("logbook_debug.txt", message);
    }

    /** Writes a raised exception */
    public static void writeError(Throwable error) {
        // Writes only in debug mode, and a null error is ignored.
        if (AppConfig.isDebugEnabled() && error!=null) {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            error.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            append("logbook_error.txt", stacktrace);
        }
    }

    //endregion

    //region public api methods

    /** Checks if a recent log file exists */
    public static boolean hasDebugLog() {
        File debugFile = new File(getLogPath("logbook_debug.txt"));
        return debugFile.exists();
    }

    /** Gets the size of the debug log file in kB */
    public static String getDebugLogSizeKb() {
        // fileSize returns -1 for a missing file, and -1 / 1024 is 0 in integer division, so the
        // result is "0".
        return String.valueOf(fileSize(getLogPath("logbook_debug.txt")) / 1024);
    }

    /** Gets the current log files */
    public static ArrayList<Uri> getLogUris(Context context) {
        ArrayList<Uri> logsList = new ArrayList<>();
        Uri logUri;
        File fileLocation;

        // debug log (always added)
        fileLocation = new File(getLogPath("logbook_debug.txt"));
        // The debug log is always listed, even if the file does not exist. The authority must
        // match the provider declared for the app.
        logUri = FileProvider.getUriForFile(context, "com.milerel.logbook.provider", fileLocation);
        logsList.add(logUri);

        // previous debug log
        fileLocation = new File(getLogPath("logbook_debug_old.txt"));
        if (fileLocation.exists()) {
            logUri = FileProvider.getUriForFile(context, "com.milerel.logbook.provider", fileLocation);
            logsList.add(logUri);
        }

        // current error log
        fileLocation = new File(getLogPath("logbook_error.txt"));
        if (fileLocation.exists()) {
            logUri = FileProvider.getUriForFile(context, "com.milerel.logbook.provider", fileLocation);
            logsList.add(logUri);
        }

        // previous error log
        fileLocation = new File(getLogPath("logbook_error_old.txt"));
        if (fileLocation.exists()) {
            logUri = FileProvider.getUriForFile(context, "com.milerel.logbook.provider", fileLocation);
            logsList.add(logUri);
        }

        return logsList;
    }

    /** Clears all logs */
    public static void clearLogs() {
        // Delete results are ignored, and missing files are skipped without error.
        new File(getLogPath("logbook_debug.txt")).delete();
        new File(getLogPath("logbook_debug_old.txt")).delete();
        new File(getLogPath("logbook_error.txt")).delete();
        new File(getLogPath("logbook_error_old.txt")).delete();
    }

    //endregion

    //region private methods

    /** Gets the full path of a log file */
    private static String getLogPath(String fileName) {
        // Must produce the same paths that append builds from the folder name.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/milerel/log/" + fileName;
    }

    /** Appends a string line to the given file */
    private static void append(String fileName, String line) {

        // directory setup
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/milerel/log");
        if(!folder.exists()) {
            // The mkdirs result is not checked. If the folder is still missing, the write below
            // fails with an IOException that is logged.
            folder.mkdirs();
        }
        String folderName = folder.toString();

        // rotate log file if its greater than allowed
        if (!rotateIfTooBig(folderName + "/", fileName)) {
            Log.w("MileRel-FileLogging", "write() failed to rename too big file");
            return;
        }

        // writing business logic
        BufferedWriter writer = null;
        try {
            // true opens in append mode and creates the file if it is missing.
            writer = new BufferedWriter(new FileWriter(folderName + "/" + fileName, true));
            writer.write(currentTimestamp());
            writer.write(line);
            writer.newLine();
        }
        catch (IOException ex){
            Log.w("MileRel-FileLogging", "write() IOException: " + ex.getMessage());
        }
        finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (IOException ex){
                Log.w("MileRel-FileLogging", "write() IOException while closing: " + ex.getMessage());
            }
        }
    }

    /** Gets a timestamp used to prepend every log entry */
    private static String currentTimestamp() {
        // The static formatter is shared by all threads, so each use locks on it.
        synchronized (timestampFormat) {
            return timestampFormat.format(System.currentTimeMillis());
        }
    }

    /** Rotates the debug or error log if it becomes bigger than 1000 kB */
    private static boolean rotateIfTooBig(String folderName, String fileName) {
        // Rotates when lengthKb is 1001 or more, that is at 1_025_024 bytes. A missing file gives
        // 0 and never rotates.
        long lengthKb = fileSize(folderName + fileName) / 1024;
        if (lengthKb > 1000) {
            // Only the debug and error logs rotate. Any other file name grows without limit.
            if (fileName.equals("logbook_debug.txt")) {
                // rename the current debug log
                return replaceFile(folderName + "logbook_debug.txt", folderName + "logbook_debug_old.txt");
            } else if (fileName.equals("logbook_error.txt")) {
                // rename the current error log
                return replaceFile(folderName + "logbook_error.txt", folderName + "logbook_error_old.txt");
            }
        }
        return true;
    }

    /** Renames the source file to the destination, replacing an existing destination */
    private static boolean replaceFile(String fileNameSrc, String fileNameDestination) {
        File futureFile = new File(fileNameDestination);

        // The old copy is deleted first so the rename does not depend on overwrite behaviour. Only
        // one previous file is kept per log.
        if (futureFile.exists()) {
            if (!futureFile.delete()) {
                return false;
            }
        }

        File newFile = new File(fileNameSrc);
        return newFile.renameTo(futureFile);
    }

    /** Computes the file size or -1 if not yet existing */
    private static long fileSize(String filePath) {
        File file = new File(filePath);
        if(!file.exists()) {
            return -1;
        }
        return file.length();
    }

    //endregion
}
