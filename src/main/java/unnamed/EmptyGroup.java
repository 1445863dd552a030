/*
 * Group that discards every constructor argument, returns null from both NodeSource lookups and
 * ignores the rendering and picking switches.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public final class EmptyGroup extends Group implements NodeSource {


    public EmptyGroup(float positionScale, float texCoordScale, int vertexCount, Object positions, Object texCoords, int polygons[], Group[] partGroups, short boneGrouping[], boolean hasModifiers, byte blendList[], byte modifiers[][]) {
    }

    public final Group getGroup(int index) {
        return null;
    }
    public final void setRenderingEnable(boolean enable) {}
    public final void setPickingEnable(boolean enable) {}

    public final Node getNode() {
        return null;
    }
}// EmptyGroup
