package com.galvavel.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands everything on to the wrapped stream; writes, flush and close may be called from several
 * threads.
 */
public class ThreadSafeOutputStream extends OutputStream {

	private final OutputStream outputStream;

	public ThreadSafeOutputStream( OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	@Override
	public synchronized void write( int b) throws IOException {
		outputStream.write( b);
	}

	@Override
	public synchronized void write( byte b[], int off, int len) throws IOException {
		outputStream.write( b, off, len);
	}

	@Override
	public synchronized void flush() throws IOException {
		outputStream.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		outputStream.close();
	}

}
