/*
 * Basic query whose subclasses add their own restrictions to a Hibernate Criteria.
 */
package com.valdenix.util.easyui;

import org.hibernate.Criteria;

public abstract class CustomQuery extends BasicQuery
{
	public abstract void applyCustomFilter(Criteria hsrCriteria);

}
