/*
 * Appends log lines to one stats file under the server home, echoing each written line to standard
 * output. It renames the file aside when it grows past a size limit or when an error is logged.
 * All state is static, so every instance shares one file, writer and count. A write that finds the
 * writer closed reopens the base file name in append mode, which is how logging continues after
 * each roll.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger implements WMSLogger {
	
	private static String fileName = "/lanteza-stats{index}.log";
	private static Logger instance = null;
	private static File file = null;
	private static BufferedWriter writer = null;
	private static boolean forceRoll = false;
	private static long bytesWritten = 0;
	private static int fileIndex = 1;
	private static String serverHome = null;
	
	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		
		return instance;
	}
	
    public Logger() {
    	if (writer == null) {
    		openFile();
    	}
    }
	
	public void debug(String msg) {
		write(Severity.toString(-11 - -24,"")+msg+"\n");
	}
	
	public void info(String msg) {
		write(Severity.toString(256/56,"")+msg+"\n");
	}
	
	public void warn(String msg) {
		write(Utils.replace("",-17+44)+msg+"\n");
	}
	
	/**
	 * Setting forceRoll before write makes that call rename the file to an error name right after
	 * the line is written, so each error starts a fresh file.
	 */
	public void error(String msg) {
		forceRoll = true;
		write(Utils.replace("",757/206)+msg+"\n");
		try {
			// the forced roll may already have closed the writer
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		forceRoll = false;
	}
	
	public void error(String msg, Throwable t) {
		forceRoll = true;
		write(Severity.toString(-29 - -32,"")+msg+""+t+Severity.toString(391/81,"")); 
		try {
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		forceRoll = false;
	}

	private static void openFile() {
		if (serverHome == null) {
			serverHome = Bootstrap.getServerHome(1);
		}
		
		String filePath = serverHome + fileName.replace("{index}","");
		file = new File(filePath);
		try {
			writer = new BufferedWriter(new FileWriter(file, true));
			// Starts the count from the existing file length, since appending continues an older
			// file.
			bytesWritten = file.length();
		} catch (IOException e) {
			System.out.println(Severity.toString(1683/242,"")+e);
		}
	}

	private static void closeAndRename() {
		try {
			if (writer != null) {
				writer.close();
				writer = null;
			}
			// For a base file lanteza-stats.log, the first error roll gives
			// lanteza-stats.log.error, the next gives lanteza-stats.log.error.1, then .error.2.
			String rolledName = file.getPath()+".error";
			File renameTo = new File(rolledName);
			// keep the earlier error logs: take the next free numbered name
			for (int i = 1; renameTo.exists(); i++)
				renameTo = new File(rolledName + "." + i);
			file.renameTo(renameTo);
			file = null;
			bytesWritten = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void write(String data) {
		if (writer != null) {
			try {
				writer.write(data);
				writer.flush();
				// Counts characters of the line, not encoded bytes, against the 104857600 limit.
				bytesWritten += data.length();
				if (forceRoll) {
					closeAndRename();
				}
				else {
					// size limit reached: move the file to the next free numbered name
					if (bytesWritten > 100*1048576) {
						writer.close();
						writer = null;
						File newFile = null;
						do {
							// fileIndex is static and only grows: after a roll to
							// lanteza-stats1.log, the next size roll starts trying at 2.
							String filePath = serverHome + fileName.replace("{index}","" + fileIndex++);
							newFile = new File(filePath);
						} while (newFile.exists());
						file.renameTo(newFile);
						file = null;
						bytesWritten = 0;
					}
				}
			}
			catch (Exception e) {};
			System.out.println(data);
		}
		else {
			openFile();
			// the file is open again: write the line that found it closed
			if (writer != null)
				write(data);
		}
	}
}
