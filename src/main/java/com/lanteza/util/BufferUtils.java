/*
 * Converts between numbers and len-byte big-endian runs of a byte array: reading shifts each byte
 * in at the low end, and writing stores the low byte last, shifting right as it steps back toward
 * offset.
 */
package com.lanteza.util;

public class BufferUtils
{
	// big-endian: the first byte is the most significant, as RandomAccessFile reads and writes it
	public static int byteArrayToInt(byte[] buffer, int offset, int len)
	{
		return (int) byteArrayToLong(buffer, offset, len);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len);
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte) value;
			value >>= 8;
		}
	}
}
