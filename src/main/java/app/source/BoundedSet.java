/*
 * Holds a capped, insertion-ordered set of objects backed by a LinkedHashSet. add removes the
 * earliest-inserted entry once the cap is reached, and reset empties the set while keeping the
 * cap.
 */
package app.source;

import java.util.Iterator;
import java.util.LinkedHashSet;

// Keeps at most *capacity* of the newest items; the oldest one is dropped first.
public class BoundedSet implements Iterable {
    private LinkedHashSet items;
    private int capacity;

    BoundedSet(int maximum) {

        capacity = maximum;
        items = new LinkedHashSet(maximum);
    }

    /**
     * With capacity 3 holding a, b and c, adding d first removes a, then inserts d and returns
     * true. Any exception is printed and reported as false.
     */
    boolean add(Object o) {

        try {
            if (items.size() >= capacity) {
                Iterator it = items.iterator();
                if (it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
            return items.add(o);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    void reset() {

        items = new LinkedHashSet(capacity);
    }

    @Override
    public Iterator iterator() {
        return items.iterator();
    }

    boolean remove(Object item) {
        return items.remove(item);
    }

    int size() {
        return items.size();
    }
}
