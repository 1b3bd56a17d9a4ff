package valtatix.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class EncryptionFactoryTest
{
	@Test
	public void opensslRoundTrip()
	{
		byte[] plain = "charger 42 status".getBytes();
		byte[] enc = EncryptionFactory.encrypt("k3y", plain);
		assertTrue(enc.length >= plain.length && !new String(enc).contains("charger"));
		assertArrayEquals(plain, EncryptionFactory.decrypt("k3y", enc));
		assertFalse(java.util.Arrays.equals(plain, EncryptionFactory.decrypt("wrong", enc)));
	}
}
