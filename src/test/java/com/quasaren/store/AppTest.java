/*
 * Gives each subclass test the shared Application and a new Dart harness; JUnit runs startApp
 * before and finishApp after every test method.
 */
package com.quasaren.store;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity before each test and finishes it after. */
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Dart dart;

    @Before
    public void startApp() {
        dart = Dart.start();
    }

    @After
    public void finishApp() {
        dart.finish();
    }
}
