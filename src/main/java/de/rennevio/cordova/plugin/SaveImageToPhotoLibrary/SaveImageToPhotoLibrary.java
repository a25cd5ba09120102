/*
 * Cordova plugin that decodes a base64 image and writes it as PNG or JPEG under the public
 * Pictures folder. Path checks keep the output inside Pictures, and a numbered suffix avoids
 * overwriting. The media scanner is then asked to index the saved file. Errors go to the callback
 * as short messages.
 */
package de.rennevio.cordova.plugin.SaveImageToPhotoLibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveImageToPhotoLibrary extends CordovaPlugin {
    private static final String TAG = "SaveImageToPhotoLibrary";


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The base class handles the action first; only if it declines is addImageToPhotoLib
        // tried, and any other action returns false.
        boolean rval = super.execute(action, args, callbackContext);
        if (!rval) {
            rval = true;
            if (action.equals("addImageToPhotoLib")) {
                addImageToPhotoLib(args, callbackContext);
            } else {
                rval = false;
            }
        }
        return rval;
    }

    /**
     * Expects args[0] to be an object with format, base64String and photoAlbumName. Writes
     * Pictures/<album>/<album>_<seconds>.<format>, or <album>_<seconds>_<n>.<format> when that file
     * exists, and reports the absolute path on success.
     */
    private void addImageToPhotoLib(JSONArray args, CallbackContext callbackContext) {
        // now we only allow jpeg and png
        FileOutputStream os = null;
        try {
            JSONObject jsonobj = args.getJSONObject(0);
            String format = jsonobj.getString("format");

            final String base64String = jsonobj.getString("base64String");
            String photoAlbumName = jsonobj.getString("photoAlbumName");

            if (!(format == null || base64String == null || photoAlbumName == null)) {

                byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // decodeByteArray returns null for bytes it cannot decode as an image, so nothing
                // is written.
                if (bitmap == null) {
                    callbackContext.error("invalid image");
                    return;
                }

                // Seconds resolution; a second save in the same second with the same album and
                // format gets the next free number after the seconds.
                long unixTime = System.currentTimeMillis() / 1000L;

                String pathToPicturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                File picturesDir = new File(pathToPicturesDir);
                File appFolder = new File(String.format(pathToPicturesDir + "/%s", photoAlbumName));
                // Canonical paths resolve "..", so an album such as "../Music" lands beside
                // Pictures and is rejected; "Trips" becomes Pictures/Trips and passes.
                if (!isWithinDir(picturesDir, appFolder)) {
                    callbackContext.error("invalid photoAlbumName");
                    return;
                }
                if (!appFolder.exists()) appFolder.mkdirs();
                String absPath = appFolder.getAbsolutePath();
                String fileName = String.format("%s_%d.%s", photoAlbumName, unixTime, format);
                File imageFile = new File(absPath, fileName);
                // Example: with album "Trips", seconds 1234 and png, the tries go Trips_1234.png,
                // Trips_1234_1.png, Trips_1234_2.png, and so on until a name is free.
                for (int i = 1; imageFile.exists(); i++) {
                    fileName = String.format("%s_%d_%d.%s", photoAlbumName, unixTime, i, format);
                    imageFile = new File(absPath, fileName);
                }
                // The format has not been checked at this point and is part of the name, so the
                // final file path is checked as well.
                if (!isWithinDir(picturesDir, imageFile)) {
                    callbackContext.error("invalid file name");
                    return;
                }
                // Opening the stream creates the file, which is why an unsupported format below
                // has to delete it again.
                os = new FileOutputStream(imageFile);

                // Quality 100 is the JPEG maximum; PNG is lossless and ignores the value.
                if (format.equals("png"))
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                else if (format.equals("jpeg"))
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                else {
                    // The stream is still open here; the finally block closes it after the delete.
                    imageFile.delete();
                    callbackContext.error("invalid format");
                    return;
                }

                // Builds the same path as imageFile, for the scanner.
                String filePathToScan = String.format("%s/%s", absPath, fileName);
                String mimeTypeOfFile = String.format("image/%s", format);
                new MyMediaScannerConnectionClient
                        (
                                cordova.getActivity().getApplicationContext(),
                                filePathToScan,
                                mimeTypeOfFile
                        );

                // Success is reported without waiting for the scan, which finishes in the
                // background.
                callbackContext.success(imageFile.getAbsolutePath());
            }
        } catch (JSONException | FileNotFoundException ex) {
            if (ex instanceof JSONException) {
                ex.printStackTrace();
                callbackContext.error("Exception parsing JSON");
            } else if (ex instanceof FileNotFoundException) {
                ex.printStackTrace();
                callbackContext.error("couldn't find file to save to");
            }
        } finally {
            // Runs on every exit, including the early error returns, once the stream has been
            // opened.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when file is baseDir itself or below it. The separator stops a sibling such as
     * PicturesX from matching Pictures. Any canonicalisation error counts as outside.
     */
    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
