/*
 * Contract for adding restrictions from HTTP session state; QueryUtil calls it when sfEnable is
 * set.
 */
package com.valdenix.util.easyui;

import javax.servlet.http.HttpSession;

import org.hibernate.Criteria;

/**
 * Filter applied to queries based on the HTTP session; used as the session
 * filter of BasicQuery.
 */
public interface SessionFilter {
	public void applyFiler(BasicQuery query, HttpSession session, Criteria criteria);
}
