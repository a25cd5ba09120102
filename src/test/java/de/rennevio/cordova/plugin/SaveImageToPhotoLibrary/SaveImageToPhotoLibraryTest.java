/*
 * Tests the addImageToPhotoLib action of the SaveImageToPhotoLibrary plugin under Robolectric.
 * setUp builds a solid red 4x3 PNG and stores it base64-encoded in base64Png, and save sends it
 * through the App host. One test checks where the saved PNG and JPEG files land and what they
 * decode to. The other checks each error answer, and it overwrites base64Png partway through, so
 * its first two checks must keep their place before that overwrite.
 */
package de.rennevio.cordova.plugin.SaveImageToPhotoLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

import de.rennevio.cnsappkit.App;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class SaveImageToPhotoLibraryTest {
    private App app;
    private String base64Png;

    @Before
    public void setUp() {
        app = new App(null);
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the encoding on one line, so it can sit inside the single-quoted value
        // that save splices into the argument string.
        base64Png = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * format and album are spliced in without escaping, so they must not hold a single quote.
     */
    private App.Reply save(String format, String album) throws Exception {
        return app.exec("SaveImageToPhotoLibrary", "addImageToPhotoLib",
                "[{format:'" + format + "', base64String:'" + base64Png + "', photoAlbumName:'" + album + "'}]");
    }

    @Test
    public void addImageToPhotoLibWritesPngAndJpegIntoTheAlbum() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Models");
        for (String format : new String[] {"png", "jpeg"}) {
            App.Reply reply = save(format, "Models");
            File saved = new File(reply.message(0));
            assertEquals(album.getAbsolutePath(), saved.getParent());
            // The name must be the album name, an underscore, digits, a dot and the format, as in
            // Models_17.jpeg.
            assertTrue(saved.getName().matches("Models_\\d+\\." + format));
            Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
            assertEquals(4, decoded.getWidth());
            // Pixel (1,1) lies inside the 4x3 image.
            int pixel = decoded.getPixel(1, 1);
            // JPEG is lossy: near red is red
            assertTrue(Color.red(pixel) > 250 && Color.green(pixel) < 5 && Color.blue(pixel) < 5);
        }
    }

    @Test
    public void addImageToPhotoLibAnswersItsErrors() throws Exception {
        // An album name that steps up a directory is refused before the image is looked at.
        assertEquals("invalid photoAlbumName", save("png", "../x").message(0));
        assertEquals("invalid format", save("gif", "Models").message(0));
        // as on a device, the decoder gives null for bytes that are no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        base64Png = Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP);
        assertEquals("invalid image", save("png", "Drafts").message(0));
        // A failed decode must not leave an album directory behind.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Drafts").exists());
        // With base64String and photoAlbumName absent, the argument fails as JSON, not as a bad
        // value.
        assertEquals("Exception parsing JSON",
                app.exec("SaveImageToPhotoLibrary", "addImageToPhotoLib", "[{format:'png'}]").message(0));
    }
}
