/*
 * Round-trips data through RsaUtil with one key pair per test instance, made in the constructor.
 * Byte arrays are checked across several 117-byte blocks, objects with either key encrypting, and
 * the file streams, where each non-empty write of up to 117 bytes makes its own 128-byte block.
 */
package com.galvavel.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	public RsaUtilTest() throws Exception {
		KeyPair pair = RsaUtil.generateKeyPair();
		// Keys travel as strings, as the licence check hands them over.
		publicKey = RsaUtil.getPublicKeyFromString(RsaUtil.getKeyAsString(pair.getPublic()));
		privateKey = RsaUtil.getPrivateKeyFromString(RsaUtil.getKeyAsString(pair.getPrivate()));
	}

	@Test
	public void bytesRoundTripOverSeveralBlocks() throws Exception {
		byte[] data = new byte[1000];
		new Random(1).nextBytes(data);
		// 1000 bytes fill 8 blocks with 936 bytes and leave 64 for a ninth.
		byte[] encrypted = RsaUtil.encryptBytes(publicKey, data);
		// 117 data bytes a block: 9 whole 128-byte blocks.
		assertEquals(9 * 128, encrypted.length);
		assertArrayEquals(data, (byte[]) RsaUtil.decryptBytes(privateKey, encrypted));
	}

	@Test
	public void objectsRoundTripEitherWay() throws Exception {
		ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
		assertEquals(list, RsaUtil.decryptObject(privateKey, RsaUtil.encryptObject(publicKey, list)));
		// The licence challenge encrypts with the private key and decrypts with the public one.
		assertEquals(list, RsaUtil.decryptObject(publicKey, RsaUtil.encryptObject(privateKey, list)));
	}

	@Test
	public void fileStreamsRoundTripOverSeveralWrites() throws Exception {
		String name = new File(folder.getRoot(), "secret").getPath();
		byte[] data = new byte[300];
		new Random(2).nextBytes(data);
		OutputStream out = RsaUtil.openEncryptingOutputStream(publicKey, name);
		// Writes of 117, 0, 1 and 182 bytes give 1, 0, 1 and 2 blocks, since 182 = 117 + 65, which
		// makes the four blocks checked below.
		out.write(data, 0, 117);
		out.write(data, 117, 0);
		out.write(data[117]);
		out.write(data, 118, 182);
		out.close();
		// One block for each write of up to 117 bytes, none for the empty write.
		assertEquals(4 * 128, new File(name).length());
		// Reading one byte at a time crosses block boundaries; -1 ends the loop, and the buffer is
		// larger than the 300 bytes written.
		InputStream in = RsaUtil.openDecryptingInputStream(privateKey, name);
		byte[] read = new byte[400];
		int n = 0;
		for (int b; (b = in.read()) >= 0;) read[n++] = (byte) b;
		in.close();
		assertArrayEquals(data, Arrays.copyOf(read, n));
	}
}
