/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

import java.util.Vector;

public class SkinnedMesh extends Mesh {
    final Group skeleton;
    /** Each entry: { bone, int[] { weight, firstVertex, vertexCount } }. */
    final Vector transforms = new Vector();

    public SkinnedMesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance, Group skeleton) {
        super(vertices, submesh, appearance);
        this.skeleton = skeleton;
    }

    public void addTransform(Node bone, int weight, int firstVertex, int vertexCount) {
        transforms.addElement(new Object[] {bone, new int[] {weight, firstVertex, vertexCount}});
    }
}
