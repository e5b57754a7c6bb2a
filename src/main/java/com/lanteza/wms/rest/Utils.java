/*
 * Hands encoded text and key, swapped into key-first order, to StringDecoder.decode.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.stats.database.StringDecoder;

public class Utils
{
	public static String replace(String encoded, int key)
	{
		return StringDecoder.decode(key, encoded);
	}
}
