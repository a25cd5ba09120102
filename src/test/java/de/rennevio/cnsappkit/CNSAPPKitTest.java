package de.rennevio.cnsappkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CNSAPPKitTest {

    @Test
    public void launchLoadsThePageWithTheDeepLinksQuery() {
        assertEquals("file:///android_asset/www/index.html", new App(null).lastLoadedUrl());
        assertEquals("file:///android_asset/www/index.html?item=42&name=a%20b",
                new App("cnsappkit://open?item=42&name=a%20b").lastLoadedUrl());
    }
}
