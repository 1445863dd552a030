/* Stand-in for JSR-184 (M3G), which no registry serves: only the members this client calls. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child.parent != null) ((Group) child.parent).removeChild(child);
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) child.parent = null;
    }
}
