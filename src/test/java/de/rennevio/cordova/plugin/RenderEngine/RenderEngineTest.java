/*
 * Robolectric tests of the RenderEngine plugin. They cover where the render view is placed and
 * when init answers, the screenshot's read rect and PNG size, answers to actions queued on the GL
 * thread, and resize followed by destroy. init sends {x:10, y:20, w:100, h:50} css at density 2,
 * which the tests see as the device rect (20, 40)–(220, 140). The renderer's surface and draw
 * callbacks are called by hand, and the view is found among the web view's grandparent's children.
 */
package de.rennevio.cordova.plugin.RenderEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.rennevio.cnsappkit.App;

import java.nio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * The native engine's methods are Robolectric's no-ops; the GL thread's surface and draw callbacks
 * are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = RenderEngineTest.ReadPixels.class)
public class RenderEngineTest {
    /** The GL driver's part: where the frame's pixels are read. */
    @Implements(GLES20.class)
    public static class ReadPixels {
        /**
         * Static, so it holds the rect of the latest read across tests. Each call overwrites it.
         */
        static Rect read;

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // Turns the read's origin and size into a Rect for comparison.
            read = new Rect(x, y, x + width, y + height);
        }
    }

    private App app;
    private ViewGroup grandparent;

    @Before
    public void setUp() {
        app = new App(null);
        grandparent = (ViewGroup) app.webView.getParent().getParent();
    }

    /**
     * Returns null once destroy has removed the view.
     */
    private GLView glView() {
        for (int i = 0; i < grandparent.getChildCount(); i++) {
            if (grandparent.getChildAt(i) instanceof GLView) {
                return (GLView) grandparent.getChildAt(i);
            }
        }
        return null;
    }

    private App.Reply init() throws Exception {
        return app.exec("RenderEngine", "init", "[{x:10, y:20, w:100, h:50}]");
    }

    @Test
    public void initShowsTheRenderViewBehindThePageAndAnswersOnceTheEngineIsInitialized() throws Exception {
        App.Reply reply = init();
        GLView view = glView();
        assertEquals(new Rect(20, 40, 220, 140), view.getRect());
        assertEquals(0, grandparent.indexOfChild(view));
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        // No answer until the renderer has seen a surface.
        assertEquals(0, reply.results.size());

        view._glRenderer.onSurfaceChanged(null, 480, 800);
        // The second surface change checks that init is answered only once.
        view._glRenderer.onSurfaceChanged(null, 480, 800);
        assertTrue(reply.ok(0));
        assertEquals(1, reply.results.size());
    }

    @Test
    public void screenshotAnswersTheRectOfTheNextFrameAsBase64Png() throws Exception {
        init();
        glView()._glRenderer.onSurfaceChanged(null, 480, 800);
        App.Reply reply = app.exec("RenderEngine", "screenshot", "[]");
        glView()._glRenderer.onDrawFrame(null);
        // GL counts rows from the bottom: the rect's bottom 140 lies 660 rows above it
        assertEquals(new Rect(20, 660, 220, 760), ReadPixels.read);
        byte[] png = Base64.decode(reply.message(0), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The PNG has the rect's 200x100 size, not the 480x800 surface's.
        assertEquals(200, shot.getWidth());
        assertEquals(100, shot.getHeight());
    }

    @Test
    public void entryPointsRunOnTheGLThreadAndAnswer() throws Exception {
        init();
        // These answers come from the queued GL task. ok waits up to 5 s for them through
        // Reply.await.
        assertTrue(app.exec("RenderEngine", "rotateXY", "[1.5, 2]").ok(0));
        assertTrue(app.exec("RenderEngine", "setBackgroundColors", "[255, 128, 0]").ok(0));
    }

    @Test
    public void resizeSetsTheRectAndDestroyRemovesTheView() throws Exception {
        init();
        assertTrue(app.exec("RenderEngine", "resize", "[5, 6, 300, 200]").ok(0));
        assertEquals(new Rect(5, 6, 305, 206), glView().getRect());

        assertTrue(app.exec("RenderEngine", "destroy", "[]").ok(0));
        // Runs removeView's UI-thread task, which detaches the view and clears the plugin's field.
        ShadowLooper.idleMainLooper();
        assertNull(glView());
        // With the field cleared, every action except init gets this error.
        assertEquals("the render view is not initialized", app.exec("RenderEngine", "clearView", "[]").message(0));
    }
}
