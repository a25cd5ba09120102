package de.rennevio.cordova.plugin.RenderEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.rennevio.cnsappkit.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The native engine's methods are Robolectric's no-ops; the GL thread's surface and draw callbacks
 * are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class RenderEngineTest {
    private App app;
    private ViewGroup grandparent;

    @Before
    public void setUp() {
        app = new App(null);
        grandparent = (ViewGroup) app.webView.getParent().getParent();
    }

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
    public void initShowsTheRenderViewAtTheRectAndAnswersOnceTheEngineIsInitialized() throws Exception {
        App.Reply reply = init();
        GLView view = glView();
        assertEquals(new Rect(20, 40, 220, 140), view.getRect());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(20, params.leftMargin);
        assertEquals(200, params.width);
        assertEquals(0, reply.results.size());

        view._glRenderer.onSurfaceChanged(null, 480, 800);
        view._glRenderer.onSurfaceChanged(null, 480, 800);
        assertTrue(reply.ok(0));
        assertEquals(1, reply.results.size());
    }

    @Test
    public void screenshotAnswersTheNextFrameAsBase64Png() throws Exception {
        init();
        App.Reply reply = app.exec("RenderEngine", "screenshot", "[]");
        glView()._glRenderer.onDrawFrame(null);
        byte[] png = Base64.decode(reply.message(0), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, shot.getWidth());
        assertEquals(100, shot.getHeight());
    }

    @Test
    public void entryPointsRunOnTheGLThreadAndAnswer() throws Exception {
        init();
        assertTrue(app.exec("RenderEngine", "rotateXY", "[1.5, 2]").ok(0));
        assertTrue(app.exec("RenderEngine", "setBackgroundColors", "[255, 128, 0]").ok(0));
    }

    @Test
    public void resizeMovesTheViewAndDestroyRemovesIt() throws Exception {
        init();
        assertTrue(app.exec("RenderEngine", "resize", "[5, 6, 300, 200]").ok(0));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glView().getLayoutParams();
        assertEquals(6, params.topMargin);
        assertEquals(new Rect(5, 6, 305, 206), glView().getRect());

        assertTrue(app.exec("RenderEngine", "destroy", "[]").ok(0));
        ShadowLooper.idleMainLooper();
        assertNull(glView());
        assertEquals("the render view is not initialized", app.exec("RenderEngine", "clearView", "[]").message(0));
    }
}
