/*
 * Feeds SceneRenderer.loadMesh hand-built mesh bytes and checks which NodeSource each leading
 * format byte yields. It also checks how the resulting scene graph hangs together. The cases are
 * plain grouped meshes with 8 and 16 bit bodies, a skinned mesh, a blended mesh that loads as an
 * empty group, and a segmented mesh with a child mesh on each bone. One case checks that a
 * triangle repeating an index is rejected, and another that applyTexture reaches every segment.
 * The renderer is built once, after the phone has started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.microedition.m3g.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.Phone;
import com.lorvitor.Phone.Bytes;

public class SceneRendererTest {
    private static SceneRenderer renderer;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(); // SceneRenderer takes its font from the phone
        renderer = new SceneRenderer();
    }

    private static NodeSource load(Bytes bytes) {
        return renderer.loadMesh(new ByteArrayInputStream(bytes.get()));
    }

    /** One triangle in a 16-bit body (formats 4 and up): positions, normals, texture coordinates, indices. */
    private static Bytes triangle16(Bytes b, int... indices) throws Exception {
        return b.s(3).s(0, 0, 0, 100, 0, 0, 0, 100, 0).b(0, 0, 127, 0, 0, 127, 0, 0, 127)
                .s(0, 0, 1, 0, 0, 1).s(1).s(indices);
    }

    /** A bone or part: parent index, then translation and quaternion. */
    private static Bytes part(Bytes b, int parent, float tx) throws Exception {
        return b.b(parent).f(tx, 0, 0, 0, 0, 0, 1);
    }

    /**
     * Reads x from the node's own matrix (m[3], row-major) rather than its composite transform. It
     * shows where the loader put a part's translation.
     */
    private static float translationX(javax.microedition.m3g.Node node) {
        Transform t = new Transform();
        float[] m = new float[16];
        node.getTransform(t);
        t.get(m);
        return m[3];
    }

    @Test
    public void groupedMeshes8And16Bit() throws Exception {
        // Format 0 stores every value as one byte: three positions, normals and texture
        // coordinates, then a count of 1 and the indices 0, 1, 2.
        NodeSource small = load(new Bytes().b(0).s(0).b(64, 128)
                .b(3).b(0, 0, 0, 100, 0, 0, 0, 100, 0).b(0, 0, 127, 0, 0, 127, 0, 0, 127).b(0, 0, 1, 0, 0, 1)
                .b(1).b(0, 1, 2));
        assertTrue(small instanceof GroupedMesh);
        assertSame(small, small.getNode());
        assertTrue(((GroupedMesh) small).getAppearance(0) != null);

        // Format 4 has two floats after its leading short, then triangle16's 16-bit body.
        NodeSource large = load(triangle16(new Bytes().b(4).s(0).f(0.01f, 0.5f), 0, 1, 2));
        assertTrue(large instanceof GroupedMesh);
    }

    @Test
    public void sixteenBitTriangleWithARepeatedIndexIsRejected() throws Exception {
        try {
            // Indices 0, 1, 1 use one vertex twice, so loading must throw with the message "Found
            // same indices".
            load(triangle16(new Bytes().b(4).s(0).f(1, 1), 0, 1, 1));
            fail("repeated index");
        } catch (Exception expected) {
            assertEquals("Found same indices", expected.getMessage());
        }
    }

    @Test
    public void skinnedMeshBindsItsParts() throws Exception {
        // The mesh is its own node. The second part, translated 2 along x, becomes group 1 under
        // group 0.
        Bytes b = triangle16(new Bytes().b(5).s(0).f(1, 1), 0, 1, 2).b(2);
        part(b, 0, 1);
        part(b, 0, 2);
        b.b(1).b(1, 1).s(0, 3);
        NodeSource skinned = load(b);
        assertTrue(skinned instanceof BoneSkinnedMesh);
        assertSame(skinned, skinned.getNode());
        assertSame(skinned.getGroup(0), skinned.getGroup(1).getParent());
        assertEquals(2, translationX(skinned.getGroup(1)), 0);
    }

    @Test
    public void blendedMeshIsAnEmptyGroup() throws Exception {
        // Format 0x17 carries an int before the usual short and floats, and loads as an EmptyGroup
        // with no node of its own.
        Bytes b = triangle16(new Bytes().b(0x17).i(7).s(0).f(1, 1), 0, 1, 2).b(1);
        part(b, 0, 0);
        b.b(0);
        NodeSource blended = load(b);
        assertTrue(blended instanceof EmptyGroup);
        assertEquals(null, blended.getNode());
    }

    @Test
    public void segmentedMeshHangsAChildMeshOnEachBone() throws Exception {
        // In format 0xA each part carries its own triangle. boneRoot holds the root mesh and the
        // first bone, the second bone hangs under the first, and each part's child mesh hangs on
        // its bone. The second bone keeps that part's x translation 3.
        Bytes b = triangle16(new Bytes().b(0xA).s(0).f(1, 1), 0, 1, 2).b(2);
        triangle16(part(b, 0, 1), 0, 1, 2);
        triangle16(part(b, 0, 3), 0, 1, 2);
        GroupedMesh root = (GroupedMesh) load(b);
        assertSame(root.boneRoot, root.getNode());
        assertSame(root.boneRoot, root.getParent());
        assertSame(root.boneRoot, root.bones[0].getParent());
        assertSame(root.bones[0], root.bones[1].getParent());
        assertSame(root.bones[1], root.getGroup(1));
        assertSame(root.bones[1], root.children[1].getParent());
        assertEquals(3, translationX(root.bones[1]), 0);
    }

    @Test
    public void textureGoesOnEverySegment() throws Exception {
        // One segment is enough: applyTexture with index 0 must set the same texture on the root's
        // appearance and on the child mesh's.
        Bytes b = triangle16(new Bytes().b(0xA).s(0).f(1, 1), 0, 1, 2).b(1);
        triangle16(part(b, 0, 1), 0, 1, 2);
        GroupedMesh root = (GroupedMesh) load(b);
        ImageTexture texture = new ImageTexture(getClass().getResourceAsStream("/data/ui.png"));
        SceneRenderer.applyTexture(root, 0, texture);
        assertSame(texture, root.getAppearance(0).getTexture(0));
        assertSame(texture, root.children[0].getAppearance(0).getTexture(0));
    }
}
