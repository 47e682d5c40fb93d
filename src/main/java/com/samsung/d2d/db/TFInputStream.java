/*
 * Reads big-endian primitives and length-prefixed UTF-8 strings, and counts every byte it consumes
 * in mPosition. That count drives packet framing: setSkipLength records where a packet ends, the
 * reads consume part of it, and doSkip jumps to the end or fails if reading went past it. mark and
 * reset keep the count in step with the buffered stream underneath.
 */
package com.samsung.d2d.db;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class TFInputStream
{
	private static final String CLASS_NAME = TFInputStream.class.getSimpleName();
	private static final int STRING_MAX_LENGTH = 1024;
	
	private DataInputStream in;
	/**
	 * Bytes consumed since construction; reset moves it back to the value saved by mark.
	 */
	private int mPosition = 0;
	private int mMark = 0;
	/**
	 * End position of the open packet, where 0 means no packet is open; each setSkipLength must be
	 * followed by doSkip before the next one.
	 */
	private int mSkipPosition = 0;

	public short mMajorVersion, mMinorVersion;
	
	public TFInputStream(InputStream is)
	{
		this.in = new DataInputStream(new BufferedInputStream(is));
	}

	public synchronized void mark(int readlimit)
	{
		this.in.mark(readlimit);
		this.mMark = this.mPosition;
	}
	
	public int read() throws IOException
	{
		int v = this.in.read();
		if (v >= 0)
			this.mPosition++;
		
		return v;
	}
	
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		int n = this.in.read(buffer, byteOffset, byteCount);
		if (n > 0)
			this.mPosition += n;
		return n;
	}
	
	public synchronized void reset() throws IOException 
	{
		 if (!this.in.markSupported()) 
			 throw new IOException("Mark not supported"); 
		 this.in.reset(); 
		 this.mPosition = this.mMark; 
	} 
	
	public int skipBytes(int byteCount) throws IOException
	{
		int n = 0;
		
		n = this.in.skipBytes(byteCount); 
		if (n >0)
			this.mPosition += n;
		// The position is advanced by however many bytes were skipped before a short skip is
		// reported as an error.
		if (n != byteCount) 
			throw new IOException("skipBytes error"); 
		
		return n; 		
	}
	
	public long getPosition()
	{
		return this.mPosition;
	}
	
	public long readLong() throws IOException
	{
		long v = this.in.readLong();
		this.mPosition += 8;
		return v;
	}
	
	public int readInt() throws IOException 
	{
		int v = this.in.readInt();
		this.mPosition += 4;
		return v;
	}

	public short readShort() throws IOException
	{
		short v = this.in.readShort();
		this.mPosition += 2;
		return v;
	}
	
	public float readFloat() throws IOException
	{
		float f = this.in.readFloat();
		this.mPosition += 4;
		return f;
	}
	
	public byte readByte() throws IOException 
	{
		byte b = this.in.readByte();
		this.mPosition += 1;
		return b;
	}
	
	public boolean readBoolean() throws IOException
	{
		// Only the byte value 1 reads as true; 0, 2 and every other value read as false.
		boolean b = (this.in.readByte() == 1);
		this.mPosition += 1;
		return b;
	}
	
	public String readString() throws IOException
	{
		int numBytes = this.readInt();
		// Only lengths of 1 to 1024 bytes are accepted, so an empty string, or one longer than
		// 1024 UTF-8 bytes, makes this throw.
		if (numBytes > STRING_MAX_LENGTH || numBytes <= 0) 
			throw new IOException();
		
		byte [] bytes = new byte[numBytes];
		this.read(bytes, 0, bytes.length);

		return new String(bytes, "UTF8");
	}
	
	public void setSkipLength(int packetLength) throws IOException
	{
		if (this.mSkipPosition != 0 || (packetLength < 0))
			throw new IOException();
		
		// Example: at position 10 with packetLength 20, the packet ends at 30.
		this.mSkipPosition = this.mPosition + packetLength;
	}
	
	/*
	 * Skips the unread rest of the current packet.
	 * @throws IOException if more bytes were read than the packet holds
	 */
	public void doSkip() throws IOException
	{
		// Continuing the example: after reading up to 25, this skips 5 bytes; at 32 it throws.
		if (this.mPosition < this.mSkipPosition) {
			this.skipBytes(this.mSkipPosition - this.mPosition);
		} else if (this.mPosition > this.mSkipPosition) {
			throw new IOException();
		}
		this.mSkipPosition = 0;
	}
}
