/*
 * Filled from the JSON response by field name, so the snake_case fields must match the service's
 * keys. success and failure count the targets, and results line up with them. respText holds the
 * raw body alongside the parsed values.
 */
package com.valdenix.firebase;

/**
 * Response of the FCM legacy HTTP send call. results holds one entry per target, in the order of
 * to / registration_ids.
 */
public class FbResp {
	private Long multicast_id;
	/**
	 * Boxed types, so a key absent from the response leaves null rather than 0.
	 */
	private Integer success;
	private Integer failure;
	private Integer canonical_ids;
	private Result[] results;

	/**
	 * Raw response text, set by FbUtil.send after parsing.
	 */
	private String respText;

	public Integer getSuccess() {
		return success;
	}

	public Integer getFailure() {
		return failure;
	}

	public Result[] getResults() {
		return results;
	}

	public String getRespText() {
		return respText;
	}

	public void setRespText(String respText) {
		this.respText = respText;
	}

	/**
	 * message_id is set on success, error otherwise; registration_id only when the target has a
	 * newer canonical id.
	 */
	public static class Result {
		private String message_id;
		private String registration_id;
		private String error;

		public String getMessage_id() {
			return message_id;
		}
	}

}
