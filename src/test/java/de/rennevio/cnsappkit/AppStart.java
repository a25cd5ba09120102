package de.rennevio.cnsappkit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not one of the tests): launches CNSAPPKit under Robolectric as Android's launcher
 * does, with the deep-link URI given as -Duri, lets the page report that it finished loading as
 * the WebView would, and prints each URL that the web view loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String uri = System.getProperty("uri", "");
        App app = new App(uri.isEmpty() ? null : uri);
        String loaded = app.lastLoadedUrl();
        System.out.println(loaded);
        app.pageFinished();
        if (!loaded.equals(app.lastLoadedUrl())) {
            System.out.println(app.lastLoadedUrl());
        }
    }
}
