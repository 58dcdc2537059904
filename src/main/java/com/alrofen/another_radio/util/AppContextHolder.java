/*
 * A static slot for the Application. getApplication returns null until set is called, and the last
 * call to set wins.
 */
package com.alrofen.another_radio.util;

import android.app.Application;

/**
 * Holds the Application that App.onCreate hands over, for code without a context of its own.
 */
public class AppContextHolder {
	private static Application application;

	public static void set(Application app) {
		application = app;
	}

	public static Application getApplication() {
		return application;
	}
}
