/*
 * Checks that text encrypted by ClientEncryptUtil with a public key decrypts through
 * ServerEncryptUtil with the matching private key, using newly generated 512-bit RSA pairs so that
 * no stored key is needed.
 */
package com.valdenix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class EncryptUtilTest
{
	private static KeyPair newPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		return g.generateKeyPair();
	}

	@Test
	public void roundTripWithKeyFilesInWorkingDir() throws Exception
	{
		// The code reads rsa_512.pub (X.509 DER) and rsa_512.pri (PKCS#8 DER) from the working dir.
		File pub = new File("rsa_512.pub"), pri = new File("rsa_512.pri");
		// The test writes and later deletes these files, so it refuses to run when either one
		// already exists rather than overwrite it.
		assertFalse(pub.exists() || pri.exists());
		KeyPair kp = newPair();
		try {
			Files.write(pub.toPath(), kp.getPublic().getEncoded());
			Files.write(pri.toPath(), kp.getPrivate().getEncoded());
			// The timestamp makes the plaintext differ from run to run.
			String text = "1-" + System.currentTimeMillis();
			String enc = ClientEncryptUtil.encryptWithBase64(text);
			assertNotEquals(text, enc);
			assertEquals(text, ServerEncryptUtil.decryptWithBase64(enc));
			ServerEncryptUtil.main(null);
		} finally {
			pub.delete();
			pri.delete();
		}
	}

	@Test
	public void wrongKeyDoesNotDecrypt() throws Exception
	{
		byte[] data = "secret".getBytes();
		byte[] enc = ClientEncryptUtil.encrypt(newPair().getPublic().getEncoded(), data);
		try {
			// The keys come from two separate pairs, so decryption either throws a
			// GeneralSecurityException, which is accepted, or must not give back the original
			// text.
			assertNotEquals("secret", new String(ServerEncryptUtil.decrypt(newPair().getPrivate().getEncoded(), enc)));
		} catch (GeneralSecurityException expected) {
		}
	}
}
