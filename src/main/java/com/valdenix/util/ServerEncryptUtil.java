/*
 * Decrypts RSA data with a PKCS#8 private key that is read once from a file and cached in a static
 * field; the class extends ClientEncryptUtil, whose getPublicKey and encrypt methods main uses for
 * a round trip. The key is looked up by a configurable file name, falling back to rsa_512.pri in
 * the working directory, and the setters can replace the name or the cached bytes directly.
 * decryptWithBase64 without a key argument depends on that cache, so an unreadable key leaves it
 * null and decryption then fails.
 */
package com.valdenix.util;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class ServerEncryptUtil extends ClientEncryptUtil
{
	private static final Logger logger = Logger.getLogger(ServerEncryptUtil.class);

	/**
	 * A relative name resolves against the working directory; changing it has no effect once a key
	 * is cached.
	 */
	private static String KEY_PRIVATE = "rsa_512.pri";
	private static byte[] BYTE_PRIVATE = null;

	public static byte[] getPrivateKey() {
		// A failed read leaves the cache null, so the next call tries the file again.
		if (BYTE_PRIVATE == null) {
			logger.info("Loading private key from:" + KEY_PRIVATE);
			try {
				File f = new File(KEY_PRIVATE);
				if (!f.exists()) {
					logger.warn("Key file not exists:" + f.getPath() + ", curDir:" + System.getProperty("user.dir"));
					f = new File(System.getProperty("user.dir") + "/rsa_512.pri");
					logger.info("try to use default key:" + f.getPath());
				}
				BYTE_PRIVATE = org.apache.commons.io.FileUtils.readFileToByteArray(f);
			} catch (IOException e) {
				logger.info("Failed to read private key!", e);
			}
		}
		return BYTE_PRIVATE;
	}

	public static byte[] getPrivateKey(String path) {
		// path is prefixed directly, so it needs a trailing separator: "/etc/app/" gives
		// "/etc/app/rsa_512.pri". Once a key is cached, path is ignored and the cached key is
		// returned.
		String keyPath = path + KEY_PRIVATE;
		if (BYTE_PRIVATE == null) {
			logger.info("Loading private key from:" + path);
			try {
				File f = new File(keyPath);
				if (!f.exists()) {
					logger.warn("Key file not exists:" + f.getPath() + ", curDir:" + System.getProperty("user.dir"));
					f = new File(System.getProperty("user.dir") + "/rsa_512.pri");
					logger.info("try to use default key:" + f.getPath());
				}
				BYTE_PRIVATE = org.apache.commons.io.FileUtils.readFileToByteArray(f);
			} catch (IOException e) {
				logger.info("Failed to read private key!", e);
			}
		}
		return BYTE_PRIVATE;
	}

	/**
	 * 解密<br>
	 * 用私钥解密
	 * 
	 * @param privateKey PKCS#8 encoded private key
	 * @param inputData encrypted data
	 * @return decrypted data
	 * @throws Exception
	 */
	public static byte[] decrypt(byte[] privateKey, byte[] inputData) throws Exception
	{
		// 取得私钥
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);

		// 对数据解密
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		// The padding must match the encrypting side, and the input must be one block no longer
		// than the key's modulus.
		cipher.init(Cipher.DECRYPT_MODE, privateK);

		return cipher.doFinal(inputData);
	}

	public static String decryptWithBase64(String encodedBased64Data) throws Exception
	{
		byte[] decodedBytes = Base64.decodeBase64(encodedBased64Data.getBytes());
		byte[] decryptedBytes = decrypt(getPrivateKey(), decodedBytes);
		// Decrypted bytes become a string in the platform default charset.
		return new String(decryptedBytes);
	}

	public static String decryptWithBase64(byte[] privateKey, String encodedBased64Data) throws Exception
	{
		byte[] decodedBytes = Base64.decodeBase64(encodedBased64Data.getBytes());
		byte[] decryptedBytes = decrypt(privateKey, decodedBytes);
		return new String(decryptedBytes);
	}

	public static String getKEY_PRIVATE() {
		return KEY_PRIVATE;
	}

	public static void setKEY_PRIVATE(String keyPrivate) {
		KEY_PRIVATE = keyPrivate;
	}

	public static byte[] getBYTE_PRIVATE() {
		return BYTE_PRIVATE;
	}

	public static void setBYTE_PRIVATE(byte[] bytePrivate) {
		BYTE_PRIVATE = bytePrivate;
	}

	public static void main(String[] args) throws Exception
	{
		byte[] publicKey = ServerEncryptUtil.getPublicKey();
		byte[] privateKey = ServerEncryptUtil.getPrivateKey();
		// 测试字符串
		String data = "Test Pub Key Encrypt\ufffd\ufffd\u929d\u525c\ufffd\ufffd";

		// Encrypts with the inherited methods and decrypts here; the second half repeats the round
		// trip through Base64 strings, printing each encoding and its length.
		byte[] encryptedData = ServerEncryptUtil.encrypt(publicKey, data.getBytes());

		byte[] decryptedData = decrypt(privateKey, encryptedData);

		System.out.println(new String(decryptedData));

		data = "1-" + System.currentTimeMillis();
		String encoded = ServerEncryptUtil.encryptWithBase64(data);
		System.out.println("Len:" + encoded.length());
		System.out.println("Encoded:" + encoded);
		System.out.println("Decoded:" + decryptWithBase64(encoded));
		System.out.println("Second time:");
		encoded = ServerEncryptUtil.encryptWithBase64(data);
		System.out.println("Len:" + encoded.length());
		System.out.println("Encoded:" + encoded);
		System.out.println("Decoded:" + decryptWithBase64(encoded));
	}
}
