/*
 * Holds the UfoSend request: the account credentials, the meta object and the recipient array.
 * UfoUtil serializes the whole request only for logging and posts each part as its own form field.
 */
package com.valdenix.sms.ufosend;

public class UfoRequest {
	private String account_name;
	private String api_key;

	private MetaObj meta_json;
	private UserObj[] user_json;
	public String getAccount_name() {
		return account_name;
	}

	public void setAccount_name(String account_name) {
		this.account_name = account_name;
	}

	public String getApi_key() {
		return api_key;
	}

	public void setApi_key(String api_key) {
		this.api_key = api_key;
	}

	public MetaObj getMeta_json() {
		return meta_json;
	}

	public void setMeta_json(MetaObj meta_json) {
		this.meta_json = meta_json;
	}

	public UserObj[] getUser_json() {
		return user_json;
	}

	public void setUser_json(UserObj[] user_json) {
		this.user_json = user_json;
	}

}
