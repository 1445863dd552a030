/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGBA = 100;
    final int format;
    final Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
