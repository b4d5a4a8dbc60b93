package com.belrito.android.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static front for logging: a call reaches android.util.Log only while enabledLogging is set, and
 * the log file only while enabledWriteToFile is set. Both start false.
 */
public class Log {

    public static final String CC = "CC - ";
    public static final String UI = "UI - ";

    /**
     * Created by setApplicationName. Every method that uses it, including file writes once
     * enabled, needs that call first.
     */
    protected static LogFileWriter fileWriter;
    private static boolean enabledLogging;
    private static boolean enabledWriteToFile;

    /**
     * For example, Foo.class gives the tag "CC - Foo".
     */
    public static String getTagClient(Class<?> cls) {

        final String res = CC + cls.getSimpleName();

        return res;
    }

    public static String getTagUI(Class<?> cls) {

        final String res = UI + cls.getSimpleName();

        return res;
    }

    /**
     * Logging for class initialization.
     * @param tag
     * @param msg
     */
    public static void started(String tag, String msg) {

        // started, finished and detector all log at info level and differ only in name.
        i(tag, msg);
    }

    /**
     * Logging for class now need not exist.
     * @param tag
     * @param msg
     */
    public static void finished(String tag, String msg) {

        i(tag, msg);
    }
    
    /**
     * Logging for class now noted.
     * @param tag
     * @param msg
     */
    public static void detector(String tag, String msg) {

        i(tag, msg);
    }

    public static void i(String tag, String msg) {

    	if (enabledLogging) {

    		android.util.Log.i(tag, msg);
    	}

        writeToFile(tag, msg);
    }

    public static void d(String tag, String msg) {

        if (enabledLogging) {

            android.util.Log.d(tag, msg);
        }

        writeToFile(tag, msg);
    }

    public static void v(String tag, String msg) {

    	if (enabledLogging) {

    		android.util.Log.v(tag, msg);
    	}

        writeToFile(tag, msg);
    }
    
    public static void e(String tag, String msg){

    	if (enabledLogging) {
    	
    		android.util.Log.e(tag, msg);
    	}

        writeToFile(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) { 

    	if (enabledLogging) {

    		android.util.Log.e(tag, msg, tr);
    	}

        writeToFile(tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {

    	if (enabledLogging) {

    		android.util.Log.i(tag, msg, tr);
    	}

        writeToFile(tag, msg, tr);
    }
    
	/**
	 * Setup the name for your application. The file which the logs are stored will be named with this name.
	 */
	public static void setApplicationName(final String appName, final String verisonName) {

		fileWriter = new LogFileWriter(appName, verisonName);
	}

	/**
	 * Get the archive zip file with all log files. You can use the returned Uri for sharing the file.
	 * If you just want to archive the logs and not to send them, create thread and call this method there.
	 * @throws FileNotFoundException
	 */
	public static Uri getLogsArchiveUri() throws FileNotFoundException {

		return fileWriter.getLogsArchiveUri();
	}

	/**
	 * Delete all the logs and the archive. After logs are collected and send, you need to call this method.
	 */
	public static void deleteAllLogs() {

		fileWriter.deleteAllLogs();
	}

	/**
	 * Write all lines to file solely after each add method.
	 * @param flushOnEveryWrite
	 */
	public static void setFlushOnEveryWrite(boolean flushOnEveryWrite) {

		fileWriter.setFlushOnEveryWrite(flushOnEveryWrite);
	}

	public static void enableLogging() {

		enabledLogging = true;
	}

	public static void disableLogging() {

		enabledLogging = false;
	}

	public static void enableWriteToFile() {

		enabledWriteToFile = true;
	}

	public static void disableWriteToFile() {

		enabledWriteToFile = false;
	}

	public static File getLogsDirectory() {

		return fileWriter.getLogsDirectory();
	}

	/**
	 * Does nothing while file writing is off, even if lines are still buffered.
	 */
	public static void flushBuffer() {

		if (enabledWriteToFile) {

			fileWriter.flushBuffer();
		}
	}

	/**
	 * The stack trace is rendered only while file writing is on, so a disabled file log costs no
	 * formatting.
	 */
	private static void writeToFile(final String tag, final String msg, final Throwable throawble) {

		String throawn = null;

		if (enabledWriteToFile && null != throawble) {

			StringWriter errors = new StringWriter();

			throawble.printStackTrace(new PrintWriter(errors));

			throawn = errors.toString();
		}

		writeToFile(tag, msg + "\n" + throawn);
	}

	/**
	 * Stored as "tag msg". The writer adds the timestamp in front and the newline after.
	 */
	private static void writeToFile(final String tag, final String msg) {

		if (enabledWriteToFile) {

			fileWriter.add(tag + " " + msg);
		}
	}

}
