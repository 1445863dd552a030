package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * Ignores every constructor argument and exposes no nodes: both lookups return null and the enable
 * setters do nothing.
 */
public final class EmptyGroup extends Group implements NodeSource {


    public EmptyGroup(float tx, float ty, int role, Object user, Object xref, int edgeIndices[], Group[] edgeGroups, short polyData[], boolean texIso, byte texData[], byte texXrefs[][]) {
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
