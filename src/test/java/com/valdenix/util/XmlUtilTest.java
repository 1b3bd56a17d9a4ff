/*
 * Parses an XML string with XmlUtil and reads text, decimal and integer values by relative and
 * absolute XPath, including a missing node and a value that does not parse.
 */
package com.valdenix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.dom4j.Element;
import org.junit.Test;

public class XmlUtilTest
{
	@Test
	public void parsesAndReadsByXpath() throws Exception
	{
		Element e = XmlUtil.stringToElement("<t><a> x y </a><n>12.50</n><i>42</i><bad>1,5</bad></t>");
		// The spaces around " x y " are trimmed, while the inner space stays.
		assertEquals("x y", XmlUtil.getStringByXpath(e, "a"));
		assertEquals(new BigDecimal("12.50"), XmlUtil.getBigDecimalByXpath(e, "n"));
		assertEquals(Integer.valueOf(42), XmlUtil.getIntegerByXpath(e, "/t/i"));
		assertEquals("", XmlUtil.getStringByXpath(e, "none"));

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			XmlUtil.main(null);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("<t><a>124 "));
	}

	@Test
	public void unparsableNumber() throws Exception
	{
		Element e = XmlUtil.stringToElement("<t><bad>1,5</bad></t>");
		// For the same text "1,5", the decimal reader returns null while the integer reader throws
		// NumberFormatException.
		assertNull(XmlUtil.getBigDecimalByXpath(e, "bad"));
		try {
			XmlUtil.getIntegerByXpath(e, "bad");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
