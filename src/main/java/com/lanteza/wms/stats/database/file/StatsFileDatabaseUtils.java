/*
 * Reads and writes the fixed 8-byte structures of the stats file through a
 * StatsFileDatabaseStorageContext, using its tmp buffer as scratch. A signature block holds the
 * signature bytes followed by a 4-byte int. An atom header holds a 4-byte size followed by a
 * 4-character id. Failures are logged and reported as -1, null or a byte count rather than thrown.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils
{
	/**
	 * Reads 8 bytes and compares the signature's UTF-8 bytes with their start, then reads the int
	 * from bytes 4–7; this matches what writeSignature writes only when the signature is 4 bytes
	 * long. Returns -1 on a short read or a mismatch, and also when a signature longer than 8
	 * bytes runs past tmp and the error is caught.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext context, String signatureText)
	{
		int version = -1;
		try
		{
			int offset = 0;
			if (context.read(context.tmp, offset, 8) == 8)
			{
				byte[] baSignature = signatureText.getBytes("UTF-8");

				int i = 0;
				for (i = 0; i < baSignature.length; i++)
					if (baSignature[i] != context.tmp[offset + i])
						break;

				if (i == baSignature.length)
					version = BufferUtils.byteArrayToInt(context.tmp, offset + 4, 4);
			}
		}
		catch (Exception e)
		{
			logError(Severity.toString(11*21, ""), e);
		}
		return version;
	}

	/**
	 * Returns null on a short read, a negative size, or id bytes that do not decode to 4
	 * characters. filePointer is taken after the header, so it marks where the atom body starts.
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext context)
	{
		StatsFileDatabaseAtomHeader atom = null;

		try
		{
			int offset = 0;
			if (context.read(context.tmp, offset, 8) == 8)
			{
				String atomSignature = new String(context.tmp, offset + 4, 4, "UTF-8");
				int atomSize = BufferUtils.byteArrayToInt(context.tmp, offset, 4);

				// writeAtom stores atomSize - 8, so the size read here is the body length: writing
				// 108 gives back 100.
				if (atomSize < 0 || atomSignature.length() != 4)
					return null;

				atom = new StatsFileDatabaseAtomHeader();
				atom.atomId = atomSignature;
				atom.size = atomSize;
				atom.filePointer = context.getFilePointer();
			}
		}
		catch (Exception e)
		{
			logError(Utils.replace("",126+95), e);
		}
		return atom;
	}

	/**
	 * The returned count is signature length plus 4 whenever encoding succeeded, even if a later
	 * write failed.
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext context, String signatureText, int value)
	{
		byte[] baSignature = null;

		try
		{
			baSignature = signatureText.getBytes("UTF-8");

			context.write(baSignature);
			BufferUtils.intToByteArray(value, context.tmp, 0, 4);
			context.write(context.tmp, 0, 4);
		}
		catch (Exception e)
		{
			logError(Utils.replace("",297/89), e);
		}

		return baSignature == null ? 0 : baSignature.length + 4;
	}

	/**
	 * Always reports 8 bytes; readAtom reads the header back only if atomId encodes to exactly 4
	 * bytes.
	 */
	public static int writeAtom(StatsFileDatabaseStorageContext context, String atomId, int atomSize)
	{
		BufferUtils.intToByteArray(atomSize - 8, context.tmp, 0, 4);
		try
		{
			context.write(context.tmp, 0, 4);
			context.write(atomId.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			logError(Utils.replace("",113-97), e);
		}
		return 8;
	}

	/**
	 * Each logging helper puts a fixed prefix before the message and sends it to the logger
	 * obtained with null; debug messages go out at info level.
	 */
	public static void logDebug(String message)
	{
		String prefix = Utils.replace("",3-47) + message;
		WMSLoggerFactory.getLogger(null).info(prefix);
	}

	public static void logInfo(String message)
	{
		String prefix = Utils.replace("",95+121) + message;
		WMSLoggerFactory.getLogger(null).info(prefix);
	}

	public static void logWarn(String message)
	{
		String prefix = Utils.replace("",190/38) + message;
		WMSLoggerFactory.getLogger(null).warn(prefix);
	}

	public static void logError(String message)
	{
		String prefix = Utils.replace("",115+45) + message;
		WMSLoggerFactory.getLogger(null).error(prefix);
	}

	public static void logError(String message, Throwable t)
	{
		String prefix = Utils.replace("",328/82) + message;
		WMSLoggerFactory.getLogger(null).error(prefix, t);
	}
}
