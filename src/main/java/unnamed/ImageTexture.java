/*
 * Texture built from an image decoded from the stream and stored as RGBA; the static useFiltering
 * flag is read only at construction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class ImageTexture extends Texture2D {

    public static boolean useFiltering= false;

    public ImageTexture( final InputStream inputStream ) throws IOException {
        super( new Image2D( Image2D.RGBA, Image.createImage( inputStream ) ));
        if ( useFiltering ) {
            setFiltering(FILTER_LINEAR,FILTER_LINEAR);
        }
    }
}// ImageTexture
