/*
 * An immutable pair of title and body, written under the notification's JSON keys title and body.
 */
package com.valdenix.firebase;

/**
 * Sent as the notification object of an FbMsg.
 */
public class Notification {
	private String title;
	private String body;

	public Notification(String title, String body) {
		this.title = title;
		this.body = body;
	}

}
