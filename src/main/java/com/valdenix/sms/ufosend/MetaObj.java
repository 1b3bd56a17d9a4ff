/*
 * Holds the meta_json part of a UfoSend SMS request: the message text, an optional sender, and two
 * fields that default to 852 and 1.
 */
package com.valdenix.sms.ufosend;

public class MetaObj {
	private String sms_content;
	/**
	 * The defaults stay unless a caller overrides them; UfoUtil sets only the content and the
	 * sender.
	 */
	private Integer send_also_ofca_registers = 1;
	private String country_code = "852";
	private String sender;

	public String getSms_content() {
		return sms_content;
	}

	public void setSms_content(String sms_content) {
		this.sms_content = sms_content;
	}

	public Integer getSend_also_ofca_registers() {
		return send_also_ofca_registers;
	}

	public void setSend_also_ofca_registers(Integer send_also_ofca_registers) {
		this.send_also_ofca_registers = send_also_ofca_registers;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

}
