/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

public class VertexArray {
    final int componentCount;
    final Object values;

    /**
     * Unlike M3G, which rejects componentCount outside 2–4 or componentSize outside 1–2, this stub
     * checks nothing and stores shorts for any componentSize but 1.
     */
    public VertexArray(int vertexCount, int componentCount, int componentSize) {
        this.componentCount = componentCount;
        values = componentSize == 1 ? (Object) new byte[vertexCount * componentCount] : new short[vertexCount * componentCount];
    }

    public void set(int firstVertex, int vertexCount, byte[] data) {
        System.arraycopy(data, 0, values, firstVertex * componentCount, vertexCount * componentCount);
    }

    public void set(int firstVertex, int vertexCount, short[] data) {
        System.arraycopy(data, 0, values, firstVertex * componentCount, vertexCount * componentCount);
    }
}
