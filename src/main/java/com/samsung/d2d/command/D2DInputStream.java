/*
 * Reads the protocol's primitives from a buffered DataInputStream and counts every consumed byte
 * in mPosition. With that count, a command can mark the end of a body with setSkipLength right
 * after reading its length, then call doSkip to pass over any bytes it did not parse. Strings and
 * byte arrays use the 4-byte length prefix that D2DOutputStream writes. The public version fields
 * carry the peer's version from Command.receive to the subclasses.
 */
package com.samsung.d2d.command;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class D2DInputStream {
	
	private static final int STRING_MAX_LENGTH = 65535; //2^16 - 1
	
	public short mMajorVersion;
	public short mMinorVersion;
	
	private DataInputStream in;
	
	// # of bytes read from stream
	private int mPosition	= 0;
	private int mMark = 0;
	/**
	 * Absolute end of the current body; 0 means no skip is pending.
	 */
	private int mSkipPosition = 0;
	
	public D2DInputStream(InputStream in) {
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	public synchronized void mark(int readlimit){
		in.mark(readlimit);
		mMark = mPosition;
	}

	public int read() throws IOException{
		int rlt = in.read();
		
		if(rlt >= 0)
			mPosition++;
		
		return rlt;
	}

	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int rlt = in.read(buffer, byteOffset, byteCount);
		
		if(rlt > 0)
			mPosition += rlt;
		
		return rlt;
	}

	public synchronized void reset() throws IOException{
		if(!in.markSupported())
			throw new IOException("Mark not supported");
		
		in.reset();
		mPosition = mMark;
	}

	/**
	 * Bytes actually skipped are counted even when there are fewer than requested, and in that
	 * case it throws.
	 */
	public int skipBytes(int byteCount) throws IOException{
		int rlt = in.skipBytes(byteCount);
		
		if(rlt > 0)
			mPosition += rlt;
		if(rlt != byteCount)
			throw new IOException("skipBytes error");
		
		return rlt;
	}

	public long getPosition() {
		return mPosition;
	}

	public long readLong() throws IOException {
		long rlt = in.readLong();
		mPosition += 8;	//64bit
		
		return rlt;
	}

	public int readInt() throws IOException {
		int rlt = in.readInt();
		mPosition += 4;		//32bit
		
		return rlt;
	}

	public short readShort() throws IOException {
		short rlt = in.readShort();
		mPosition += 2;	//16bit
		
		return rlt;
	}

	public float readFloat() throws IOException {
		float rlt = in.readFloat();
		mPosition += 4;	//32bit
		
		return rlt;
	}

	public byte readByte() throws IOException {
		byte rlt = in.readByte();
		mPosition += 1;	//8bit
		
		return rlt;
	}

	/**
	 * A length of zero or less yields null rather than an empty array. A 20000-byte payload is
	 * read in pieces of at most 8192, 8192 and 3616 bytes, and if the stream ends first it throws
	 * EOFException.
	 */
	public byte[] readBytes() throws IOException{
		byte[] rlt = null;
		
		int dataLength = readInt();
		if(dataLength > 0){
			// grow the buffer only as data actually arrives
			int chunkSize = Math.min(dataLength, 8192);
			ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			int remaining = dataLength;
			while(remaining > 0){
				int n = read(chunk, 0, Math.min(remaining, chunk.length));
				if(n < 0)
					throw new EOFException();
				buf.write(chunk, 0, n);
				remaining -= n;
			}
			rlt = buf.toByteArray();
		}
		
		return rlt;
	}

	public boolean readBoolean() throws IOException{
		boolean rlt = false;
		
		// Only the byte 0x01 reads as true; every other value is false.
		if(in.readByte() == 0x01)
			rlt = true;
		
		mPosition += 1;
		
		return rlt;
	}

	public String readString() throws IOException {
		String rlt = null;
		int strLength = readInt();
		
		// Lengths outside 1..65535 throw, so an empty string can never be read.
		if(strLength > STRING_MAX_LENGTH || strLength	<= 0)
			throw new IOException();

		byte[] strBuf = new byte[strLength];

		for(int i = 0; i < strLength; i++){
			// read the string information
			strBuf[i] = readByte();
		}
		rlt = new String(strBuf, "UTF8");
		
		return rlt;
	}
	
	/**
	 * The target is relative to the current count: at position 20 with a 49-byte body it becomes
	 * 69. Throws when a target is already pending or the length is negative.
	 */
	public void setSkipLength(int length) throws IOException{
		if(mSkipPosition != 0 || length < 0)
			throw new IOException();
		
		mSkipPosition = mPosition + length;
	}
	
	/**
	 * If the fields read stopped short of the target, the rest is skipped: position 62 with target
	 * 69 skips 7. Reading past the target throws. The target is cleared only when the skip
	 * completes.
	 */
	public void doSkip() throws IOException{
		if(mPosition < mSkipPosition){
			skipBytes(mSkipPosition - mPosition);
		}else if(mPosition > mSkipPosition){
			throw new IOException();
		}
		
		mSkipPosition = 0;
	}

	public void close() throws IOException {
		in.close();
	}

}
