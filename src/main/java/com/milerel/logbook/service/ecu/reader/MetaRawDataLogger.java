/*
 * Appends one timestamped line per request, holding either the response or an error text, to a
 * text file in a data folder on external storage. A lazily created single instance fixes the file
 * path and creates the folder if it is absent. Each write opens the file in append mode, writes
 * one line and closes it, so lines from earlier runs are kept. IO failures are logged as warnings
 * and never thrown to the caller.
 */
package com.milerel.logbook.service.ecu.reader;

import android.os.Environment;

import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MetaRawDataLogger {
    private static MetaRawDataLogger instance = null;
    private String filePath;

    private MetaRawDataLogger() {
        File sd = Environment.getExternalStorageDirectory();
        File dir = new File(sd.getAbsolutePath() + "/milerel/data");
        // The result of mkdirs is not checked; if the folder cannot be made, the later FileWriter
        // call throws an IOException, which appendLine logs.
        if (!dir.exists()) { // If no folder
            dir.mkdirs();
        }

        this.filePath = dir.toString() + "/meta_raw_data.txt";
    }

    public static MetaRawDataLogger getInstance() {
        if (instance == null) {
            Logger.logDebug("MetaRawDataHandler CREATE");
            instance = new MetaRawDataLogger();
        }
        return instance;
    }

    public void logResponse(String request, String response) {
        // Produces lines such as "TS:<millis> REQ:<request> RES:<response>"; logError uses ERR: in
        // place of RES:.
        appendLine("TS:" + AppUtils.nowMillis() + " REQ:" + request + " RES:" + response);
    }

    public void logError(String request, String error) {
        appendLine("TS:" + AppUtils.nowMillis() + " REQ:" + request + " ERR:" + error);
    }

    private void appendLine(String line) {
        BufferedWriter bufferedWriter = null;

        try {
            // The second argument true opens the file for appending rather than truncating it.
            bufferedWriter = new BufferedWriter(new FileWriter(filePath, true));
            bufferedWriter.write(line);
            bufferedWriter.newLine();
        } catch (IOException e) {
            Logger.logWarning("Write() IOException: " + e.getMessage());
        } finally {
            // The writer is null when the FileWriter constructor threw; closing it otherwise also
            // flushes the buffered line to the file.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Logger.logWarning("Write() IOException while closing: " + e.getMessage());
                }
            }
        }
    }
}
