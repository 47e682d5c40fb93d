package com.samsung.sphoto.model;

import com.samsung.sphoto.util.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reader that counts consumed bytes in mPosition, so callers can jump to the end of a
 * section whose length is known.
 */
class PSInputStream {
	private static final int STRING_MAX_LENGTH = 1024;
	private static final String CLASS_NAME = PSInputStream.class.getSimpleName();
	public short mMajorVersion;
	public short mMinorVersion;

	private DataInputStream in;
	private int mPosition = 0;
	private int mMark = 0;
	private int mSkipPosition = 0;

	public PSInputStream(InputStream in) {
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		mMark = mPosition;
	}

	public int read() throws IOException {
		int v = in.read();
		if (v >= 0) mPosition ++;
		return v;
	}

	/**
	 * Only a positive count advances the position; end of stream (-1) leaves it unchanged.
	 */
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int n = in.read(buffer, byteOffset, byteCount);
		if (n > 0) mPosition += n;
		return n;
	}

	/**
	 * Restores the position that was saved by the last mark().
	 */
	public synchronized void reset() throws IOException {
		if (!in.markSupported()) {
			throw new IOException("Mark not supported");
		}
		in.reset();
		mPosition = mMark;
	}

	public int skipBytes(int byteCount) throws IOException {
		// The position advances by the bytes actually skipped before a short skip throws.
		int n = in.skipBytes(byteCount);
		if (n > 0) mPosition += n;
		if (n != byteCount) throw new IOException("skipBytes error");

		return n;
	}

	public long getPosition() {
		return mPosition;
	}

	public long readLong() throws IOException {
		long v = in.readLong();
		mPosition += 8;
		return v;
	}

	public int readInt() throws IOException {
		int v = in.readInt();
		mPosition += 4;
		return v;
	}

	public short readShort() throws IOException {
		short v = in.readShort();
		mPosition += 2;
		return v;
	}

	public float readFloat() throws IOException {
		float v = in.readFloat();
		mPosition += 4;
		return v;
	}

	public byte readByte() throws IOException {
		byte v = in.readByte();
		mPosition += 1;
		return v;
	}

	public boolean readBoolean() throws IOException {
		boolean v = (in.readByte() == 1);
		mPosition += 1;
		return v;
	}

	/**
	 * Expects a 4-byte length followed by that many UTF-8 bytes. A length of 5 is followed by 5
	 * bytes. Lengths outside 1..1024 throw.
	 */
	public String readString() throws IOException {
		int length = readInt();
		if (length > STRING_MAX_LENGTH || length <= 0) {
			Logger.debug(CLASS_NAME, "readString", "Error: length " + length);
			throw new IOException();
		}

		byte[] byteArray = new byte[length];
		read(byteArray, 0, length);
		return new String(byteArray, "UTF8");
	}

	/**
	 * Only one skip may be pending; mSkipPosition 0 means none. At position 10, setSkipLength(20)
	 * sets the target to 30. After 12 more bytes are read, doSkip() skips the remaining 8.
	 */
	public void setSkipLength(int length) throws IOException {
		if ((mSkipPosition != 0) || (length < 0))
			throw new IOException();
		mSkipPosition = mPosition + length;
	}

	/**
	 * Throws if reading has already passed the target. In every other case it clears the pending
	 * skip.
	 */
	public void doSkip() throws IOException {
		if (mPosition < mSkipPosition) {
			skipBytes(mSkipPosition - mPosition);
		}
		else if (mPosition > mSkipPosition) {
			throw new IOException();
		}
		mSkipPosition = 0;
		return;
	}
}
