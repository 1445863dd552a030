/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

/** A 4x4 float matrix, row-major; each post* call multiplies on the right. */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1 : 0;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        if (transform == null) setIdentity();
        else set(transform.m);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a non-zero angle returns here with no change, while M3G's Transform
        // throws IllegalArgumentException for it.
        if (angle == 0 || len == 0) return;
        float half = (float) Math.toRadians(angle) / 2, s = (float) Math.sin(half) / len;
        postRotateQuat(ax * s, ay * s, az * s, (float) Math.cos(half));
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (len == 0) throw new IllegalArgumentException("zero quaternion");
        float x = qx / len, y = qy / len, z = qz / len, w = qw / len;
        postMultiply(new float[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
            0, 0, 0, 1});
    }

    void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                for (int k = 0; k < 4; k++) r[row * 4 + col] += m[row * 4 + k] * b[k * 4 + col];
        set(r);
    }

    /** Gauss-Jordan elimination with partial pivoting. */
    public void invert() {
        float[] a = new float[16], inv = new float[16];
        get(a);
        for (int i = 0; i < 16; i++) inv[i] = (i % 5 == 0) ? 1 : 0;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++)
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) pivot = row;
            if (a[pivot * 4 + col] == 0) throw new ArithmeticException("singular matrix");
            for (int k = 0; k < 4; k++) {
                float t = a[col * 4 + k]; a[col * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = t;
                t = inv[col * 4 + k]; inv[col * 4 + k] = inv[pivot * 4 + k]; inv[pivot * 4 + k] = t;
            }
            float p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                inv[col * 4 + k] /= p;
            }
            for (int row = 0; row < 4; row++) {
                float f = a[row * 4 + col];
                if (row == col || f == 0) continue;
                for (int k = 0; k < 4; k++) {
                    a[row * 4 + k] -= f * a[col * 4 + k];
                    inv[row * 4 + k] -= f * inv[col * 4 + k];
                }
            }
        }
        set(inv);
    }
}
