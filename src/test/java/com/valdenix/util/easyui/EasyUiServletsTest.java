/*
 * Seeds the Item table with five known rows, starts the example web app once for the class, and
 * checks the JSON from /grid and /combo and the CSV from /export. The cases cover paging, filters,
 * range and effective-date queries, custom query classes, a static session filter, refused
 * requests, and DbUtil connections inside and outside the web app.
 */
package com.valdenix.util.easyui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdenix.util.HibernateUtil;

import example.Item;
import example.JettyMain;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EasyGrid, EasyCombo and Export served by Jetty from the example web app, over MariaDB rows.
 */
public class EasyUiServletsTest
{
	static Server	server;
	static String	base;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The rows are committed and the session closed before Jetty starts, so the servlets read
		// committed data.
		Session hs = HibernateUtil.currentSession();
		hs.beginTransaction();
		hs.createQuery("delete from Item").executeUpdate();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// Each string holds name, qty, creDttm, effDate and expDate, separated by spaces.
		for (String r : new String[] { "apple 5 2024-01-01 2020-01-01 2030-12-31", "banana 0 2024-02-01 2020-01-01 2021-12-31",
				"cherry 7 2024-03-01 2025-01-01 2030-12-31", "date 3 2024-04-01 2023-01-01 2023-12-31", "elder 9 2024-05-01 2020-01-01 2030-12-31" })
		{
			String[] v = r.split(" ");
			hs.save(new Item(v[0], Integer.parseInt(v[1]), f.parse(v[2]), f.parse(v[3]), f.parse(v[4])));
		}
		hs.getTransaction().commit();
		HibernateUtil.closeSession();
		int port;
		try (ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		server = JettyMain.start(port);
		base = "http://localhost:" + port;
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		server.stop();
	}

	static String get(String path) throws Exception
	{
		try (InputStream in = new URL(base + path).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** total and the rows' names (or DTO labels) of a grid query on Item */
	static String grid(String q) throws Exception
	{
		// Each row adds its name, or its label when it has no name, followed by a comma;
		// "5:cherry,date," means a total of 5 with those two rows on the page.
		JSONObject o = new JSONObject(get("/grid?queryTarget=Item&" + q));
		StringBuilder sb = new StringBuilder(o.getInt("total") + ":");
		for (Object r : o.getJSONArray("rows"))
			sb.append(((JSONObject) r).has("name") ? ((JSONObject) r).get("name") : ((JSONObject) r).get("label")).append(',');
		return sb.toString();
	}

	/**
	 * Of the seeded rows, only banana and cherry have a creDttm inside this range.
	 */
	static final String	RANGE	= "&dateField=creDttm&fromDate=2024-02-01%2000:00:00&toDate=2024-03-31%2000:00:00";

	@Test
	public void grid() throws Exception
	{
		// Sorted names are apple, banana, cherry, date, elder, so page 2 at two rows per page
		// holds cherry and date, while the total still counts all five.
		assertEquals("5:cherry,date,", grid("queryType=BasicQuery&page=2&rows=2&sort=name&order=asc"));
		assertEquals("1:banana,", grid("queryType=BasicQuery&filterBy=name&keyword=b%25"));
		assertEquals("1:cherry,", grid("queryType=BasicQuery&filterBy=qty@int&keyword=7"));
		assertEquals("1:date,", grid("queryType=BasicQuery&filterBy=creDttm@date@yyyy-MM-dd&keyword=2024-04-01"));
		String rules = URLEncoder.encode("[{\"field\":\"qty\",\"op\":\"greater\",\"value\":\"4\"}]", "UTF-8");
		// Only apple (5), cherry (7) and elder (9) have a qty greater than 4.
		assertEquals("3:apple,cherry,elder,", grid("queryType=BasicQuery&sort=name&order=asc&filterRules=" + rules));
		assertEquals("2:banana,cherry,", grid("queryType=DateRangeQuery&sort=name&order=asc" + RANGE));
		// the example's CustomDateRangeQuery adds qty > 0 to the range
		assertEquals("1:cherry,", grid("queryType=example.ItemRangeQuery" + RANGE));
		// Only apple and elder have an effective period that contains the given date; with ItemDto
		// each row carries a label of the name, " x" and the qty in place of a name.
		assertEquals("2:apple x5,elder x9,",
				grid("queryType=EffExpDateQuery&date=2022-06-01&dateFormat=yyyy-MM-dd&sort=name&order=asc&outputDto=ItemDto"));
		// The total is 1, yet an extra entry named total follows apple in the rows.
		assertEquals("1:apple,total,", grid("queryType=example.ItemTotalQuery&filterBy=name&keyword=apple"));
		// The filter is static and adds name != apple to every BasicQuery while it is set, so the
		// total drops to 4 and banana sorts first; the finally block resets it for the other
		// tests.
		BasicQuery.setSessionFilter((q, s, c) -> c.add(Restrictions.ne("name", "apple")));
		try
		{
			assertEquals("4:banana,", grid("queryType=BasicQuery&rows=1&page=1&sort=name&order=asc"));
			assertEquals("5:apple,", grid("queryType=BasicQuery&rows=1&page=1&sort=name&order=asc&sfEnable=false"));
		}
		finally
		{
			BasicQuery.setSessionFilter(null);
		}
		// A query type that cannot be resolved gives failure code 001, while a known type with a
		// missing target or an unusable field gives an empty result with code 002.
		assertEquals("{\"success\":false,\"msgCode\":\"001\",\"msg\":\"Failed to process the request.\"}", get("/grid?queryType=Nope"));
		String refused = "{\"total\":0,\"rows\":[],\"msgCode\":\"002\"}";
		assertEquals(refused, get("/grid?queryType=BasicQuery"));
		assertEquals(refused, get("/grid?queryType=EffExpDateQuery&queryTarget=Item&effDateField=1%20or%201"));
	}

	@Test
	public void targetInModelPackageOnly() throws Exception
	{
		// With the default model package set to example., the qualified name is accepted and all
		// five rows are counted.
		assertEquals(5, new JSONObject(get("/grid?queryType=BasicQuery&queryTarget=example.Item")).getInt("total"));
		// an app whose model package is another one: the mapped example.Item is outside it
		DbUtil.setDefaultDbModelPackage("com.valdenix.model.");
		try
		{
			assertEquals("{\"total\":0,\"rows\":[],\"msgCode\":\"002\"}", get("/grid?queryType=BasicQuery&queryTarget=example.Item"));
			assertEquals("Invalid request!", get("/export?queryType=BasicQuery&queryTarget=example.Item").trim());
		}
		finally
		{
			DbUtil.setDefaultDbModelPackage("example.");
		}
	}

	@Test
	public void combo() throws Exception
	{
		JSONArray a = new JSONArray(get("/combo?queryType=BasicQuery&queryTarget=Item&sort=name&order=desc"));
		assertEquals(5, a.length());
		assertEquals("elder", a.getJSONObject(0).get("name"));
	}

	@Test
	public void export() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/export?queryTarget=Item&queryType=example.ItemRangeQuery&csvFileName=items" + RANGE)
				.openConnection();
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The file name is csvFileName, an underscore, a suffix of digits, dashes and spaces, then
		// .csv.
		assertTrue(c.getHeaderField("Content-Disposition").matches("attachment; filename=\"items_[-0-9 ]+\\.csv\""));
		String[] lines = body.split("\n");
		assertEquals(2, lines.length);
		assertEquals("\uFEFFcreDttm,effDate,expDate,id,name,qty", lines[0]);
		// Dates are written as yyyy-MM-dd HH:mm; the id column between them is not checked.
		assertTrue(lines[1], lines[1].startsWith("2024-03-01 00:00,2025-01-01 00:00,2030-12-31 00:00,") && lines[1].endsWith(",cherry,7"));
		assertEquals("Invalid request.", get("/export?queryType=Nope&queryTarget=Item"));
		assertEquals("Invalid request!", get("/export?queryType=BasicQuery").trim());
	}

	@Test
	public void dbUtilInJetty() throws Exception
	{
		// handle runs the lambda inside the web app's context, so DbUtil can look up its
		// connection there; the one-element array carries the value out of the lambda.
		int[] one = new int[1];
		((WebAppContext) server.getHandler()).handle(() -> {
			try (Connection c = DbUtil.getConnection(); ResultSet rs = c.createStatement().executeQuery("select 1"))
			{
				rs.next();
				one[0] = rs.getInt(1);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		assertEquals(1, one[0]);
		// outside the web app there is no java:comp/env: logged, and null
		assertNull(DbUtil.getConnection());
	}
}
