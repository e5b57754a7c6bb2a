/*
 * Passes its key and encoded text unchanged to StringDecoder.decode.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.stats.database.StringDecoder;

public class Severity
{
	public static String toString(int key, String encoded)
	{
		return StringDecoder.decode(key, encoded);
	}
}
