/*
 * Checks that StyledText.format wraps the text in an HTML body carrying the alignment and a span
 * carrying the font size in pixels.
 */
package valtatix.gui;

import static org.junit.Assert.*;

import org.junit.Test;

public class StyledTextTest
{
	@Test
	public void formatsHtml()
	{
		assertEquals("<html><body style='text-align:center'><span style='font-size:24px'>Hi</span></body></html>",
				StyledText.format("Hi", StyledText.Alignment.Center, StyledText.Style.Bold, 24));
	}
}
