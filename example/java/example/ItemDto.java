/*
 * Turns an Item into a label such as "Pen x3" and records the locale's language, such as "en". It
 * fills and returns the same instance.
 */
package example;

import java.util.Locale;

import com.valdenix.util.I18nDtoInterface;

/**
 * Output DTO of the example: the item's name and quantity as one label, and the request's language.
 */
public class ItemDto implements I18nDtoInterface<ItemDto>
{
	private String	label;
	private String	lang;


	@Override
	public ItemDto convert(Object o, Locale locale)
	{
		// Anything but an Item throws ClassCastException.
		Item item = (Item) o;
		label = item.getName() + " x" + item.getQty();
		lang = locale.getLanguage();
		return this;
	}
}
