/*
 * Appends timestamped log lines to rotating files in a per-app folder on external storage, and can
 * bundle them into a zip. add either writes each line at once or collects lines in a StringBuffer
 * that a one-thread pool writes once it passes 10000 characters. Both paths end in a synchronized
 * writeToFile, which starts a new file when the current one is gone or over 10 MB and then prunes
 * old files. getLogsArchiveUri writes pending lines, zips the plain log files and deletes
 * everything but archives.
 */
package com.belrito.android.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFileWriter {

	/**
	 * Written with app name and version as the header of each new log file and of the crash report
	 * built in ExceptionHandler.
	 */
	public static final String OS_VERSION = Build.VERSION.RELEASE;
	public static final String DEVICE = Build.MODEL;

	/**
	 * Used both in file names and as the line prefix, and parsed back from file names in
	 * clearOldLogs; SimpleDateFormat is not thread-safe, so it is reached only through formatTime
	 * and parseTime.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd");

	/**
	 * 10 × 1024 × 1024 bytes; rotation happens only once the length already exceeds this, so a
	 * file can end slightly larger.
	 */
	private static final int MAX_LOG_FILE_SIZE = 10485760; // 10 MB max file size
	private static final int ARCHIVE_BUFFER_SIZE = 8192;
	private static final int FILES_TO_KEEP = 4;
	/**
	 * 7 × 24 × 3600 × 1000 ms.
	 */
	private static final long SEVEN_DAYS_IN_MILLIS = 604800000L;
	private static final String LOG_EXTENSION = ".log";
	private static final String ZIP_EXTENSION = ".zip";

	private String versionName;
	private String appName;
	private File logDir;
	private boolean flushOnEveryWrite;
	private File lastLogFile;
	private StringBuffer logBuffer;
	/**
	 * One worker and a queue of 10: buffer writes run one at a time off the caller's thread, and
	 * once ten tasks are waiting further ones are rejected.
	 */
	private ThreadPoolExecutor writeFilePool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));

	/**
	 * Use this constructor to pass custom application name for the logs.
	 * @param appName
	 */
	public LogFileWriter(String appName, String verisonName) {

		// Spaces become underscores so folder and file names hold none; clearOldLogs matches files
		// by this exact appName plus '_'.
		this.appName = appName.replace(' ', '_');
		this.versionName = verisonName;
		this.logBuffer = new StringBuffer();
	}

	protected String getAppName() {

		return this.appName;
	}

	protected String getVersionName() {

		return this.versionName;
	}

	protected void setFlushOnEveryWrite(boolean flushOnEveryWrite) {

		this.flushOnEveryWrite = flushOnEveryWrite;
	}

	public void add(String message) {

		Date now = new Date();
		final String s = formatTime(now) + " " + message + '\n';

		if (flushOnEveryWrite) {

			writeToFile(s);
		} else {

			logBuffer.append(s);

			// Past 10000 characters the buffer is handed to the pool, so file I/O happens in
			// batches.
			if (logBuffer.length() > 10000) {

				writeBufferToFile();
			}
		}
	}

	public void flushBuffer() {

		if (logBuffer.length() > 0) {

			writeBufferToFile();
		}
	}

	public Uri getLogsArchiveUri() throws FileNotFoundException {

		// Pending lines are written on this thread first so they are included in the zip.
		if (logBuffer.length() > 0) {

			final StringBuffer tempBuffer = logBuffer;
			logBuffer = new StringBuffer();
			writeToFile(tempBuffer);
		}

		File logsDir = getLogsDirectory();
		File[] logs = logsDir.listFiles();
		if (logs != null && logs.length > 0) {

			try {

				File zipFile = zipLogs(logs);
				// Deletes every plain log but keeps .zip files, the new one included; the next
				// write then starts a fresh log file because lastLogFile no longer exists.
				clearLogs(true);

				return Uri.fromFile(zipFile);
			} catch (IOException e) {

			}
		}

		// Reached when the folder is empty or zipping failed, including zipLogs finding only
		// archives.
		throw new FileNotFoundException();
	}

	public void deleteAllLogs() {

		clearLogs(false);
	}

	public File getLogsDirectory() {

		if (logDir == null || !logDir.exists()) {

			logDir = new File(Environment.getExternalStorageDirectory(), appName);
			logDir.mkdirs();
		}

		return logDir;
	}

	private void writeBufferToFile() {

		// Swapping in a fresh buffer before queuing lets add keep appending while the old one is
		// written; if the pool rejects the task, the swapped-out lines are not written.
		final StringBuffer tempBuffer = logBuffer;
		logBuffer = new StringBuffer();

		try {

			writeFilePool.execute(new Runnable() {

				public void run() {

					writeToFile(tempBuffer);
				}
			});
		} catch (RejectedExecutionException e) {

		}
	}

	private void clearLogs(boolean saveArchives) {

		File logsDir = getLogsDirectory();

		File[] logs = logsDir.listFiles();
		if (logs != null) {
			for (int i = 0; i < logs.length; i++) {

				// With saveArchives true only names containing .zip survive; with false every file
				// in the folder is deleted.
				if (!saveArchives || !logs[i].getName().contains(ZIP_EXTENSION)) {

					logs[i].delete();
				}
			}
		}
	}

	private void clearOldLogs() {

		File logsDir = getLogsDirectory();

    File[] logs = logsDir.listFiles();
		if (logs != null) {

			// Only files named appName_<time>.log or .zip take part; if the text between prefix
			// and extension does not parse, the file is left alone.
			String filenameStart = appName + "_";

			long currentTime = System.currentTimeMillis();
			// Keyed by parsed time so iteration runs oldest first; two files with the same time
			// keep only the later one seen.
			TreeMap<Long, File> appFiles = new TreeMap<Long, File>();
			TreeMap<Long, File> spiritFiles = new TreeMap<Long, File>();
			for (int i = 0; i < logs.length; i++) {

				File file = logs[i];
				String name = file.getName();
				if (name.indexOf(filenameStart) > -1 && name.endsWith(LOG_EXTENSION)) {

					name = name.substring(filenameStart.length(), name.indexOf(LOG_EXTENSION));

					try {
						long logTime = parseTime(name).getTime();

						if ((currentTime - logTime) > SEVEN_DAYS_IN_MILLIS) {

							file.delete();
						} else {
							appFiles.put(logTime, file);
						}
					} catch (ParseException e) {

						e.printStackTrace();
					}
				} else if (name.indexOf(filenameStart) > -1 && name.endsWith(ZIP_EXTENSION)) {

					name = name.substring(filenameStart.length(), name.indexOf(ZIP_EXTENSION));

					try {
						long logTime = parseTime(name).getTime();

						if ((currentTime - logTime) > SEVEN_DAYS_IN_MILLIS) {

							file.delete();
						}
					} catch (ParseException e) {

						e.printStackTrace();
					}
				}
			}
			deleteObsoleteFiles(appFiles);
			deleteObsoleteFiles(spiritFiles);
		}
	}

	private void deleteObsoleteFiles(TreeMap<Long, File> filesMap) {

		// With 6 tracked files, 6 − 4 = 2 are deleted: the first two values, which are the oldest.
		if (filesMap.size() > FILES_TO_KEEP) {

			int filesToDelete = filesMap.size() - FILES_TO_KEEP;
			Object[] files = filesMap.values().toArray();
			for (int i = 0; i < filesToDelete; i++) {

				((File) files[i]).delete();
			}
		}
	}

	private File zipLogs(File[] files) throws IOException {

		String formattedDate = formatTime(new Date());
		File zipFile = new File(getLogsDirectory(), appName + "_" + formattedDate + ZIP_EXTENSION);
		zipFile.createNewFile();
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		boolean hasFilesDifferentFromArchives = false;
		try {

			byte data[] = new byte[ARCHIVE_BUFFER_SIZE];

			for (int i = 0; i < files.length; i++) {

				// Archives are skipped so a zip never holds earlier zips.
				if (!files[i].getName().contains(ZIP_EXTENSION)) {

					hasFilesDifferentFromArchives = true;
					FileInputStream fi = new FileInputStream(files[i]);
					BufferedInputStream origin = new BufferedInputStream(fi, ARCHIVE_BUFFER_SIZE);
					try {

						String filePath = files[i].getPath();
						ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, ARCHIVE_BUFFER_SIZE)) != -1) {
							out.write(data, 0, count);
						}
					} finally {

						origin.close();
					}
				}
			}
		} finally {

			out.close();
		}

		// Only archives were present; getLogsArchiveUri catches this as an IOException.
		if (!hasFilesDifferentFromArchives) {

			throw new FileNotFoundException();
		}

		return zipFile;
	}

	/**
	 * Synchronized with the String overload so the pool thread and callers never write or rotate
	 * at the same time.
	 */
	private synchronized void writeToFile(StringBuffer buffer) {
		// A missing, unset or over-10 MB file starts a new one, and pruning runs only at that
		// point.
		if (lastLogFile == null || !lastLogFile.exists() || lastLogFile.length() > MAX_LOG_FILE_SIZE) {
			lastLogFile = createLogFile();
			clearOldLogs();
		}
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(lastLogFile, true));
			out.write(buffer.toString());
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					android.util.Log.e("Logger", e.getMessage(), e);
				}
		}
	}

	private synchronized void writeToFile(String log) {
		if (lastLogFile == null || !lastLogFile.exists() || lastLogFile.length() > MAX_LOG_FILE_SIZE) {
			lastLogFile = createLogFile();
			clearOldLogs();
		}
		FileWriter out = null;
		try {
			out = new FileWriter(lastLogFile, true);
			out.write(log);
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					android.util.Log.e("Logger", e.getMessage(), e);
				}
		}
	}

	private static synchronized String formatTime(Date date) {

		return TIME_FORMAT.format(date);
	}

	private static synchronized Date parseTime(String text) throws ParseException {

		return TIME_FORMAT.parse(text);
	}

	private File createLogFile() {

		String formattedDate = formatTime(new Date());
		File file = new File(getLogsDirectory(), appName + "_" + formattedDate + LOG_EXTENSION);
		try {
			file.createNewFile();
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		}

		BufferedWriter out = null;
		try {
			// Opened without append, so the new file starts with just the header line.
			out = new BufferedWriter(new FileWriter(file));
			out.write(appName + " " + versionName + " " + OS_VERSION + " " + DEVICE + '\n');
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					android.util.Log.e("Logger", e.getMessage(), e);
				}
		}

		return file;
	}
}
