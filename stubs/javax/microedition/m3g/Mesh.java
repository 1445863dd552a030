/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

public class Mesh extends Node {
    final VertexBuffer vertices;
    final IndexBuffer submesh;
    private final Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }
}
