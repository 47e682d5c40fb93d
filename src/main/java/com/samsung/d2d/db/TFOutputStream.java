/*
 * Adds writeString, which writes a 4-byte big-endian byte count and then the string's UTF-8 bytes.
 */
package com.samsung.d2d.db;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class TFOutputStream extends DataOutputStream 
{
	public TFOutputStream(OutputStream os)
	{
		super(os);
	}

	public void writeString(String string) throws IOException 
	{
		byte[] bytes = string.getBytes("UTF8");
		this.writeInt(bytes.length);
		this.write(bytes);		
	}
}
