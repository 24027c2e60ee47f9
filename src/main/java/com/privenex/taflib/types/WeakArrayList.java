/*
 * Keeps weak references in a copy-on-write list. Adding and removing are synchronized and compare
 * items by identity. Iterating copies the live items into a new list first, so every item stays
 * strongly held until the loop ends.
 */
package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds its items weakly, so a listener list does not keep its listeners alive. Iteration walks a
 * snapshot of the items still reachable, so items may be added or removed meanwhile.
 */
public class WeakArrayList<T> implements Iterable<T> {
    /**
     * The copy-on-write list lets remove change it while a loop is walking its snapshot, without a
     * ConcurrentModificationException.
     */
    private List<WeakReference<T>> mItems = new CopyOnWriteArrayList<>();

    public synchronized void addUnique(T item) {
        // Compares with ==, not equals, so two equal but separate objects can both be added.
        for (T existing : this) {
            if (existing == item)
                return;
        }
        mItems.add(new WeakReference<>(item));
    }

    /**
     * Also drops the references whose items were collected.
     */
    public synchronized void remove(T item) {
        // Walks a snapshot of the list. mItems.remove(ref) uses WeakReference equality, which is
        // identity, so only that exact reference is removed.
        for (WeakReference<T> ref : mItems) {
            if (ref.get() == null || ref.get() == item)
                mItems.remove(ref);
        }
    }

    public void clear() {
        mItems.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // Copying into strong references keeps the items from being collected halfway through the
        // loop. For example, a list with one collected reference and two live ones yields two
        // items.
        List<T> items = new ArrayList<>();
        for (WeakReference<T> ref : mItems) {
            T item = ref.get();
            if (item != null)
                items.add(item);
        }
        return items.iterator();
    }
}
