/*
 * Stand-in for the ZBar Android bindings' net.sourceforge.zbar.Image (native, served by no
 * registry): a camera frame handed to ImageScanner. It keeps the frame's size and its bytes, whose
 * first width*height are the greyscale (Y800) picture.
 */
package net.sourceforge.zbar;

public class Image {

    final int width;
    final int height;
    byte[] data;

    /** Only the greyscale format "Y800" is read, so the format is not kept. */
    public Image(int width, int height, String format) {
        // Unlike this stub, ZBar's Image keeps the format and returns it from getFormat.
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
