/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

public class Camera extends Node {
    private float fovy = 60, aspectRatio = 1, near = 0.1f, far = 100;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** The perspective matrix as M3G defines it: eye-space points map into clip space. */
    public void getProjection(Transform transform) {
        float h = (float) Math.tan(Math.toRadians(fovy) / 2), depth = far - near;
        transform.set(new float[] {
            1 / (aspectRatio * h), 0, 0, 0,
            0, 1 / h, 0, 0,
            0, 0, -(near + far) / depth, -2 * near * far / depth,
            0, 0, -1, 0});
    }
}
