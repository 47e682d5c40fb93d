/*
 * Writes each string as a 4-byte big-endian byte count followed by its UTF-8 bytes.
 */
package com.samsung.sphoto.model;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class PSOutputStream extends DataOutputStream {
	public PSOutputStream(OutputStream out) {
		super(out);
	}
	
	public void writeString(String string) throws IOException {
		byte[] bytearray = string.getBytes("UTF8");
		// The count is in bytes, so "é" writes 2, then two bytes.
		writeInt(bytearray.length);
		write(bytearray);
	}
}
