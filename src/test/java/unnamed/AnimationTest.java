/*
 * Checks Animation's decoding and blending. Each test builds a 1000 ms loop in bytes, poses a bare
 * GroupedMesh halfway through it and reads back the mesh's matrix. Full weight gives the
 * interpolated pose, and half weight blends it with the mesh's identity pose. A type 24 track of
 * one float a key leaves the matrix at identity.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

import org.junit.Test;

import com.lorvitor.Phone.Bytes;

public class AnimationTest {
    /**
     * With w, two components of sqrt(0.5) make (0, 0, H, H) the unit quaternion for 90 degrees
     * about z.
     */
    private static final float H = (float) Math.sqrt(0.5);

    /** Loop 1000 ms; the mesh's own node (bone 255) moves from the origin to (10, 20, 30) and turns 90 degrees about z. */
    static byte[] moveAndTurn() throws Exception {
        return new Bytes().s(1000).b(2)
                .b(255, 0).s(2).s(0).f(0, 0, 0).s(1000).f(10, 20, 30)
                .b(255, 1).s(2).s(0).f(0, 0, 0, 1).s(1000).f(0, 0, H, H).get();
    }

    /**
     * Poses a new mesh at time 500 of the loop with the given weight. It returns the row-major
     * matrix, with translation in m[3], m[7] and m[11].
     */
    private static float[] animate(byte[] data, float weight) throws Exception {
        Animation animation = new Animation(new ByteArrayInputStream(data));
        assertEquals(1000, animation.loopLength);
        GroupedMesh mesh = new GroupedMesh(new VertexBuffer(), new TriangleStripArray(new int[] {0, 1, 2}, new int[] {3}), new Appearance());
        animation.animate(mesh, 0, 500, weight, null);
        Transform transform = new Transform();
        mesh.getTransform(transform);
        float[] m = new float[16];
        transform.get(m);
        return m;
    }

    @Test
    public void fullWeightReplacesTheNodesPose() throws Exception {
        // Halfway gives half of (10, 20, 30) and half of 90 degrees, so 45 degrees in the
        // upper-left 2x2.
        float[] m = animate(moveAndTurn(), 1);
        assertArrayEquals(new float[] {5, 10, 15}, new float[] {m[3], m[7], m[11]}, 1e-5f);
        float c = (float) Math.cos(Math.PI / 4), s = (float) Math.sin(Math.PI / 4);
        assertArrayEquals(new float[] {c, -s, s, c}, new float[] {m[0], m[1], m[4], m[5]}, 1e-5f);
    }

    @Test
    public void halfWeightBlendsWithTheCurrentPose() throws Exception {
        // Weight 0.5 against the identity pose halves both again: (2.5, 5, 7.5) and 22.5 degrees.
        float[] m = animate(moveAndTurn(), 0.5f);
        assertArrayEquals(new float[] {2.5f, 5, 7.5f}, new float[] {m[3], m[7], m[11]}, 1e-5f);
        float c = (float) Math.cos(Math.PI / 8), s = (float) Math.sin(Math.PI / 8);
        assertArrayEquals(new float[] {c, -s, s, c}, new float[] {m[0], m[1], m[4], m[5]}, 1e-5f);
    }

    @Test
    public void aType24TrackOfOneFloatAKeyLeavesTheNodeAlone() throws Exception {
        float[] m = animate(new Bytes().s(1000).b(1).b(255, 24).s(1).s(0).f(2).get(), 1);
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, m, 0);
    }
}
