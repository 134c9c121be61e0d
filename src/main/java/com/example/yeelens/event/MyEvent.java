/*
 * Pairs an event name, fixed at construction, with a Bundle payload that stays null until
 * set_bundle is called.
 */
package com.example.yeelens.event;

import android.os.Bundle;

public class MyEvent {

	private String event;

	public String get_event() {
		return event;
	}

	private Bundle bundle;

	public Bundle get_bundle() {
		return bundle;
	}

	public void set_bundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public MyEvent(String event) {
		this.event = event;
	}
}
