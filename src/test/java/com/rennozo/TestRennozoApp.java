package com.rennozo;

/**
 * Robolectric runs every test with this application (it takes "Test" + the manifest's application
 * class when one is there): each test starts without the static caches and store singletons an
 * earlier test left behind (TestSupport.clearAppCaches).
 */
public class TestRennozoApp extends RennozoApp {

	@Override
	public void onCreate() {
		TestSupport.clearAppCaches();
		super.onCreate();
	}
}
