/*
 * Presents decrypted application data from a Connection as an InputStream. Reads drain the current
 * InputRecord and, when it is empty, ask the connection to process the next record into it,
 * looping until bytes arrive or the connection closes or errors. Single-byte read and skip are
 * both built on the bulk read, and close shuts the whole connection.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

class SslInputStream extends InputStream {

	private Connection source = null;
	InputRecord record = new InputRecord();
	private final byte[] singleByte = new byte[1];
	private static final Debug log = Debug.create(em(""));
	/**
	 * Static and shared; its contents are never read, it only receives bytes that skip throws
	 * away.
	 */
	private static final byte[] skipBuffer = new byte[1024];

	SslInputStream(Connection src) { source = src; }

	public int available() throws IOException {
		int underlying = 0;
		// A closed or failed connection, or a record without valid data, reports nothing
		// available; otherwise the socket's pending input is added to the bytes left in the
		// record.
		if (source.isClosed() || source.checkError() || !record.hasValidData())
			return 0;
		if (source instanceof SSLSocketImpl) {
			underlying = ((SSLSocketImpl)source).availableInput();
		}
		return record.available() + underlying;
	}

	public synchronized int read() throws IOException {
		if (read(singleByte, 0, 1) <= 0)
			return -1;
		return ((int)singleByte[0]) & 0xff;
	}

	public synchronized int read(byte[] b, int off, int len)
		throws IOException {
		/* reject read if we've been closed */
		if (source.isClosed())
			return -1;

		try {
			int got;

			// Loops because processing a record may leave it empty, in which case another record
			// is pulled.
			for (;;) {
				if (record.available() == 0 ) {
					source.processRecord(record);
					if (source.isClosed() || source.checkError())
						return -1;
				} else {
					int howmuch = Math.min(len, record.available());
					got = record.read(b, off, howmuch);
					// A zero-length request returns 0 once data is buffered instead of looping
					// forever.
					if (len == 0 && got == 0)
						return 0;
					if (got == 0 && log != null && Debug.isEnabled(em("")))
						System.out.println(em(""));

					if (got != 0)
						return got;
				}
			}
		} catch (Exception e) {
			// Any exception is passed to the connection's handler and the read reports end of
			// stream.
			source.handleException(e);
			return -1;
		}
	}

	public synchronized long skip(long howMuch)
		throws IOException {
		long totalWant = howMuch;

		while (howMuch > 0) {
			// Each pass reads at most 1024 bytes; skip(2500) reads 1024, 1024, then 452, stopping
			// early at end of stream and returning the count actually skipped.
			int len = (int)Math.min(howMuch, (long)skipBuffer.length);
			int got = read(skipBuffer, 0, len);

			if (got <= 0)
				break;
			howMuch -= got;
		}
		return totalWant - howMuch;
	}

	
	/**
	 * Closes the connection, not just this stream.
	 */
	public void close() throws IOException { source.close (); }

	// XOR-decodes an obfuscated string literal
	private static String em(String m)
	{
		char[] e = m.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
			case 0: key = 114; break;
			case 1: key = 97; break;
			case 2: key = 112; break;
			case 3: key = 60; break;
			default: key = 70; break;
			}
			e[i] = (char) (e[i] ^ key);
			i++;
		}
		while (i < e.length);
		return new String(e);
	}
}
