/*
 * Has setters only, so its values leave the object only when it is serialised field by field into
 * user_json.
 */
package com.valdenix.sms.ufosend;

/**
 * One recipient in the user_json parameter.
 */
public class UserObj {
	private String mobile;
	private String firstname;
	private String lastname;

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

}
