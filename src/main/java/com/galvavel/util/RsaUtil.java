package com.galvavel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * RSA helpers; keys travel as Base64 strings of their encoded form.
 */
public class RsaUtil {

	/**
	 * Returns provider names, each followed by ";", e.g. "A;B;", and also prints each one.
	 */
	public static String getProviders() {
		StringBuilder b = new StringBuilder();
		Provider prov[] = Security.getProviders();
		for ( Provider p : prov) {
			String name = p.getName();
			b.append( name + ";");
			System.out.println( "Provider = " + name);
		}
		return b.toString();
	}
	
	public static PrivateKey getPrivateKeyFromString( String keyString) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// Expects Base64 of a PKCS#8 encoding, which is what getKeyAsString produces for an RSA
		// private key.
		EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec( Base64.decode( keyString));
		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
		return privateKey;
	}

	public static PublicKey getPublicKeyFromString( String keyString) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// Expects Base64 of an X.509 SubjectPublicKeyInfo encoding, which is what getKeyAsString
		// produces for an RSA public key.
		EncodedKeySpec publicKeySpec = new X509EncodedKeySpec( Base64.decode( keyString));
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
		return publicKey;
	}

    public static OutputStream openEncryptingOutputStream( PublicKey encryptionKey, String fileName) throws IOException
    {
		return new RsaEncryptionOutputStream( encryptionKey, 
				new FileOutputStream( fileName));
    }
    
    /**
     * The caller owns the returned stream and must close it, which also closes the file.
     */
    public static InputStream openDecryptingInputStream( PrivateKey decryptionKey, String fileName) throws IOException
    {
		return new RsaDecryptionInputStream( decryptionKey, 
				new FileInputStream( fileName));
    }

    /**
     * Generates a pair of private and public RSA keys using 1024 bits.
     */
    public static KeyPair generateKeyPair() throws Exception
    {
       KeyPairGenerator keyGen = KeyPairGenerator.getInstance( "RSA");
       // The key size fixes the block size RsaDecryptionInputStream reads: 1024 bits give 128-byte
       // blocks.
       keyGen.initialize(1024);
       return keyGen.generateKeyPair();
    }

    /**
     * Given a key, encodes it as string.
     * 
     * @param key
     *            the key to be converted as a string. Should be a Public key or Private Key
     * @return a Base64 encoded string of the key
     */
    public static String getKeyAsString( Key key)
    {
    	byte keyBytes[] = key.getEncoded();
    	return new String( Base64.encode( keyBytes));
    }
    
    public static byte[] encryptBytes( Key encryptionKey, byte byteArray[]) throws IOException
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		RsaEncryptionOutputStream encryptStream = new RsaEncryptionOutputStream( encryptionKey, baos);
		encryptStream.write(byteArray);
        return baos.toByteArray();
    }

    /**
     * Returns the decrypted bytes as a byte[], even though the declared type is Object.
     */
    public static Object decryptBytes( Key decryptionKey, byte byteArray[]) 
    		throws OptionalDataException, ClassNotFoundException, IOException
    {
		ByteArrayInputStream bais = new ByteArrayInputStream( byteArray);
		RsaDecryptionInputStream decryptStream = new RsaDecryptionInputStream( decryptionKey, bais);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte tbuf[] = new byte[1024];
			// read(byte[]) returns -1 at end of stream, which ends the loop.
			for( int b; ( b = decryptStream.read( tbuf)) >= 0 ; ) {
				bos.write( tbuf, 0, b);
			}
			return bos.toByteArray();

   }

    /**
     * Encrypts an object and then encodes as string with with Base64
     *
     * @param encryptionKey
     *            the key to be used to encrypt the object. Should be a PublicKey
     * @param s
     *            the object to be encrypted
     * @return the encrypted object as an encoded string
     */
    public static String encryptObject( Key encryptionKey, Serializable s) throws IOException
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		RsaEncryptionOutputStream encryptStream = new RsaEncryptionOutputStream( encryptionKey, baos);
		ObjectOutputStream oos = new ObjectOutputStream( encryptStream);
        oos.writeObject( s);
        // Close before reading baos: ObjectOutputStream buffers its output, and close also closes
        // the encrypting stream beneath it.
        oos.close();
        byte[] byteArray = baos.toByteArray();
        return new String( Base64.encode( byteArray));
    }

    /**
     * Decodes a Base64 string and decrypts the object it contains
     *
     * @param decryptionKey
     *            the key to be used to decrypt the object
     * @param s
     *            the encrypted object as an encoded string
     * @return the decrypted object
     */
    public static Object decryptObject( Key decryptionKey, String s) 
    		throws OptionalDataException, ClassNotFoundException, IOException
    {
		// Reverses encryptObject: decode the Base64, decrypt block by block, then deserialize a
		// single object.
		byte[] byteArray = Base64.decode( s);
		ByteArrayInputStream bais = new ByteArrayInputStream( byteArray);
		RsaDecryptionInputStream decryptStream = new RsaDecryptionInputStream( decryptionKey, bais);
		ObjectInputStream ois = new ObjectInputStream( decryptStream);
        Object o = ois.readObject();
        // Closing also closes the byte array source.
        decryptStream.close();
        return o;
    }
}
