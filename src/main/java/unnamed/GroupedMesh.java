/*
 * Mesh usable as an animation target: getGroup returns a bone group by index, or, for index 255 or
 * when no bones are set, a parent group created once and inserted between the mesh and its parent.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class GroupedMesh extends Mesh implements NodeSource {

    Group boneRoot;
    Group bones[];
    GroupedMesh children[];

    public GroupedMesh( VertexBuffer v, IndexBuffer i, final Appearance a ) {
        super( v, i, a );
    }

    /**
     * Once getGroup has created the inserted group, this returns that group, so animation then
     * moves the group instead of the mesh.
     */
    public final Node getNode(){
        if( boneRoot!=null )
            return boneRoot;
        return this;
    }

    public final void setBoneIndices(int indices[]) {
    }

    public final Group getGroup(int index) {
        // The first such call moves the mesh's translation, orientation and general transform onto
        // the new group and resets them on the mesh, while scale stays on the mesh; the mesh must
        // already be a child of a Group.
        if( index == 255 || bones == null ) {
            if( boneRoot == null ) {
                System.err.println("Create group!!!");
                boneRoot = new Group();
                Transform matrix= new Transform();
                float t[]= new float[4];
                getTranslation(t);
                setTranslation(0,0,0);
                boneRoot.setTranslation(t[0],t[1],t[2]);
                getOrientation(t);
                setOrientation(0,0,0,1);
                boneRoot.setOrientation(t[0],t[1],t[2],t[3]);
                getTransform(matrix);
                setTransform(new Transform());
                boneRoot.setTransform(matrix);
                Group parent= (Group) getParent();
                parent.removeChild(this);
                parent.addChild(boneRoot);
                boneRoot.addChild(this);
            }
            return boneRoot;
        }
        return bones[index];
    }
}// GroupedMesh
