/*
 * The envelope returned to the client. The factories make a success or a fail instance, and
 * toJsonString fills in the message text from the code just before serialising the whole object
 * with GsonUtil. msg is set on each call, so it follows the locale of the request being answered.
 */
package com.valdenix.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Outcome of a request: success flag, message code, the message for the code and the result
 * object.
 */
public class Result
{
	/**
	 * Message code of a failed request.
	 */
	public static final String MSG_FAIL = "001";

	private boolean success;
	private String msgCode;
	private String msg;
	private Object resultObj;

	public static Result newSuccessInstance(String msgCode, Object resultObj)
	{
		Result res = new Result();
		res.success = true;
		res.msgCode = msgCode;
		res.resultObj = resultObj;
		return res;
	}

	public static Result newFailInstance()
	{
		Result res = new Result();
		res.success = false;
		// A fail instance has a null resultObj, which GsonUtil leaves out of the JSON.
		res.msgCode = MSG_FAIL;
		return res;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public Object getResultObj()
	{
		return resultObj;
	}

	/**
	 * The whole Result as JSON, with the message of its code translated for the request's locale.
	 */
	public String toJsonString(HttpServletRequest req, boolean dateOnly, boolean withSec)
	{
		// A success instance made with a null code keeps msg null, so msg does not appear in the
		// JSON.
		if (msgCode != null)
			msg = LangUtil.getI18nMsg(msgCode, req);
		return GsonUtil.toJson(this, dateOnly, withSec);
	}
}
