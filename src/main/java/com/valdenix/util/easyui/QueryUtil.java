/*
 * Builds and runs Hibernate Criteria queries from request parameters, either for paged grid data
 * or for CSV export. populateFromRequest fills a BasicQuery from the request. Then query or
 * queryForCsv resolves the target entity class and adds restrictions in a fixed order:
 * filterBy/keyword pairs, JSON filter rules, a date range, an effective/expiry window, custom
 * filters and finally the session filter, all joined with AND. query counts the matches through a
 * scrollable result before it applies paging, while queryForCsv lists every match and writes a
 * header and one row per record. Both use HibernateUtil.currentSession and leave that session open
 * for the caller to close.
 */
package com.valdenix.util.easyui;

import com.valdenix.util.DateUtil;
import com.valdenix.util.GsonUtil;
import com.valdenix.util.HibernateUtil;
import com.valdenix.util.I18nDtoInterface;
import com.valdenix.util.LangUtil;
import com.valdenix.util.ReflectionUtil;
import com.valdenix.util.ServletUtil;
import com.valdenix.util.StringUtil;
import com.googlecode.jcsv.writer.CSVWriter;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.TimestampType;

/**
 * Holds no state apart from the logger; every method is static and works on a Criteria created for
 * the call or passed in.
 */
public class QueryUtil {
	private static Logger logger = Logger.getLogger(QueryUtil.class);

	/**
	 * Populate basic filed with request
	 * 
	 * @param query
	 * @param request
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static void populateFromRequest(BasicQuery query, HttpServletRequest request) throws IllegalAccessException, InvocationTargetException {
		// Copies each request parameter onto the BasicQuery property of the same name, with
		// BeanUtils converting the String values to the property types, so this must run before
		// any query method reads those fields.
		BeanUtils.populate(query, request.getParameterMap());
	}

	/**
	 * Apply filter on query object. filterBy filters are applied first, then
	 * filterRules. Supported filter rule ops: contains equal notequal
	 * beginwith endwith less lessorequal greater greaterorequal
	 * 
	 * @param targetCls
	 *            : the class to work on
	 * @param query
	 *            : the BasicQuery query object which stores the filter var and
	 *            filterrules var
	 * @param criteria
	 * @throws Exception
	 */
	private static void applyFilter(Class targetCls, BasicQuery query, Criteria criteria) throws Exception {
		// Returns early only when the filter flag is off and no rules are given; when rules are
		// present, the filterBy pairs below still apply even with the flag off.
		if (!query.isFilter() && StringUtil.isEmpty(query.getFilterRules()))
			return;
		// filter by
		if (!StringUtil.isEmpty(query.getFilterBy()) && !StringUtil.isEmpty(query.getKeyword()))
			applyFilterHelp(query.getFilterBy(), query.getKeyword(), query.isLikeQuery(), criteria);
		// Each of the ten filterBy/keyword slots is used only when both parts are non-empty, and
		// each adds its own restriction, so every active slot must match at once.
		if (!StringUtil.isEmpty(query.getFilterBy2()) && !StringUtil.isEmpty(query.getKeyword2()))
			applyFilterHelp(query.getFilterBy2(), query.getKeyword2(), query.isLikeQuery2(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy3()) && !StringUtil.isEmpty(query.getKeyword3()))
			applyFilterHelp(query.getFilterBy3(), query.getKeyword3(), query.isLikeQuery3(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy4()) && !StringUtil.isEmpty(query.getKeyword4()))
			applyFilterHelp(query.getFilterBy4(), query.getKeyword4(), query.isLikeQuery4(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy5()) && !StringUtil.isEmpty(query.getKeyword5()))
			applyFilterHelp(query.getFilterBy5(), query.getKeyword5(), query.isLikeQuery5(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy6()) && !StringUtil.isEmpty(query.getKeyword6()))
			applyFilterHelp(query.getFilterBy6(), query.getKeyword6(), query.isLikeQuery6(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy7()) && !StringUtil.isEmpty(query.getKeyword7()))
			applyFilterHelp(query.getFilterBy7(), query.getKeyword7(), query.isLikeQuery7(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy8()) && !StringUtil.isEmpty(query.getKeyword8()))
			applyFilterHelp(query.getFilterBy8(), query.getKeyword8(), query.isLikeQuery8(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy9()) && !StringUtil.isEmpty(query.getKeyword9()))
			applyFilterHelp(query.getFilterBy9(), query.getKeyword9(), query.isLikeQuery9(), criteria);
		if (!StringUtil.isEmpty(query.getFilterBy10()) && !StringUtil.isEmpty(query.getKeyword10()))
			applyFilterHelp(query.getFilterBy10(), query.getKeyword10(), query.isLikeQuery10(), criteria);
		// filter rule
		if (!StringUtil.isEmpty(query.getFilterRules()))
			try {
				// The rules arrive as a JSON array of FilterRule; a malformed string or an unknown
				// field name throws and lands in the catch below.
				FilterRule[] frs = GsonUtil.fromJsonDateOnly(query.getFilterRules(), FilterRule[].class);
				int c = 0;
				for (FilterRule fr : frs) {
					logger.info(c++ + " - " + fr);
					// Every rule adds one restriction to the same Criteria, so the rules are ANDed
					// with each other and with the filterBy pairs.
					applyFilterRuleHelp(targetCls, fr, criteria);
				}
			} catch (Exception e) {
				logger.error("Failed to parse filter rule:" + query.getFilterRules(), e);
				// Rethrown after logging, so the whole query fails rather than running with some
				// rules silently missing.
				throw e;
			}
	}

	/**
	 * Apply filter help method to apply filter rules on criteria
	 * 
	 * @param targetCls
	 * @param fr
	 * @param criteria
	 * @throws Exception
	 */
	private static void applyFilterRuleHelp(Class targetCls, FilterRule fr, Criteria criteria) throws Exception {
		Object val = fr.getValue();
		// getDeclaredField sees only fields declared on targetCls itself, not inherited ones; an
		// unknown name throws NoSuchFieldException, which applyFilter logs and rethrows.
		Field f = targetCls.getDeclaredField(fr.getField());
		Class fieldType = f.getType();
		// convert the value to the field's type
		if (fieldType.isAssignableFrom(Integer.class) || fieldType.isAssignableFrom(int.class)) {
			val = Integer.parseInt(String.valueOf(val));
		} else if (fieldType.isAssignableFrom(BigDecimal.class)) {
			val = new BigDecimal(String.valueOf(val));
		} else if (fieldType.isAssignableFrom(Long.class) || fieldType.isAssignableFrom(long.class)) {
			val = Long.parseLong(String.valueOf(val));
		} else if (fieldType.isAssignableFrom(Short.class) || fieldType.isAssignableFrom(short.class)) {
			val = Short.parseShort(String.valueOf(val));
		} else if (fieldType.isAssignableFrom(Byte.class) || fieldType.isAssignableFrom(byte.class)) {
			val = Byte.parseByte(String.valueOf(val));
		} else if (fieldType.isAssignableFrom(Double.class) || fieldType.isAssignableFrom(double.class)) {
			val = Double.parseDouble(String.valueOf(val));
		} else if (fieldType.isAssignableFrom(Float.class) || fieldType.isAssignableFrom(float.class)) {
			val = Float.parseFloat(String.valueOf(val));
		} else if (fieldType.isAssignableFrom(Boolean.class) || fieldType.isAssignableFrom(boolean.class)) {
			val = Boolean.parseBoolean(String.valueOf(val));
		}
		// Op names are matched ignoring case; contains, beginwith and endwith wrap the value in %
		// wildcards, e.g. contains with "abc" gives like "%abc%".
		if ("contains".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.like(fr.getField(), "%" + val + "%"));
		} else if ("equal".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.eq(fr.getField(), val));
		} else if ("notequal".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.ne(fr.getField(), val));
		} else if ("beginwith".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.like(fr.getField(), val + "%"));
		} else if ("endwith".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.like(fr.getField(), "%" + val));
		} else if ("less".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.lt(fr.getField(), val));
		} else if ("lessorequal".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.le(fr.getField(), val));
		} else if ("greater".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.gt(fr.getField(), val));
		} else if ("greaterorequal".equalsIgnoreCase(fr.getOp())) {
			criteria.add(Restrictions.ge(fr.getField(), val));
		} else {
			// An unknown op adds no restriction, so that rule does not narrow the result at all.
			logger.warn("Unsupported op:" + fr.getOp());
		}
	}

	/**
	 * filterBy field=field, filterBy=field@string use string compare
	 * filterBy=field@int use int compare filterBy=field@long use long compare
	 * filterBy=field@double use double compare filterBy=field@date@dateFormat
	 * e.g. filterBy=field@date@dd-MM-yyyy e.g.
	 * filterBy=field@datetime@dd-MM-yyyy HH:mm:ss
	 * 
	 * @param filterBy
	 * @param keyword
	 * @param likeQuery
	 * @param criteria
	 * @throws ParseException
	 */
	private static void applyFilterHelp(String filterBy, String keyword, boolean likeQuery, Criteria criteria) throws ParseException {
		// The spec is split on @: "creDttm@date@dd-MM-yyyy" gives field creDttm, type date and
		// pattern dd-MM-yyyy, so date and datetime need that third part.
		String[] parms = filterBy.split("@");
		String field = parms[0];
		if (parms.length > 1) {
			String type = parms[1];
			if ("string".equalsIgnoreCase(type)) {
				if (likeQuery) {
					// The keyword reaches like unchanged, with no % added, so a partial match
					// needs the caller to include the wildcards.
					criteria.add(Restrictions.like(field, keyword));
				} else {
					criteria.add(Restrictions.eq(field, keyword));
				}
			} else if ("int".equalsIgnoreCase(type) && StringUtil.isInt(keyword)) {
				// Numeric types apply only when the keyword parses, e.g. int with "12" gives eq
				// 12, while int with "abc" skips these branches and ends in the like branch below.
				criteria.add(Restrictions.eq(field, Integer.parseInt(keyword)));
			} else if ("long".equalsIgnoreCase(type) && StringUtil.isLong(keyword)) {
				criteria.add(Restrictions.eq(field, Long.parseLong(keyword)));
			} else if ("double".equalsIgnoreCase(type) && StringUtil.isDouble(keyword)) {
				criteria.add(Restrictions.eq(field, Double.parseDouble(keyword)));
			} else if ("date".equalsIgnoreCase(type) || "datetime".equalsIgnoreCase(type)) {
				String format = parms[2];
				// A SimpleDateFormat is built from the given pattern on each call; a keyword that
				// does not parse throws ParseException to the caller, and eq matches only the
				// exact instant parsed.
				criteria.add(Restrictions.eq(field, new SimpleDateFormat(format).parse(keyword)));
			} else {
				criteria.add(Restrictions.like(field, keyword));
			}
		} else {
			// Without a type suffix the field is matched with like on the raw keyword.
			criteria.add(Restrictions.like(field, keyword));
		}
	}

	/**
	 * Populate query object with request and do query.
	 * 
	 * @param query
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static QueryResult basicQuery(BasicQuery query, HttpServletRequest request) throws Exception {
		// The fields must be populated first, because query reads the target, filters, sort and
		// paging from them.
		populateFromRequest(query, request);
		return query(query, request);
	}

	/**
	 * Populte request and export db records to csv.
	 */
	public static void exportCsv(BasicQuery query, ServletUtil.RequestObj reqObj, HttpServletRequest request, CSVWriter<String[]> csvWriter) throws Exception {
		populateFromRequest(query, request);
		// The request locale is passed on so that an output DTO can convert records for that
		// locale.
		queryForCsv(query, reqObj, LangUtil.getLocale(request), csvWriter, request);
	}

	/**
	 * Query db records and write them to csv
	 * 
	 * 1. add basic filter e.g. filterBy, filterRules, dateRange, effExpDate
	 * 
	 * 2. add customized filter
	 * 
	 * 3. add session filter
	 * 
	 * 4. sort result
	 * 
	 * 5. Convert records to output dto if given and write header and rows
	 * 
	 * @param query
	 * @param reqObj
	 * @param loc
	 * @param csvWriter
	 * @param request
	 * @throws Exception
	 */
	public static void queryForCsv(BasicQuery query, ServletUtil.RequestObj reqObj, Locale loc, CSVWriter<String[]> csvWriter, HttpServletRequest request)
			throws Exception {
		QueryResult res = new QueryResult();
		if (query instanceof EffExpDateQuery) {
			EffExpDateQuery eeQuery = (EffExpDateQuery) query;
			// The effective and expiry field names are spliced into SQL text further down, so only
			// plain identifiers are accepted; otherwise one error row is written in place of data.
			if (!isColumnName(eeQuery.getEffDateField()) || !isColumnName(eeQuery.getExpDateField())) {
				res.setMsgCode("002");
				csvWriter.write(new String[] { "Invalid request!" });
				return;
			}
		}
		String target = query.getQueryTarget();
		if (StringUtil.isEmpty(target)) {
			res.setMsgCode("002");
			csvWriter.write(new String[] { "Invalid request!" });
			return;
		}
		// A bare name gets the default model package prepended, e.g. "CsiAuditTrial" becomes that
		// package string followed by "CsiAuditTrial"; a dotted name is used only when it already
		// starts with that package.
		if (target.indexOf('.') == -1) {
			target = DbUtil.getDefaultDbModelPackage() + target;
		} else if (!target.startsWith(DbUtil.getDefaultDbModelPackage())) {
			// a qualified name must stay inside the model package
			res.setMsgCode("002");
			csvWriter.write(new String[] { "Invalid request!" });
			return;
		}
		Session hs = HibernateUtil.currentSession();
		Class cls = Class.forName(target);
		// The alias "a" names the root entity; in the sqlRestriction below, {alias} is replaced by
		// the SQL alias Hibernate generates for this root.
		Criteria criteria = hs.createCriteria(cls, "a");
		applyFilter(cls, query, criteria);
		// An empty bound, or one the parser returns as null, falls back to the DateUtil default;
		// between includes both ends, so the date field must lie within from and to inclusive.
		if (query instanceof DateRangeQuery) {
			DateRangeQuery drQuery = (DateRangeQuery) query;
			Date fromDate = null;
			if (!StringUtil.isEmpty(drQuery.getFromDate())) {
				fromDate = DateUtil.parseDateTime(drQuery.getFromDate(), false);
			}
			if (fromDate == null) {
				fromDate = DateUtil.getDefaultFromDate();
			}
			Date toDate = null;
			if (!StringUtil.isEmpty(drQuery.getToDate())) {
				toDate = DateUtil.parseDateTime(drQuery.getToDate(), false);
			}
			if (toDate == null) {
				toDate = DateUtil.getDefaultToDate();
			}
			criteria.add(Restrictions.between(drQuery.getDateField(), fromDate, toDate));
		}
		if (query instanceof EffExpDateQuery) {
			EffExpDateQuery eeQuery = (EffExpDateQuery) query;
			Date refDate = eeQuery.getReferenceDate();
			// The reference date is bound to the ? placeholder as a timestamp, and a record
			// matches when that date falls between its own effective and expiry columns, both ends
			// included.
			String sql = "(?) between {alias}." + eeQuery.getEffDateField() + " and {alias}." + eeQuery.getExpDateField();
			criteria.add(Restrictions.sqlRestriction(sql, refDate, TimestampType.INSTANCE));
		}
		// Queries implementing CustomQuery or CustomDateRangeQuery receive the same Criteria after
		// the built-in restrictions; a query implementing both has both applied.
		if (query instanceof CustomQuery) {
			CustomQuery cq = (CustomQuery) query;
			cq.applyCustomFilter(criteria);
		}
		if (query instanceof CustomDateRangeQuery)
			((CustomDateRangeQuery) query).applyCustomFilter(criteria);
		applySessionFilter(query, request, criteria);

		// An order of "ASC", in any case, sorts ascending; any other value, including null, sorts
		// descending.
		if (!StringUtil.isEmpty(query.getSort()))
			criteria.addOrder("ASC".equalsIgnoreCase(query.getOrder()) ? Order.asc(query.getSort())
					: Order.desc(query.getSort()));
		res.logStart();
		// Unlike query, no paging is applied here: every matching record is loaded and written.
		List<Object> resList = criteria.list();
		logger.debug("Rec count:" + resList.size());
		Map<String, PropertyDescriptor> propMap = null;
		I18nDtoInterface dto = null;
		for (Object rec : resList) {
			Object bean = rec;
			// When an output DTO name is given, each record is converted through a new instance of
			// that class from the default DTO package, using the request locale.
			if (!StringUtil.isEmpty(reqObj.getOutputDto())) {
				//map db entity to output dto here
				dto = (I18nDtoInterface) ReflectionUtil.createInstance(reqObj.getOutputDto(), DbUtil.getDefaultDtoPackage());
				bean = dto.convert(rec, loc);
			}
			//get keys
			if (propMap == null) {
				// The header comes from the first bean only and every row reuses this property
				// map, so the columns stay aligned; with no records nothing is written, not even a
				// header.
				propMap = ReflectionUtil.getPropMap(bean);
				removeChiFieldName(propMap);
				String[] headers = ReflectionUtil.getHeaderArray(propMap);
				// Only the first header cell goes through StringUtil.withBom, so the mark appears
				// once, at the very start of the output.
				headers[0] = StringUtil.withBom(headers[0]);
				csvWriter.write(headers);
			}
			// The request object's dateOnly and withSec flags are passed through to control how
			// each value becomes text.
			csvWriter.write(ReflectionUtil.beanToStringArray(bean, propMap, reqObj.isDateOnly(), reqObj.isWithSec()));
		}
		logger.debug("Target: " + query.getQueryTarget() + ", type:" + query.getQueryType() + ", rec count:" + resList.size());
	}

	/**
	 * remove fields which ends with "Chi" 
	 * @param map
	 */
	public static void removeChiFieldName(Map<String, PropertyDescriptor> map) {
		// Matching keys are gathered first and removed afterwards, because removing from a map
		// while iterating its key set would typically fail with ConcurrentModificationException.
		List<String> list = new ArrayList<String>();
		for (String s : map.keySet()) {
			if (s.endsWith("Chi")) {
				list.add(s);
			}
		}
		if (list.size() > 0) {
			logger.info("Remove list:" + list);
			for (String s : list) {
				map.remove(s);
			}
		}
	}

	/**
	 * Query db records
	 * 
	 * 1. add basic filter e.g. filterBy, filterRules, dateRange, effExpDate
	 * 
	 * 2. add customized filter
	 * 
	 * 3. add session filter
	 * 
	 * 4. sort result
	 * 
	 * 5. Get total count & paging result
	 * 
	 * 6. Perform extendQuery
	 * 
	 * @param query
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static QueryResult query(BasicQuery query, HttpServletRequest request) throws Exception {
		QueryResult res = new QueryResult();
		String target = query.getQueryTarget();
		// An empty target returns message code 002 with no rows and no total; the other invalid
		// cases below return the same code.
		if (StringUtil.isEmpty(target)) {
			res.setMsgCode("002");
			return res;
		}
		if (query instanceof EffExpDateQuery) {
			EffExpDateQuery eeQuery = (EffExpDateQuery) query;
			if (!isColumnName(eeQuery.getEffDateField()) || !isColumnName(eeQuery.getExpDateField())) {
				res.setMsgCode("002");
				return res;
			}
		}
		if (target.indexOf('.') == -1) {
			target = DbUtil.getDefaultDbModelPackage() + target;
		} else if (!target.startsWith(DbUtil.getDefaultDbModelPackage())) {
			// a qualified name must stay inside the model package
			res.setMsgCode("002");
			return res;
		}
		Session hs = HibernateUtil.currentSession();
		Class cls = Class.forName(target);
		Criteria criteria = hs.createCriteria(cls, "a");
		applyFilter(cls, query, criteria);
		if (query instanceof DateRangeQuery) {
			DateRangeQuery drQuery = (DateRangeQuery) query;
			Date fromDate = null;
			if (!StringUtil.isEmpty(drQuery.getFromDate())) {
				fromDate = DateUtil.parseDateTime(drQuery.getFromDate(), false);
			}
			if (fromDate == null) {
				fromDate = DateUtil.getDefaultFromDate();
			}
			Date toDate = null;
			if (!StringUtil.isEmpty(drQuery.getToDate())) {
				toDate = DateUtil.parseDateTime(drQuery.getToDate(), false);
			}
			if (toDate == null) {
				toDate = DateUtil.getDefaultToDate();
			}
			criteria.add(Restrictions.between(drQuery.getDateField(), fromDate, toDate));
		}
		if (query instanceof EffExpDateQuery) {
			EffExpDateQuery eeQuery = (EffExpDateQuery) query;
			Date refDate = eeQuery.getReferenceDate();
			String sql = "(?) between {alias}." + eeQuery.getEffDateField() + " and {alias}." + eeQuery.getExpDateField();
			criteria.add(Restrictions.sqlRestriction(sql, refDate, TimestampType.INSTANCE));
		}
		if (query instanceof CustomQuery) {
			CustomQuery cq = (CustomQuery) query;
			cq.applyCustomFilter(criteria);
		}
		if (query instanceof CustomDateRangeQuery)
			((CustomDateRangeQuery) query).applyCustomFilter(criteria);
		applySessionFilter(query, request, criteria);

		if (!StringUtil.isEmpty(query.getSort()))
			criteria.addOrder("ASC".equalsIgnoreCase(query.getOrder()) ? Order.asc(query.getSort()) : Order.desc(query.getSort()));
		res.logStart();
		// SCROLL_INSENSITIVE lets the cursor jump to the last row, so the total is known before
		// paging limits are set; setting them first would cap the count at one page.
		ScrollableResults scrollable = criteria.scroll(ScrollMode.SCROLL_INSENSITIVE);
		//get total count recordset in tx
		if (scrollable.last()) {
			// Get number of records
			res.setTotal(scrollable.getRowNumber() + 1);
			// The total is getRowNumber + 1 because the row number is zero-based, e.g. 25 matches
			// leave the cursor on row 24. Paging is set only now, so criteria.list runs a second
			// query that returns just the page, at most getRows records starting at
			// getFirstRecord.
			if (query.isPaging()) {
				criteria.setFirstResult(query.getFirstRecord());
				criteria.setMaxResults(query.getRows());
			}
			//paging ready set page list here
			res.setRows(Collections.unmodifiableList(criteria.list()));
		} else {
			// With no match the total keeps QueryResult's default and rows is an empty list.
			res.setRows(new ArrayList());
		}
		// The cursor is closed before the extend step, which still gets the same open session.
		scrollable.close();
		// ExtendQuery implementations receive the finished, paged result together with the
		// session.
		if (query instanceof ExtendQuery) {
			((ExtendQuery) query).performExtend(res, hs);
		}
		logger.debug("Target: " + query.getQueryTarget() + ", type:" + query.getQueryType() + ", total:" + res.getTotal() + ", rows:" + res.getRows().size());
		return res;
	}

	/**
	 * Apply the session filter of BasicQuery if set and enabled for the query
	 * 
	 * @param query
	 * @param request
	 * @param criteria
	 */
	private static void applySessionFilter(BasicQuery query, HttpServletRequest request, Criteria criteria) {
		// Skipped when no session filter is registered on BasicQuery, when there is no request (as
		// in the test methods) or when sfEnable is off.
		if (BasicQuery.getSessionFilter() != null && request != null && query.isSfEnable()) {
			BasicQuery.getSessionFilter().applyFiler(query, request.getSession(), criteria);
		}
	}

	/**
	 * Check that the given name is a plain column identifier
	 * 
	 * @param name
	 * @return
	 */
	private static boolean isColumnName(String name) {
		// Accepts only Java identifier characters, e.g. effDate and exp_date pass while "a.b" or
		// "eff date" fail, because these names are concatenated into SQL.
		if (name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * test effExpQuery
	 */
	public static void testEffExpQuery() {
		// Runs an EffExpDateQuery with a null request, so no session filter applies, and closes
		// the current Hibernate session in finally because query leaves it open.
		EffExpDateQuery q = new EffExpDateQuery();
		q.setQueryTarget("CsiCompanyAnnouncement");
		q.setRows(10);
		q.setPage(1);
		q.setSort("effDate");
		q.setOrder("DESC");
		try {
			QueryResult r = QueryUtil.query(q, null);
			System.out.println(GsonUtil.toJson(r));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HibernateUtil.closeSession();
		}
	}

	/**
	 * Requests the second page of ten records, filtered by staffCode with no type suffix, so the
	 * keyword is matched with like.
	 */
	private static void testBasicQuery() {
		BasicQuery q = new BasicQuery();
		q.setQueryTarget("CsiAuditTrial");
		q.setRows(10);
		q.setPage(2);
		q.setFilterBy("staffCode");
		q.setKeyword("SYS");
		q.setSort("creDttm");
		q.setOrder("ASC");
		try {
			QueryResult r = QueryUtil.query(q, null);
			System.out.println(r.getTotal() + ", " + r.getRows().size());
			System.out.println(GsonUtil.toJson(r));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HibernateUtil.closeSession();
		}
	}

	/**
	 * Adds a between range on creDttm built from the two date strings, which
	 * DateUtil.parseDateTime parses.
	 */
	private static void testDateRangeQuery() {
		DateRangeQuery q = new DateRangeQuery();
		q.setQueryTarget("CsiAuditTrial");
		q.setRows(10);
		q.setPage(1);
		q.setFilterBy("staffCode");
		q.setKeyword("SYS");
		q.setSort("creDttm");
		q.setOrder("ASC");
		q.setDateField("creDttm");
		q.setFromDate("2013-07-29 15:52:17");
		q.setToDate("2013-07-29 17:29:25");
		try {
			QueryResult r = QueryUtil.query(q, null);
			System.out.println(r.getTotal() + ", " + r.getRows().size());
			System.out.println(GsonUtil.toJson(r));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HibernateUtil.closeSession();
		}
	}

	public static void main(String[] args) {
	}
}
