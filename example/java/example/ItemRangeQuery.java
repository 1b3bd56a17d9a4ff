/*
 * Adds qty > 0 to the criteria given to applyCustomFilter, so items with zero or negative quantity
 * are left out.
 */
package example;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

import com.valdenix.util.easyui.CustomDateRangeQuery;

/**
 * The example's own date-range query: only items in stock.
 */
public class ItemRangeQuery extends CustomDateRangeQuery
{
	@Override
	public void applyCustomFilter(Criteria hsrCriteria)
	{
		hsrCriteria.add(Restrictions.gt("qty", 0));
	}
}
