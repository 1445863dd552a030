/*
 * Skinned mesh that uses the first group of grps as its skeleton and serves the groups to
 * Animation by index through NodeSource; getNode returns the mesh itself.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.VertexBuffer;

public final class BoneSkinnedMesh extends SkinnedMesh implements NodeSource {


    private Group bones[];

    public BoneSkinnedMesh(VertexBuffer buffer, IndexBuffer index, Appearance appearance, Group grps[], short transformData[]) {
        super( buffer, index, appearance, grps[0] );
        // transformData holds quadruples for addTransform: a bone index into grps, then weight,
        // first vertex and vertex count.
        for( int j = 0; j < transformData.length; j += 4 )
          addTransform( grps[ transformData[j] ], transformData[j + 1], transformData[j + 2], transformData[j + 3]);
        bones=grps;
    }


    final public Node getNode(){ return this; }
    final public Group getGroup(int index) {
        return bones[index];
    }
}// BoneSkinnedMesh
