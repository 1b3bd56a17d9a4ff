/*
 * Encrypts text for the holder of the matching private key. getPublicKey reads and caches the key
 * bytes. encrypt builds an RSA public key from them and runs a PKCS#1 v1.5 cipher.
 * encryptWithBase64 chains the two and Base64-encodes the cipher text. The cached bytes are
 * static, so the first successful read decides the key for the rest of the class's life.
 */
package com.valdenix.util;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * RSA encryption with the public key; ServerEncryptUtil adds decryption with the private key.
 */
public class ClientEncryptUtil
{
	private static final Logger logger = Logger.getLogger(ClientEncryptUtil.class);

	/**
	 * A relative path, resolved against the process working directory.
	 */
	private static String KEY_PUBLIC = "rsa_512.pub";
	private static byte[] BYTE_PUBLIC = null;

	/**
	 * X.509 encoded public key read from KEY_PUBLIC, falling back to rsa_512.pub in the working
	 * directory. Read once and cached; null when it cannot be read.
	 */
	public static byte[] getPublicKey() {
		if (BYTE_PUBLIC == null) {
			logger.info("Loading public key from:" + KEY_PUBLIC);
			try {
				File f = new File(KEY_PUBLIC);
				if (!f.exists()) {
					logger.warn("Key file not exists:" + f.getPath() + ", curDir:" + System.getProperty("user.dir"));
					f = new File(System.getProperty("user.dir") + "/rsa_512.pub");
					logger.info("try to use default key:" + f.getPath());
				}
				// A failed read leaves BYTE_PUBLIC null, so the next call tries the file again
				// instead of caching the failure.
				BYTE_PUBLIC = org.apache.commons.io.FileUtils.readFileToByteArray(f);
			} catch (IOException e) {
				logger.info("Failed to read public key!", e);
			}
		}
		return BYTE_PUBLIC;
	}

	/**
	 * Encrypts with the public key (RSA/ECB/PKCS1Padding, as ServerEncryptUtil.decrypt expects).
	 * 
	 * @param publicKey X.509 encoded public key
	 * @param inputData plain data
	 * @return encrypted data
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] publicKey, byte[] inputData) throws Exception
	{
		// A null key from getPublicKey fails here with NullPointerException. Bytes that are not an
		// X.509 key fail in generatePublic with InvalidKeySpecException.
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicK = keyFactory.generatePublic(x509KeySpec);

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicK);

		// PKCS#1 padding uses 11 bytes of each block, so a key of k bytes encrypts at most k - 11
		// bytes in one call. For example, a 1024-bit (128-byte) key takes at most 117 bytes, and
		// longer input throws IllegalBlockSizeException.
		return cipher.doFinal(inputData);
	}

	/**
	 * Encrypts the text's bytes (platform charset, as decryptWithBase64 decodes them) and returns
	 * the result Base64 encoded.
	 */
	public static String encryptWithBase64(String data) throws Exception
	{
		byte[] encryptedBytes = encrypt(getPublicKey(), data.getBytes());
		return Base64.encodeBase64String(encryptedBytes);
	}
}
