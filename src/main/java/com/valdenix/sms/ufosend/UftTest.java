/*
 * Manual check that sends one activation-code SMS through UfoUtil with fixed account values and
 * prints the status, return code, cost and credit balances from the reply.
 */
package com.valdenix.sms.ufosend;

public class UftTest {

	public static final String URL = "https://api2.ufosend.com/v3.0/sms_connect.php";
	public static final String ACC_NAME = "user@mail.example";
	public static final String API_KEY = "YOUR_API_KEY";

	public static void main(String[] args) {
		String tel = "55550000";
		String content = "Your activation code is \u96ff\ueea0\ufffd\uf113\ufffd\u7623\u990c\u2163\ufffd\ue980: " + "971209" + ".";
		
		// This overload has no sender argument, so the sender field in meta_json stays unset.
		UfoResponse resp = UfoUtil.sendSms(URL, ACC_NAME, API_KEY, tel, "Sam", "Wong", content);
		
		System.out.println("Status:" + resp.getStatus());
		System.out.println("Return Code:" + resp.getReturn_code());
		System.out.println("Cost:" + resp.getThis_sendout_cost());
		System.out.println("Credit (before):" + resp.getCredits_before_send());
		System.out.println("Credit (after):" + resp.getCredits_after_send());
	}
}
