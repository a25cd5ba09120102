/*
 * Asks the media scanner to index one file. The constructor connects, the connect callback starts
 * the scan, and scan completion disconnects. Callers need not keep a reference.
 */
package de.rennevio.cordova.plugin.SaveImageToPhotoLibrary;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient
{
  private MediaScannerConnection _con = null;
  private String _fileName = null;
  private String _mimeType = null;
  
  public MyMediaScannerConnectionClient(Context ctx, String fileName, String mimeType)
  {
    _fileName = fileName;
    _mimeType = mimeType;
    _con = new MediaScannerConnection(ctx, this);
    _con.connect();
  }

  @Override
  public void onMediaScannerConnected()
  {
    // The file name and MIME type come from the constructor.
    _con.scanFile(_fileName, _mimeType);
  }

  @Override
  public void onScanCompleted(String path, Uri uri) 
  {
    _con.disconnect();
  }
}
