/*
 * Gson maps the UfoSend JSON reply onto this class, which holds recipient counts, credit balances,
 * sender and cost fields; isSuccessful reads only the status field.
 */
package com.valdenix.sms.ufosend;

import java.math.BigDecimal;

public class UfoResponse {
	private Integer status;
	/**
	 * isSuccessful does not check return_code, so callers have to inspect it themselves.
	 */
	private Integer return_code;

	private Integer num_input_users;
	private Integer num_user_sent;

	/**
	 * The credit balances are BigDecimal, so fractional amounts parse without floating-point
	 * rounding.
	 */
	private BigDecimal credits_before_send;
	private BigDecimal credits_after_send;
	private String sms_merge;
	/**
	 * These two counts and the sendout cost are typed as String, unlike total_sms_count, so
	 * callers must parse them before doing arithmetic.
	 */
	private String original_word_count;
	private String original_sms_count;
	private Integer total_sms_count;
	private Integer customized_sender;
	private String sender;
	private String this_sendout_cost;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getReturn_code() {
		return return_code;
	}

	public void setReturn_code(Integer return_code) {
		this.return_code = return_code;
	}

	public Integer getNum_input_users() {
		return num_input_users;
	}

	public void setNum_input_users(Integer num_input_users) {
		this.num_input_users = num_input_users;
	}

	public Integer getNum_user_sent() {
		return num_user_sent;
	}

	public void setNum_user_sent(Integer num_user_sent) {
		this.num_user_sent = num_user_sent;
	}

	public BigDecimal getCredits_before_send() {
		return credits_before_send;
	}

	public void setCredits_before_send(BigDecimal credits_before_send) {
		this.credits_before_send = credits_before_send;
	}

	public BigDecimal getCredits_after_send() {
		return credits_after_send;
	}

	public void setCredits_after_send(BigDecimal credits_after_send) {
		this.credits_after_send = credits_after_send;
	}

	public String getSms_merge() {
		return sms_merge;
	}

	public void setSms_merge(String sms_merge) {
		this.sms_merge = sms_merge;
	}

	public String getOriginal_word_count() {
		return original_word_count;
	}

	public void setOriginal_word_count(String original_word_count) {
		this.original_word_count = original_word_count;
	}

	public String getOriginal_sms_count() {
		return original_sms_count;
	}

	public void setOriginal_sms_count(String original_sms_count) {
		this.original_sms_count = original_sms_count;
	}

	public Integer getTotal_sms_count() {
		return total_sms_count;
	}

	public void setTotal_sms_count(Integer total_sms_count) {
		this.total_sms_count = total_sms_count;
	}

	public Integer getCustomized_sender() {
		return customized_sender;
	}

	public void setCustomized_sender(Integer customized_sender) {
		this.customized_sender = customized_sender;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getThis_sendout_cost() {
		return this_sendout_cost;
	}

	public void setThis_sendout_cost(String this_sendout_cost) {
		this.this_sendout_cost = this_sendout_cost;
	}

	/**
	 * Only a status of exactly 1 counts as success; a null status, for example when the field is
	 * missing from the reply, returns false, and so does any other value such as 0.
	 */
	public boolean isSuccessful() {
		if (status != null && status.intValue() == 1) {
			return true;
		}

		return false;
	}
	
}
