package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemList {
    public int left;
    public int top;
    /**
     * With the 0xFFFF default, the size checks in pointerPressed and paint pass for any offset
     * below 65535 until a real size is assigned.
     */
    public int width = 0xFFFF;
    public int height = 0xFFFF;

    public UiItem[] items = null;
    /**
     * -1 means no item is selected; otherwise it indexes items.
     */
    public int selectedIndex = -1;
    /**
     * Subtracted from top when painting and hit-testing, so item positions are in unscrolled
     * content coordinates.
     */
    public int scrollOffset;

    public final void clear() {
        scrollOffset = 0;
        selectedIndex = -1;
        // Slots are nulled before the array is dropped, and items ends as null rather than an
        // empty array.
        if (items != null) {
            for (int i = 0, n = items.length; i < n; i++) {
                items[i] = null;
            }
            items = null;
        }
    }

    public final void removeItem(String name) {
        if (items == null) return;

        int targetIndex = -1;
        // Only the first item whose label matches is removed, so a duplicate label leaves later
        // copies in place.
        for (int i = 0; i < items.length; i++) {
            if (items[i].label.equals(name)) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex == -1) return;
        // The selection stays on the same item; removing the selected item leaves none selected.
        if (targetIndex == selectedIndex) selectedIndex = -1;
        else if (targetIndex < selectedIndex) selectedIndex--;

        // Removing the last item leaves items null, which the null checks elsewhere treat as
        // empty.
        if (items.length == 1) {
            items = null;
            return;
        }

        // With 4 items and targetIndex 1, updated gets items[0], then items[2..3] into slots 1..2,
        // since updated.length - targetIndex is 3 - 1 = 2.
        UiItem[] updated = new UiItem[items.length - 1];
        System.arraycopy(items, 0, updated, 0, targetIndex);
        System.arraycopy(items, targetIndex + 1, updated, targetIndex, updated.length - targetIndex);
        items = updated;
    }

    public final boolean pointerPressed(int x, int y) {
        if (items == null) return false;
        // A press chooses the item under it or none, so a release after a miss fires nothing.
        selectedIndex = -1;
        int selection = -1;
        if (x >= left && y >= top) {
            // Coordinates relative to the list's scrolled content
            int localX = x - left;
            int localY = y - (top - scrollOffset);

            if (localX < width && localY < height) {
                // Scanning from the end lets later items win where item rectangles overlap.
                for (int i = items.length - 1; i >= 0; i--) {
                    if (localX >= items[i].x && localY >= items[i].y && localX < items[i].x + items[i].width && localY < items[i].y + items[i].getHeight()) {
                        selection = i;
                        break;
                    }
                }
            }
        }

        if (selection == -1) return false;

        UiItem item;
        if (!(item = items[selection]).isSelectable()) return false;

        selectedIndex = selection;
        // The item gets x relative to its own left edge: x 50, left 10, item.x 5 gives 35.
        item.handlePointer(x - left - item.x);
        return true;
    }

    public final boolean pointerReleased(int x, int y) {
        if (selectedIndex != -1) {
            // The release position is not checked; the item chosen by the press fires.
            items[selectedIndex].onSelect();
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (items == null) return;
        int y = top - scrollOffset;

        UiItem item;
        for (int i = 0; i < items.length; i++) {
            if ((item = items[i]).y + item.getHeight() >= -scrollOffset && item.y - scrollOffset < height) {
                // Clipping each item keeps its drawing inside the list rectangle.
                g.setClip(left, top, width, height);
                item.paint(g, left, y, selectedIndex == i);
            }
        }
    }

    public final int findPreviousSelectable() {
        for (int i = selectedIndex - 1; i >= 0; i--) {
            if (items[i].isSelectable()) return i;
        }

        return -1;
    }

    public final int findNextSelectable() {
        // With nothing selected the search starts at index 0; both searches return -1 when no
        // selectable item exists in that direction.
        for (int i = selectedIndex + 1; i < items.length; i++) {
            if (items[i].isSelectable()) return i;
        }

        return -1;
    }
}
