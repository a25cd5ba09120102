/*
 * Stand-in for ZBar's Java API, which no registry serves for this host: an 8-bit luminance (Y800)
 * frame for ImageScanner.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    /**
     * @param data the frame, starting with width * height luminance bytes
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
