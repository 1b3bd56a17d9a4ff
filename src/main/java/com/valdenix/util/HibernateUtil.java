/*
 * Keeps one Hibernate session per thread, opened lazily from a SessionFactory built once from the
 * default configuration, and adds rollback and small query helpers. Each thread should call
 * closeSession after currentSession, because otherwise the ThreadLocal holds the session for the
 * thread's whole life.
 */
package com.valdenix.util;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

public class HibernateUtil
{
	public static final ThreadLocal session = new ThreadLocal();
	private static final Logger logger = Logger.getLogger(HibernateUtil.class);
	private static final SessionFactory sessionFactory;

	static {
		try {
			sessionFactory = new Configuration().configure().buildSessionFactory();
		} catch (Throwable ex) {
			logger.error("Initial SessionFactory creation failed.", ex);
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static Session currentSession() {
		Session s = (Session) session.get();
		if (s == null) {
			s = sessionFactory.openSession();
			session.set(s);
		}
		return s;
	}

	public static boolean closeSession() {
		boolean res = false;
		Session s = (Session) session.get();
		if (s != null) {
			try {
				s.close();
				res = true;
			} catch (Exception e) {
				logger.error("Failed to close session!", e);
			}
		}
		// Cleared even when close fails, so the next currentSession opens a fresh session.
		session.set(null);
		return res;
	}

	public static void rollbackTran(Session hs) {
		if (hs != null)
			rollbackTran(hs.getTransaction());
	}

	public static void rollbackTran(Transaction tx) {
		if (tx != null) {
			try {
				tx.rollback();
			} catch (Exception e) {
				logger.error("Failed to rollback tx!", e);
			}
		}
	}

	public static String getMySqlPwd(Session session, String password) {
		// The password is bound as a parameter rather than concatenated into the SQL.
		List res = session.createSQLQuery("select password(?)").setString(0, password.trim()).list();
		Object obj = ((res != null) && (res.size() != 0)) ? res.get(0) : null;
		if (obj != null) {
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj.getClass().isArray()) {
				// Byte array results are decoded with the platform default charset.
				return new String((byte[]) obj);
			} else {
				return String.valueOf(obj);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Object callFunc(Session session, String functionName) {
		// functionName is inserted verbatim, so "now()" yields "select now()"; only the first row
		// is returned, or null when there are no rows.
		List res = session.createSQLQuery("select " + functionName)
				.list();
		if ((res != null) && (res.size() != 0)) {
			return res.get(0);
		}
		return null;
	}

	public static boolean exists(Session hs, String entity, String[] keyValues) {
		// keyValues alternates property and value: {"code","A1","type","X"} builds "... where
		// t.code = ? and t.type = ?" and binds "A1" and "X" at positions 0 and 1; an odd length
		// fails on the missing value.
		StringBuffer sb = new StringBuffer("select 1 from " + entity + " t where ");
		for (int i = 0; i < keyValues.length; i += 2) {
			if (i > 0)
				sb.append(" and ");
			sb.append("t." + keyValues[i] + " = ?");
		}

		Query query = hs.createQuery(sb.toString());
		for (int i = 0; i < keyValues.length; i += 2) {
			query.setString(i / 2, keyValues[i + 1]);
		}
		// More than one matching row makes uniqueResult throw instead of returning true.
		if (query.uniqueResult() != null)
			return true;

		return false;
	}
}
