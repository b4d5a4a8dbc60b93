package com.belrito.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is an exception handler which will save any uncaught exceptions in local file.
 *
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd");

    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private static ExceptionHandler instance;

    private static final String TAG = ExceptionHandler.class.getSimpleName();
    
    private boolean isEnabled;

    /**
     * Installs itself as the process-wide handler and keeps the previous one so crashes are passed
     * on, not swallowed.
     */
    private ExceptionHandler() {
        isEnabled = false;

        // Capture the default Exception Handler
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Set this as the default exception handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Get the singleton instance of Exception Handler
     *
     * @return
     */
    public static ExceptionHandler getInstance() {
        if (instance == null) instance = new ExceptionHandler();

        return instance;
    }

    /**
     * Set the flag enabled/disabled so the exception handler will save exceptions in local file.
     * @param isEnabled
     */
    public void setEnabled(boolean isEnabled) {

        Log.d(TAG, "Save crashes in Local file: " + isEnabled);

        this.isEnabled = isEnabled;
    }

    /**
     * Any failure while writing the report, including a NullPointerException when
     * Log.setApplicationName was never called, is absorbed here so the previous handler still
     * runs.
     */
    public void uncaughtException(Thread t, Throwable e) {

        try {
            if (this.isEnabled) {
                Log.e(TAG, "Local file crash reporting caught. Building report.");
                writeExceptionToFile(t, e);
            }
        } catch (Throwable th) {
         //suppressed
        }

        // Passing on to the previous handler keeps the platform's normal crash behaviour; it is
        // null only when no handler was installed before this one.
        if (defaultExceptionHandler != null) defaultExceptionHandler.uncaughtException(t, e);
    }

    private void writeExceptionToFile(Thread t, Throwable cause) {
        PrintWriter out = null;
        try {
            String formattedDate = TIME_FORMAT.format(new Date());
            // The name carries the time to the millisecond, as crash_HH-mm-ss-SSS_yyyy-MM-dd.log,
            // so crashes in the same second get separate files.
            File file = new File(Log.getLogsDirectory(), "crash_" + formattedDate + ".log");

            file.createNewFile();
            out = new PrintWriter(new FileOutputStream(file));
            out.write(Log.fileWriter.getAppName() + " " + Log.fileWriter.getVersionName() + " "
                    + LogFileWriter.OS_VERSION + " " + LogFileWriter.DEVICE + '\n');
            out.write("[StackTrace]=");

            writeStackTrace(cause, out);

            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e(TAG,e.getMessage(),e);
        }
    }

    /**
     * Write exception stack trace to PrintWriter.
     */
    private void writeStackTrace(Throwable cause, PrintWriter out) {

        // Walks the cause chain until getCause returns null, writing one full trace per throwable.
        while (cause != null) {
            cause.printStackTrace(out);
            cause = cause.getCause();
        }
    }

}
