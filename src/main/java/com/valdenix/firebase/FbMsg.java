/*
 * A plain holder whose field names are the JSON keys of the request, registration_ids included, so
 * renaming a field changes the body. When it is written with GsonUtil, null fields are omitted, so
 * an unset target or payload does not appear.
 */
package com.valdenix.firebase;

/**
 * Request body of the FCM legacy HTTP send call. Either to or registration_ids is set, and either
 * notification or data.
 */
public class FbMsg {
	private String to;
	private String[] registration_ids;
	private Notification notification;
	/**
	 * Any object. It becomes the nested JSON value of the data key.
	 */
	private Object data;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setRegistration_ids(String[] registration_ids) {
		this.registration_ids = registration_ids;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

}
