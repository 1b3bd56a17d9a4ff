/*
 * Opens JDBC connections from a container DataSource found through JNDI and closes JDBC resources,
 * logging failures instead of throwing. It also holds two package-name settings, empty by default.
 * The grid and combo servlets use the DTO package when they create output DTOs by name. Every
 * member is static, so these settings are shared by the whole process.
 */
package com.valdenix.util.easyui;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DbUtil
{
	private static final Logger	logger					= Logger.getLogger(DbUtil.class);
	private static String		defaultDbModelPackage	= "";
	private static String		defaultDtoPackage		= "";


	/**
	 * Uses a fixed data source name; any failure is logged and null returned, so callers must
	 * check for null.
	 */
	public static Connection getConnection()
	{
		String jndiName = "jdbc/SC_DS";
		try
		{
			return getConnectionByJndi(jndiName);
		}
		catch (Exception e)
		{
			logger.error("Failed to create connection:" + jndiName, e);
			return null;
		}
	}


	/**
	 * Builds a new InitialContext on each call and resolves jndiName under java:/comp/env, so the
	 * name is relative, as in jdbc/SC_DS.
	 */
	public static Connection getConnectionByJndi(String jndiName) throws SQLException, NamingException
	{
		InitialContext inc = new InitialContext();
		Context envContext = (Context) inc.lookup("java:/comp/env");

		DataSource ds = (DataSource) envContext.lookup(jndiName);
		return ds.getConnection();
	}


	/**
	 * Closes the result set, then the statement, then the connection, each in its own try so one
	 * failure does not stop the rest; any argument may be null.
	 */
	public static void closeResource(Connection conn, Statement st, ResultSet rs)
	{
		try
		{
			if (rs != null)
			{
				rs.close();
			}
		}
		catch (Exception e)
		{
			logger.warn("Failed to close ResultSet!");
		}

		try
		{
			if (st != null)
			{
				st.close();
			}
		}
		catch (Exception e)
		{
			logger.warn("Failed to close Statement!");
		}

		try
		{
			if (conn != null)
			{
				conn.close();
			}
		}
		catch (Exception e)
		{
			logger.warn("Failed to close Connection!");
		}
	}

	public static String getDefaultDbModelPackage()
	{
		return defaultDbModelPackage;
	}

	public static void setDefaultDbModelPackage(String defaultDbModelPackage)
	{
		DbUtil.defaultDbModelPackage = defaultDbModelPackage;
	}

	public static String getDefaultDtoPackage()
	{
		return defaultDtoPackage;
	}

	public static void setDefaultDtoPackage(String defaultDtoPackage)
	{
		DbUtil.defaultDtoPackage = defaultDtoPackage;
	}
}
