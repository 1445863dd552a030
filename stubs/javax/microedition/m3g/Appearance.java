/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

public class Appearance {
    PolygonMode polygonMode;
    private Texture2D texture;

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }

    public Texture2D getTexture(int index) {
        return texture;
    }
}
