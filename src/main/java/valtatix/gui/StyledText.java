/*
 * Builds HTML strings that Swing components render as styled text: the text is wrapped in a body
 * with the chosen alignment and a span with a pixel font size.
 */
package valtatix.gui;

public class StyledText
{
	public enum Alignment {
		Left, Center, Right
	};

	public enum Style {
		Normal, Bold, Italic, Underline
	};

	private static String alignment(Alignment align)
	{
		return "style='text-align:" + align.name().toLowerCase() + "'";
	}

	private static String fontSize(int size)
	{
		return "style='font-size:" + size + "px'";
	}

	/**
	 * For example, ("1", Center, Bold, 36) gives <html><body style='text-align:center'><span
	 * style='font-size:36px'>1</span></body></html>.
	 */
	public static String format(String text, Alignment align, Style style, int size)
	{
		return "<html>" +
				"<body " + alignment(align) + ">" +
				"<span "+ fontSize(size) + ">" + text + "</span></body></html>";

	}
}
