/*
 * Counts a string's UTF-8 bytes and returns 0 if encoding fails; TrustFolder uses this to size
 * saved records.
 */
package com.samsung.d2d.db;

import java.io.UnsupportedEncodingException;

public class TFUtil
{
	public static final String UTF8_CHARSET = "UTF8";
	
	public static int utf8Length(String str)
	{
		int len = 0;
		
		try {
			byte[] bytes = str.getBytes(UTF8_CHARSET);
			len = bytes.length;
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		
		return len;
	}
}
