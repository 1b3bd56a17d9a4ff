/*
 * Parses XML text into a dom4j root element with external entity and DTD loading turned off, and
 * reads single values by XPath relative to an element, trimming the node text and giving empty or
 * null when no node matches.
 */
package com.valdenix.util;

import java.io.StringReader;
import java.math.BigDecimal;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtil
{
	public static Element stringToElement(String xml) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		// Do not resolve external entities or DTDs.
		try
		{
			// If the SAX parser rejects any of these features, the SAXException is wrapped in a
			// DocumentException before any parsing happens.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e)
		{
			throw new DocumentException(e);
		}
		Document doc = reader.read(new StringReader(xml));
		return doc.getRootElement();
	}

	public static String getStringByXpath(Element ele, String xpath)
	{
		Node node = ele.selectSingleNode(xpath);
		// A missing node gives an empty string, not null.
		if (node == null)
			return "";
		return node.getText().trim();
	}

	public static BigDecimal getBigDecimalByXpath(Element ele, String xpath)
	{
		Node node = ele.selectSingleNode(xpath);
		if (node == null)
			return null;
		String text = node.getText().trim();
		// The literal text null and any text BigDecimal cannot parse both give null; the second
		// case is also reported on standard error.
		if ("null".equals(text))
			return null;
		try
		{
			return new BigDecimal(text);
		} catch (Exception e)
		{
			System.err.println("Failed to convert BigDecimal:" + node.getText());
			return null;

		}
	}

	public static Integer getIntegerByXpath(Element ele, String xpath)
	{
		Node node = ele.selectSingleNode(xpath);
		if (node == null)
			return null;
		// Text that is not a valid integer throws NumberFormatException to the caller.
		return new Integer(node.getText().trim());
	}

	public static void main(String[] args)
	{
		String xml = "<t><a>124 \u929d\u525c\ufffd\ufffd</a></t>";
		try
		{
			Element e = stringToElement(xml);
			System.out.println(e.asXML());
		} catch (DocumentException e)
		{
			e.printStackTrace();
		}
	}

}
