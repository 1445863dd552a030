/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** The renderer stand-in: it clears the viewport to the background colour and draws no meshes. */
public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int x, y, width, height;

    public static synchronized Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void render(World world) {
        target.setColor(world.background == null ? 0 : world.background.color & 0xffffff);
        target.fillRect(x, y, width, height);
    }

    public void releaseTarget() {
        target = null;
    }
}
