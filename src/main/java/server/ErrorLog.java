/*
 * Writes timestamped log lines to one shared static PrintStream, which is standard error until
 * redirected. A message is written only when the configured level is at least the message's level,
 * so severity rises as the number falls. It also archives an oversized log file into a numbered
 * zip.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Logging class for errors and warnings
 */
public final class ErrorLog
{
	public static final int LOG_NOTHING=0;
	public static final int LOG_ERROR=1;
	public static final int LOG_WARNING=2;
	public static final int LOG_INFORMATION=3;
	public static final int LOG_DEBUG=4;
	private static PrintStream logfile=System.err;

	/**
	 * Starts at LOG_NOTHING, so nothing is written until setLogging raises it.
	 */
	private static int lvl=LOG_NOTHING;
	/**
	 * Indexed directly by the level number to label each line.
	 */
	private static final String[] what = {"unbekannt", "Error", "Warning", "Info", "DEBUG"};

	public static PrintStream getPrintStream()
	{
		return logfile;
	}


	protected static void log(Throwable t, int level)
	{
		if (logfile!=null && lvl >= level)
		{
			Date date=new Date();
			// Each entry looks like "<date> (<label>) [<thread name>]: " followed by the message
			// and, for throwables, the stack trace.
			logfile.print(date.toString()+" ("+what[level]+") ["+Thread.currentThread().getName()+"]: ");
			logfile.println(t.getMessage());
			t.printStackTrace(logfile);
			logfile.flush();
		}
	}

	protected static void log(String message, int level)
	{
		if (logfile!=null && lvl >= level)
		{
			Date date=new Date();
			logfile.println(date.toString()+" ("+what[level]+") ["+Thread.currentThread().getName()+"]: "+message);
			logfile.flush();
		}
	}

	public static void logDebug(Throwable message) { log(message, LOG_DEBUG); }
	public static void logDebug(String message) { log(message, LOG_DEBUG); }

	public static void logError(Throwable message) { log(message, LOG_ERROR); }
	public static void logError(String message) { log(message, LOG_ERROR); }

	public static void logInformation(Throwable message) { log(message, LOG_INFORMATION); }
	public static void logInformation(String message) { log(message, LOG_INFORMATION); }
	
	public static void logRotate(String filename, long maxsize)
	{
		File file = new File(filename);
		if (!file.exists()) return;
		if (file.length() >= maxsize)
		{
			int index=0;
			File zipFile;
			// Probes names like app.log.0.zip, app.log.1.zip and so on until one is free. The name
			// is built from getName alone, so the zip lands in the working directory.
			do
			{
				String zipName = file.getName()+"."+index+".zip";
				zipFile = new File(zipName);
				index++;
			} while (zipFile.exists());
			try
			{
				zipFile.createNewFile();
				ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
				FileInputStream fileIn = new FileInputStream(file);
				ZipEntry zipEntry = new ZipEntry(file.getName());
				zipEntry.setMethod(ZipEntry.DEFLATED);
				zipOut.putNextEntry(zipEntry);
				byte[] buffer = new byte[500];
				int read;
				while ((read=fileIn.read(buffer)) != -1)
				{
					zipOut.write(buffer, 0, read);
				}
				fileIn.close();
				zipOut.close();
				// The original log is deleted only after the zip is fully written and closed.
				file.delete();
			} catch (Exception ex) {
				logError("cannot zip "+zipFile.getName()+" : "+ex.getMessage());
				// Removes the partial archive on failure, leaving the original log in place.
				zipFile.delete();
			}
			logInformation("logfile archived in " + zipFile.getName());
		}
		logInformation("current logfile size: "+file.length());
	}

	public static void logWarning(Throwable message) { log(message, LOG_WARNING); }
	public static void logWarning(String message) { log(message, LOG_WARNING); }


	public static void setLogFile(String file, boolean append)
	{
		try
	   { 
			// A null name keeps the current stream.
			if (file!=null) logfile=new PrintStream(new FileOutputStream(file, append));
	   }
		catch (Exception ex) { System.err.println("ErrorLog: Kann datei nicht erstellen"); logfile=System.err; }
	}

	public static void setLogStream(OutputStream stream)
	{
		if (stream!=null) logfile=new PrintStream(stream);
	}


	public static void setLogging(int level)
	{
		// With no stream the level is forced to LOG_NOTHING, so log calls write nothing.
		if (logfile!=null) lvl=level;
		else lvl=LOG_NOTHING;
	}
}
