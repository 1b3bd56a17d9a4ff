/*
 * Runs EncryptionFactory's encrypt and decrypt on short text, on bytes that were never encrypted
 * and on 1 MB of random data, and checks that the key never appears in the arguments of any
 * openssl process started during the test.
 */
package valtatix.crypto;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;

public class EncryptionFactoryTest
{
	@Test
	public void opensslRoundTrip()
	{
		byte[] plain = "charger 42 status".getBytes();
		byte[] enc = EncryptionFactory.encrypt("k3y", plain);
		// The ciphertext must be at least as long as the plaintext and must not contain the word
		// in the clear.
		assertTrue(enc.length >= plain.length && !new String(enc).contains("charger"));
		assertArrayEquals(plain, EncryptionFactory.decrypt("k3y", enc));
		// A wrong key may give null or different bytes, and either one makes the arrays unequal.
		assertFalse(java.util.Arrays.equals(plain, EncryptionFactory.decrypt("wrong", enc)));
	}

	// Bytes that openssl did not write fail to decrypt, and the call says so.
	@Test
	public void plainTextDoesNotDecrypt()
	{
		assertNull(EncryptionFactory.decrypt("k3y", "charger 42 status".getBytes()));
	}

	// 1 MB is more than a pipe holds, on the way in and on the way out.
	@Test(timeout = 30000)
	public void largeDataRoundTrip()
	{
		byte[] plain = new byte[1 << 20];
		new java.util.Random(7).nextBytes(plain);
		assertArrayEquals(plain, EncryptionFactory.decrypt("k3y", EncryptionFactory.encrypt("k3y", plain)));
	}

	// Any local user can read a process's arguments: the key must not be among openssl's.
	@Test(timeout = 30000)
	public void keyStaysOffTheCommandLine() throws Exception
	{
		List<String> args = new CopyOnWriteArrayList<String>();
		// PIDs of processes that already existed are excluded, so only openssl processes started
		// by this test are checked.
		Set<Long> before = ProcessHandle.current().descendants().map(ProcessHandle::pid).collect(Collectors.toSet());
		// Encryption repeats on its own thread until the main loop has captured at least one
		// openssl command line, because each process may exit quickly.
		Thread t = new Thread(() -> { while (args.isEmpty()) EncryptionFactory.encrypt("s3cret", new byte[4096]); });
		t.start();
		while (args.isEmpty())
			ProcessHandle.current().descendants().filter(h -> !before.contains(h.pid())).map(ProcessHandle::info).filter(i -> i.command().orElse("").endsWith("openssl"))
					.forEach(i -> i.arguments().ifPresent(a -> args.add(String.join(" ", a))));
		t.join();
		assertFalse(args.toString(), args.toString().contains("s3cret"));
	}
}
