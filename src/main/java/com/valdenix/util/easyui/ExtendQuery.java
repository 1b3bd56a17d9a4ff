/*
 * Basic query whose subclasses post-process a QueryResult with a Hibernate session.
 */
package com.valdenix.util.easyui;

import org.hibernate.Session;

public abstract class ExtendQuery extends BasicQuery
{
	public abstract void performExtend(QueryResult qr, Session hbeSession);

}
