/*
 * Supplies the nodes that Animation.animate writes into, by bone index or as the whole node.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

public interface NodeSource {
    public Group getGroup( int index );
    public Node getNode();
}// NodeSource
