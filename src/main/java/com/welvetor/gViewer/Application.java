/*
 * Application subclass whose onCreate only calls the superclass and adds no setup.
 */
package com.welvetor.gViewer;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
