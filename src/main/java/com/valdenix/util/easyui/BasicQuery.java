/*
 * Holds the paging, sorting and filtering parameters for one data request. The grid, combo and
 * export servlets create it by name from the request's query type. Up to ten numbered filter slots
 * each pair a field name with a keyword and a likeQuery flag. isFilter, isPaging and isSorting
 * tell the query code which of these parts are set. One SessionFilter is stored statically and
 * shared by every instance, and sfEnable is a separate flag kept on each instance.
 */
package com.valdenix.util.easyui;

import com.valdenix.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

public class BasicQuery
{
	/**
	 * Static, so a value set through setSessionFilter is seen by every BasicQuery and subclass
	 * instance; it stays null until something sets it.
	 */
	private static SessionFilter	sessionFilter	= null;

	/**
	 * Page size; paging is on only when both this and page are above zero, see isPaging.
	 */
	private int						rows;
	/**
	 * One-based page number: getFirstRecord turns page 1 into offset zero.
	 */
	private int						page;
	private String					queryTarget;
	private String					queryType;
	private String					sort;
	private String					order;
	/**
	 * First filter slot, used with keyword and likeQuery; the slot counts only when both the field
	 * name and the keyword are non-empty.
	 */
	private String					filterBy;
	private String					keyword;
	/**
	 * Every likeQuery flag starts true and stays so unless the caller sets it false.
	 */
	private boolean					likeQuery		= true;
	/**
	 * Slots 2 to 10 repeat the first slot's three fields, and isFilter checks all ten.
	 */
	private String					filterBy2;
	private String					keyword2;
	private boolean					likeQuery2		= true;
	private String					filterBy3;
	private String					keyword3;
	private boolean					likeQuery3		= true;
	private String					filterBy4;
	private String					keyword4;
	private boolean					likeQuery4		= true;
	private String					filterBy5;
	private String					keyword5;
	private boolean					likeQuery5		= true;
	private String					filterBy6;
	private String					keyword6;
	private boolean					likeQuery6		= true;
	private String					filterBy7;
	private String					keyword7;
	private boolean					likeQuery7		= true;
	private String					filterBy8;
	private String					keyword8;
	private boolean					likeQuery8		= true;
	private String					filterBy9;
	private String					keyword9;
	private boolean					likeQuery9		= true;
	private String					filterBy10;
	private String					keyword10;
	private boolean					likeQuery10		= true;
	/**
	 * Starts true and is kept per instance, next to the shared sessionFilter.
	 */
	private boolean					sfEnable		= true;
	/**
	 * Kept as the raw string given; isFilter never reads it, so a query with only filterRules
	 * still reports no filter.
	 */
	private String					filterRules;


	public void applyFromHttpRequest(HttpServletRequest hsr)
	{

	}

	/**
	 * Turns the one-based page into a zero-based row offset: page 3 with rows 20 gives (3 - 1) *
	 * 20 = 40, so the 41st row comes first. Read it only when isPaging is true.
	 */
	public int getFirstRecord()
	{
		if (page > 0)
		{
			return (page - 1) * rows;
		}

		return 1;
	}

	/**
	 * Needs both a positive page size and a positive page: rows 20 with page 0 gives false, so no
	 * paging is applied.
	 */
	public boolean isPaging()
	{
		if (rows > 0 && page > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * True when sort holds a non-empty name; order is not checked here.
	 */
	public boolean isSorting()
	{
		return StringUtil.isEmpty(sort) ? false : true;
	}

	/**
	 * Returns true as soon as any of the ten slots has both a field name and a keyword. A slot
	 * with only one side is ignored, so filterBy3 set with keyword3 empty adds nothing.
	 */
	public boolean isFilter()
	{
		if ((!StringUtil.isEmpty(filterBy) && !StringUtil.isEmpty(keyword))
				|| (!StringUtil.isEmpty(filterBy2) && !StringUtil.isEmpty(keyword2))
				|| (!StringUtil.isEmpty(filterBy3) && !StringUtil.isEmpty(keyword3))
				|| (!StringUtil.isEmpty(filterBy4) && !StringUtil.isEmpty(keyword4))
				|| (!StringUtil.isEmpty(filterBy5) && !StringUtil.isEmpty(keyword5))
				|| (!StringUtil.isEmpty(filterBy6) && !StringUtil.isEmpty(keyword6))
				|| (!StringUtil.isEmpty(filterBy7) && !StringUtil.isEmpty(keyword7))
				|| (!StringUtil.isEmpty(filterBy8) && !StringUtil.isEmpty(keyword8))
				|| (!StringUtil.isEmpty(filterBy9) && !StringUtil.isEmpty(keyword9))
				|| (!StringUtil.isEmpty(filterBy10) && !StringUtil.isEmpty(keyword10)))
		{
			return true;
		}

		return false;
	}

	public int getRows()
	{
		return rows;
	}

	public void setRows(int rows)
	{
		this.rows = rows;
	}

	public int getPage()
	{
		return page;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	public String getSort()
	{
		return sort;
	}

	public void setSort(String sort)
	{
		this.sort = sort;
	}

	public String getOrder()
	{
		return order;
	}

	public void setOrder(String order)
	{
		this.order = order;
	}

	public String getFilterBy()
	{
		return filterBy;
	}

	public void setFilterBy(String filterBy)
	{
		this.filterBy = filterBy;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}


	public String getQueryTarget()
	{
		return queryTarget;
	}

	public void setQueryTarget(String queryTarget)
	{
		this.queryTarget = queryTarget;
	}

	public String getQueryType()
	{
		return queryType;
	}

	public void setQueryType(String queryType)
	{
		this.queryType = queryType;
	}

	public boolean isLikeQuery()
	{
		return likeQuery;
	}


	public void setLikeQuery(boolean likeQuery)
	{
		this.likeQuery = likeQuery;
	}

	public String getFilterBy2()
	{
		return filterBy2;
	}

	public void setFilterBy2(String filterBy2)
	{
		this.filterBy2 = filterBy2;
	}

	public String getKeyword2()
	{
		return keyword2;
	}

	public void setKeyword2(String keyword2)
	{
		this.keyword2 = keyword2;
	}

	public boolean isLikeQuery2()
	{
		return likeQuery2;
	}

	public void setLikeQuery2(boolean likeQuery2)
	{
		this.likeQuery2 = likeQuery2;
	}

	public String getFilterBy3()
	{
		return filterBy3;
	}

	public void setFilterBy3(String filterBy3)
	{
		this.filterBy3 = filterBy3;
	}

	public String getKeyword3()
	{
		return keyword3;
	}

	public void setKeyword3(String keyword3)
	{
		this.keyword3 = keyword3;
	}

	public boolean isLikeQuery3()
	{
		return likeQuery3;
	}

	public void setLikeQuery3(boolean likeQuery3)
	{
		this.likeQuery3 = likeQuery3;
	}

	public String getFilterBy4()
	{
		return filterBy4;
	}

	public void setFilterBy4(String filterBy4)
	{
		this.filterBy4 = filterBy4;
	}

	public String getKeyword4()
	{
		return keyword4;
	}

	public void setKeyword4(String keyword4)
	{
		this.keyword4 = keyword4;
	}

	public boolean isLikeQuery4()
	{
		return likeQuery4;
	}

	public void setLikeQuery4(boolean likeQuery4)
	{
		this.likeQuery4 = likeQuery4;
	}

	public String getFilterBy5()
	{
		return filterBy5;
	}

	public void setFilterBy5(String filterBy5)
	{
		this.filterBy5 = filterBy5;
	}

	public String getKeyword5()
	{
		return keyword5;
	}

	public void setKeyword5(String keyword5)
	{
		this.keyword5 = keyword5;
	}

	public boolean isLikeQuery5()
	{
		return likeQuery5;
	}

	public void setLikeQuery5(boolean likeQuery5)
	{
		this.likeQuery5 = likeQuery5;
	}

	public String getFilterBy6()
	{
		return filterBy6;
	}

	public void setFilterBy6(String filterBy6)
	{
		this.filterBy6 = filterBy6;
	}

	public String getKeyword6()
	{
		return keyword6;
	}

	public void setKeyword6(String keyword6)
	{
		this.keyword6 = keyword6;
	}

	public boolean isLikeQuery6()
	{
		return likeQuery6;
	}

	public void setLikeQuery6(boolean likeQuery6)
	{
		this.likeQuery6 = likeQuery6;
	}

	public String getFilterBy7()
	{
		return filterBy7;
	}

	public void setFilterBy7(String filterBy7)
	{
		this.filterBy7 = filterBy7;
	}

	public String getKeyword7()
	{
		return keyword7;
	}

	public void setKeyword7(String keyword7)
	{
		this.keyword7 = keyword7;
	}

	public boolean isLikeQuery7()
	{
		return likeQuery7;
	}

	public void setLikeQuery7(boolean likeQuery7)
	{
		this.likeQuery7 = likeQuery7;
	}

	public String getFilterBy8()
	{
		return filterBy8;
	}

	public void setFilterBy8(String filterBy8)
	{
		this.filterBy8 = filterBy8;
	}

	public String getKeyword8()
	{
		return keyword8;
	}

	public void setKeyword8(String keyword8)
	{
		this.keyword8 = keyword8;
	}

	public boolean isLikeQuery8()
	{
		return likeQuery8;
	}

	public void setLikeQuery8(boolean likeQuery8)
	{
		this.likeQuery8 = likeQuery8;
	}

	public String getFilterBy9()
	{
		return filterBy9;
	}

	public void setFilterBy9(String filterBy9)
	{
		this.filterBy9 = filterBy9;
	}

	public String getKeyword9()
	{
		return keyword9;
	}

	public void setKeyword9(String keyword9)
	{
		this.keyword9 = keyword9;
	}

	public boolean isLikeQuery9()
	{
		return likeQuery9;
	}

	public void setLikeQuery9(boolean likeQuery9)
	{
		this.likeQuery9 = likeQuery9;
	}

	public String getFilterBy10()
	{
		return filterBy10;
	}

	public void setFilterBy10(String filterBy10)
	{
		this.filterBy10 = filterBy10;
	}

	public String getKeyword10()
	{
		return keyword10;
	}

	public void setKeyword10(String keyword10)
	{
		this.keyword10 = keyword10;
	}

	public boolean isLikeQuery10()
	{
		return likeQuery10;
	}

	public void setLikeQuery10(boolean likeQuery10)
	{
		this.likeQuery10 = likeQuery10;
	}

	/**
	 * Static accessors; setting a value replaces the filter for all instances at once.
	 */
	public static SessionFilter getSessionFilter()
	{
		return sessionFilter;
	}

	public static void setSessionFilter(SessionFilter sessionFilter)
	{
		BasicQuery.sessionFilter = sessionFilter;
	}

	public boolean isSfEnable()
	{
		return sfEnable;
	}

	public void setSfEnable(boolean sfEnable)
	{
		this.sfEnable = sfEnable;
	}

	public String getFilterRules()
	{
		return filterRules;
	}

	public void setFilterRules(String filterRules)
	{
		this.filterRules = filterRules;
	}
}
