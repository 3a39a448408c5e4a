/*
 * Decrypts a stream of RSA/ECB/PKCS1 blocks lazily. read pulls up to 128 ciphertext bytes from the
 * wrapped stream, and fillBuffer decrypts them in one doFinal call. read then hands out the
 * plaintext byte by byte until the buffer is used up, at which point the next block is fetched.
 */
package com.galvavel.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Decrypts data as it is read from the stream.
 */
public class RsaDecryptionInputStream extends InputStream {

	private Cipher cipher;
	private InputStream inputStream;
	/**
	 * 128 bytes is the ciphertext length of one block under a 1024-bit RSA key, which is the key
	 * size RsaUtil.generateKeyPair produces.
	 */
	private byte encryptedBuffer[] = new byte[ 128 ];
	private byte decryptedBuffer[];
	private int readPos = 0;
	
	public RsaDecryptionInputStream( Key decryptionKey , InputStream inputStream ) throws IOException
	{
		try {
			// Setup cipher to decrypt using the given key
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init( Cipher.DECRYPT_MODE, decryptionKey);
			this.inputStream = inputStream;
		} catch (NoSuchAlgorithmException e) {
			throw new IOException( e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new IOException( e.getMessage());
		} catch (InvalidKeyException e) {
			throw new IOException( e.getMessage());
		}
	}
		
	private byte[] fillBuffer() throws IOException 
	{
		int i=0;
		while (i < 128 ) {
			int b = inputStream.read();
		    if (b == -1) {
		        break;
		    }
		    encryptedBuffer[i++] = (byte)b;
		}
		byte result[] = null;
		// Zero bytes read means the wrapped stream is exhausted, so null is returned and read
		// reports end of stream.
		if (i != 0) {
			try {
				result = cipher.doFinal( encryptedBuffer, 0, i);
			} catch (IllegalBlockSizeException e) {
				throw new IOException( e.getMessage());
			} catch (BadPaddingException e) {
				throw new IOException( e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	@Override
	public int read() throws IOException {
		if( (decryptedBuffer == null) || (readPos >= decryptedBuffer.length) ) {
			readPos = 0;
			decryptedBuffer = fillBuffer();
		}
		int result;
		if ( ( decryptedBuffer == null ) || (decryptedBuffer.length == 0) ) {
			result = -1;
		} else {
			// Masking turns the signed byte into the range 0..255, so a plaintext byte 0xFF
			// returns 255 rather than colliding with the -1 end marker.
			result = decryptedBuffer[ readPos++] & 0xFF;
		}
		return result;
	}

}
