/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

/** A scene graph node: translation, orientation (angle, axis) and a generic matrix, T*R*M. */
public abstract class Node {
    Node parent;
    private final float[] translation = new float[3];
    private final float[] orientation = {0, 0, 0, 1};
    private final Transform matrix = new Transform();

    public Node getParent() {
        return parent;
    }

    public void getTransform(Transform transform) {
        transform.set(matrix);
    }

    public void setTransform(Transform transform) {
        matrix.set(transform);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getOrientation(float[] angleAxis) {
        System.arraycopy(orientation, 0, angleAxis, 0, 4);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    /**
     * Builds T*R*M with no scale step, unlike M3G's Transformable, whose composite transform is
     * T*R*S*M.
     */
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
        transform.postMultiply(matrix.m);
    }
}
