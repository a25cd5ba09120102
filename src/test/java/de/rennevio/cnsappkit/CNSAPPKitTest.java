/*
 * Robolectric tests of the CNSAPPKit activity's launch. They cover the page URL built from a deep
 * link's query, the handleOpenURL call pushed into the page after it loads and again after a new
 * intent, and the splash dialog with its timeout and close button. Each test starts a fresh App
 * and moves the main looper by hand to let time pass. The dialog's views are read through
 * splashRoot.
 */
package de.rennevio.cnsappkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CNSAPPKitTest {

    /**
     * The splash's content holds one RelativeLayout. Its child 0 is the image and child 1 is the
     * close button once that has been added.
     */
    private static RelativeLayout splashRoot(Dialog splash) {
        return (RelativeLayout) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchLoadsThePageWithTheDeepLinksQuery() {
        // Without a deep link the plain page loads. With one, the link's query is appended
        // unchanged, percent escapes included.
        assertEquals("file:///android_asset/www/index.html", new App(null).lastLoadedUrl());
        assertEquals("file:///android_asset/www/index.html?item=42&name=a%20b",
                new App("cnsappkit://open?item=42&name=a%20b").lastLoadedUrl());
    }

    @Test
    public void deepLinkReachesThePageOnceWhenLoadedAndAgainAfterANewIntent() {
        // The Java literal is O'Neil\x. The expected call escapes the quote as \' and the
        // backslash as \\, so the link survives as a JavaScript string literal.
        App app = new App("cnsappkit://open?name=O'Neil\\x");
        app.pageFinished();
        // false marks a link that came with the launch; the new-intent case below passes true.
        assertEquals("javascript:handleOpenURL('cnsappkit://open?name=O\\'Neil\\\\x', false);", app.lastLoadedUrl());
        // the WebView percent-decodes a javascript: URL before it runs it
        App encoded = new App("cnsappkit://open?name=O%27Neil");
        encoded.pageFinished();
        assertEquals("javascript:handleOpenURL('cnsappkit://open?name=O%27Neil', false);", Uri.decode(encoded.lastLoadedUrl()));

        // Loading a marker and then finishing the page and pausing/resuming again shows that the
        // link is not pushed a second time without a new intent.
        app.webView.loadUrl("javascript:marker");
        app.pageFinished();
        app.controller.pause().resume();
        assertEquals("javascript:marker", app.lastLoadedUrl());

        app.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cnsappkit://open?item=7"))).resume();
        assertEquals("javascript:handleOpenURL('cnsappkit://open?item=7', true);", app.lastLoadedUrl());
    }

    @Test
    public void splashShowsAloneAtLaunchAndGoesAfterTheLoadTime() {
        App app = new App(null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog splash = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) splashRoot(splash).getChildAt(0);
        assertEquals(R.drawable.splash_screen, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Still showing at 9990 ms and gone 10 ms later, so the splash closes at exactly 10000 ms
        // after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9990));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertFalse(splash.isShowing());

        // once the splash is gone, the page's load adds no close button
        app.pageFinished();
        // The image stays the only child, proving the button is added only while the splash shows.
        assertEquals(1, splashRoot(splash).getChildCount());
    }

    @Test
    public void closeButtonSitsOnTheImagesTopRightCornerAndRemovesTheSplash() {
        App app = new App(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        RelativeLayout root = splashRoot(splash);
        // Runs the pending main-looper tasks without moving the clock, so the image is laid out
        // while the splash is still showing when the page finishes.
        shadowOf(Looper.getMainLooper()).idle();
        app.pageFinished();

        assertEquals(2, root.getChildCount());
        Button close = (Button) root.getChildAt(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        ImageView image = (ImageView) root.getChildAt(0);
        // FIT_CENTER scales the 240x320 image by 4/3 into the 320x470 screen: 21 px stay free above it
        assertEquals(320, image.getWidth());
        assertEquals(470, image.getHeight());
        // Image height 320·4/3 ≈ 426.7 in the 470-pixel view leaves (470 − 426.7)/2 ≈ 21.7 above
        // it. The expected margin is that gap without its fraction.
        assertEquals(21, params.topMargin);
        assertEquals(0, params.rightMargin);

        close.performClick();
        assertFalse(splash.isShowing());
    }

    @Test
    public void noCloseButtonWhenItsImageCantBeOpened() {
        App app = new App(null);
        // Set after launch but before the page finishes, so the button is built from this
        // preference at page-finish time.
        app.webView.getPreferences().set("CloseSplashScreenButton", "www/missing.png");
        app.pageFinished();
        assertEquals(1, splashRoot(ShadowDialog.getLatestDialog()).getChildCount());
    }
}
