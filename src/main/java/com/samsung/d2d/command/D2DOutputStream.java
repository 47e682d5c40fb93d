/*
 * DataOutputStream that writes byte arrays and UTF-8 strings behind a 4-byte length, the format
 * that D2DInputStream.readBytes and readString parse.
 */
package com.samsung.d2d.command;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class D2DOutputStream extends DataOutputStream {
	
	private static final int STRING_MAX_LENGTH = 65535; //2^16 - 1

	public D2DOutputStream(OutputStream out) {
		super(out);
	}
	
	public void writeBytes(byte[] bytes) throws IOException{
		writeInt(bytes.length);
		write(bytes, 0, bytes.length);
	}
	
	public void writeString(String str) throws IOException{
		byte[] strBuf = null;
		strBuf = str.getBytes("UTF8");
		
		// A string over 65535 UTF-8 bytes throws before anything is written.
		if(strBuf.length > STRING_MAX_LENGTH)
			throw new IOException();
		
		writeInt(strBuf.length);
		write(strBuf);
	}

}
