/*
 * Exercises HibernateUtil's session, password, function and existence helpers, and Envers
 * revisions for example.Item, against MariaDB. Each test takes HibernateUtil's current session,
 * and the @After method closes it after every test.
 */
package com.valdenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import example.Item;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.synchronization.AuditProcessManager;
import org.junit.After;
import org.junit.Test;

/**
 * HibernateUtil helpers and Envers auditing of the example entity, on MariaDB.
 */
public class HibernateUtilTest
{
	@After
	public void close()
	{
		HibernateUtil.closeSession();
	}

	@Test
	public void helpers() throws Exception
	{
		Session hs = HibernateUtil.currentSession();
		// MariaDB's PASSWORD(): "*" and the hex of SHA1(SHA1(password))
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// The expected value is built here the same way, as "*" and 40 uppercase hex digits of
		// SHA-1 applied twice; the call passes " secret " with spaces, so the two match only if
		// the helper drops them.
		assertEquals(String.format("*%040X", new BigInteger(1, sha1.digest(sha1.digest("secret".getBytes())))),
				HibernateUtil.getMySqlPwd(hs, " secret "));
		assertTrue(String.valueOf(HibernateUtil.callFunc(hs, "version()")).contains("MariaDB"));
		String name = "hu-" + System.nanoTime();
		hs.beginTransaction();
		hs.save(new Item(name, 1, new Date(), null, null));
		// flush sends the insert inside the open transaction, so the exists query can see the row
		// before the rollback removes it.
		hs.flush();
		assertTrue(HibernateUtil.exists(hs, "Item", new String[] { "name", name }));
		HibernateUtil.rollbackTran(hs);
		assertFalse(HibernateUtil.exists(hs, "Item", new String[] { "name", name }));
	}

	@Test
	public void auditProcessPerTransaction()
	{
		// the project's class, not hibernate-envers' own of the same name
		assertTrue(AuditProcessManager.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("/target/classes/"));
		Session hs = HibernateUtil.currentSession();
		hs.beginTransaction();
		Item a = new Item("audit-a", 1, new Date(), null, null), b = new Item("audit-b", 2, new Date(), null, null);
		hs.save(a);
		hs.save(b);
		hs.getTransaction().commit();
		hs.beginTransaction();
		Item c = new Item("audit-c", 3, new Date(), null, null);
		hs.save(c);
		hs.getTransaction().commit();
		// a and b were committed in one transaction, so they share the same revision list, while
		// c's separate commit gives it a different one.
		assertEquals(AuditReaderFactory.get(hs).getRevisions(Item.class, a.getId()), AuditReaderFactory.get(hs).getRevisions(Item.class, b.getId()));
		assertNotEquals(AuditReaderFactory.get(hs).getRevisions(Item.class, a.getId()), AuditReaderFactory.get(hs).getRevisions(Item.class, c.getId()));
	}
}
