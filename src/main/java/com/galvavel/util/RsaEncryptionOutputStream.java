package com.galvavel.util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts data as it is written to the stream, in the blocks RsaDecryptionInputStream reads.
 */
public class RsaEncryptionOutputStream extends OutputStream {

	private Cipher cipher;
	private OutputStream outputStream;
	/**
	 * Each encrypt handles one RSA block; a 1024-bit key gives 128-byte ciphertext blocks, and
	 * PKCS#1 padding takes 11 bytes of them, leaving 117 bytes of data.
	 */
	private static final int MAX_DATA_LENGTH = 128 - 11;

	/**
	 * Crypto setup failures are rethrown as IOException so callers only handle one exception type.
	 */
	public RsaEncryptionOutputStream( Key encryptionKey , OutputStream outputStream ) throws IOException
	{
		try {
			// Setup cipher to encrypt using the given key
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init( Cipher.ENCRYPT_MODE, encryptionKey);
			this.outputStream = outputStream;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			throw new IOException( e.getMessage());
		}
	}

	@Override
	public void write( int b) throws IOException {
		write( new byte[] { (byte)b }, 0, 1);
	}

	/**
	 * Writes the data at once, as whole blocks of at most MAX_DATA_LENGTH bytes each. No block is
	 * written for no data, since the reader takes an empty block for the end of the stream.
	 */
	@Override
	public void write( byte b[], int off, int len) throws IOException {
		for ( int i = 0; i < len; i += MAX_DATA_LENGTH) {
			try {
				outputStream.write( cipher.doFinal( b, off + i, Math.min( MAX_DATA_LENGTH, len - i)));
			} catch (IllegalBlockSizeException | BadPaddingException e) {
				throw new IOException( e.getMessage());
			}
		}
	}

	@Override
	public void close() throws IOException {
		outputStream.close();
	}

}
