/*
 * Wraps an output stream so that each successful write reports the running total of bytes written
 * to an optional listener. Flush and close go straight to the wrapped stream.
 */
package org.galdarix.common.file;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamProgress extends OutputStream {
	private OutputStream outstream;
	/**
	 * Cumulative count, updated only when a listener is set. Writing 3 bytes and then 5 reports 3
	 * and then 8.
	 */
	private long transferred;
	private final ProgressListener listener;

	public OutputStreamProgress(final OutputStream outstream, ProgressListener listener) {
		this.outstream = outstream;
		this.transferred = 0;
		this.listener = listener;
	}

	@Override
	public void write(int oneByte) throws IOException {
		// The delegate writes first, so a write that throws is never counted.
		outstream.write(oneByte);
		if (listener != null) {
			listener.transferred(++transferred);
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		outstream.write(buffer);
		if (listener != null) {
			listener.transferred(transferred += buffer.length);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int len) throws IOException {
		outstream.write(buffer, offset, len);
		if (listener != null) {
			listener.transferred(transferred += len);
		}
	}

	@Override
	public void flush() throws IOException {
		outstream.flush();
	}

	@Override
	public void close() throws IOException {
		outstream.close();
	}
};
