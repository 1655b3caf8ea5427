package org.velriren.ee.commons.analyzers.http;

import java.io.OutputStream;

/**
 * Output stream that caches written data up to a maximum size.
 * If the http response is too big, the cached data and
 * everything written afterwards are streamed 'as is'
 * to the real output without caching inside this stream.
 */
public abstract class LimitedOuputStream extends OutputStream implements CachedOutputStream {

	ByteArrayPrintWriter.CachedByteArrayOutputStream out;

	private boolean overhead = false;

	private final int maxSize;

	private static final int MAX_SIZE = 10 * 1024 * 1024;

	private static final byte[] EMPTY = new byte[0];

	public LimitedOuputStream(ByteArrayPrintWriter.CachedByteArrayOutputStream out) {
		this(out, MAX_SIZE);
	}

	LimitedOuputStream(ByteArrayPrintWriter.CachedByteArrayOutputStream out, int maxSize) {
		this.out = out;
		this.maxSize = maxSize;
	}

	@Override
	public void write(int b) {
		// Outside the cache path, the single byte goes through the array write, which handles the
		// flush.
		int size = obtainSizeToFlush(1);
		if (size == -1) {
			out.write(b);
		} else {
			write(new byte[] { (byte) b }, 0, 1);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		switch (obtainSizeToFlush(len)) {
			case -1:
				out.write(b, off, len);
				break;
			case 1:
				byte[] cached = out.toByteArray();
				writeToReal(cached);
				overhead = true;
				// fall through to write the current data.
			default:
				// writeToReal takes a whole array, so a slice is copied first.
				if (len != b.length) {
					byte[] output = new byte[len];
					System.arraycopy(b, off, output, 0, len);
					b = output;
				}
				writeToReal(b);
				break;
		}
	}

	public boolean isEmpty() {
		return out.isEmpty();
	}

	/**
	 * After overflow the data has already gone to the real output, so nothing is returned and
	 * reset does nothing.
	 */
	public byte[] toByteArray() {
		if (overhead) return EMPTY;
		return out.toByteArray();
	}

	public void reset() {
		if (!overhead) out.reset();
	}

	/**
	 * Returns -1 while the bytes still fit the cache, 1 on the write that first exceeds it, and 0
	 * once overflowed. With maxSize 10 and 8 bytes cached, len 2 is cached because 8 <= 10 - 2,
	 * while len 3 flushes.
	 */
	private int obtainSizeToFlush(int len) {
		if (overhead) return 0;
		if (out.size() <= maxSize - len) return -1;
		return 1;
	}

	protected abstract void writeToReal(byte[] content);
}
