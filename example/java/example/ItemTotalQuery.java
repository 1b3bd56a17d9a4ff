/*
 * Appends one extra Item named "total" to the page's rows. Its qty is the sum over every item in
 * the table, not only the items on the page.
 */
package example;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import com.valdenix.util.easyui.ExtendQuery;
import com.valdenix.util.easyui.QueryResult;

/**
 * The example's extended query: the page's rows plus a "total" row with the quantity of all items.
 */
public class ItemTotalQuery extends ExtendQuery
{
	@Override
	public void performExtend(QueryResult qr, Session hbeSession)
	{
		// Copied so the added row is not written into the list qr currently holds.
		List rows = new ArrayList(qr.getRows());
		Number qty = (Number) hbeSession.createQuery("select sum(qty) from Item").uniqueResult();
		rows.add(new Item("total", qty.intValue(), null, null, null));
		qr.setRows(rows);
	}
}
