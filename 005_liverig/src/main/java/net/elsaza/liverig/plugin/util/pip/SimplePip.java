/*
 * Keeps values in the order they were offered and removes, one at a time, the value whose score
 * against its current neighbours is lowest. Each value lives in a PipItem that is linked into a
 * doubly linked list in insertion order. The same item also sits in an array-backed binary
 * min-heap keyed by that score. Each link change rescores the affected items and re-sifts them,
 * keeping the next value to remove at the heap top. The first and last items score
 * Double.MAX_VALUE, and ties go to the value offered earlier.
 */
package net.elsaza.liverig.plugin.util.pip;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.google.common.base.Preconditions;

/**
 * Supports sorting elements by its gradient value
 *
 * @param <V> gradient input type
 */
public class SimplePip<V> implements Pip<V> {
    private final Distance<V> distance;
    /**
     * Preallocated items: the first size entries form the heap, and the rest are free items reused
     * by acquireItem; each item holds its own array position in index.
     */
    private PipItem[] heap;
    /**
     * head and tail are the two ends of the list in insertion order, and iterator() walks from
     * head.
     */
    private PipItem head;
    private PipItem tail;
    private int size;
    /**
     * Stamps each offered value so that equal scores are removed in offering order.
     */
    private long globalOrder;

    public static <V> SimplePip<V> create(Distance<V> distance) {
        return new SimplePip<V>(distance);
    }

    public SimplePip(Distance<V> distance) {
        this(distance, 16);
    }

    public SimplePip(Distance<V> distance, int heapSize) {
        this.distance = distance;
        this.heap = createHeap(heapSize);
        this.head = null;
        this.tail = null;
        this.size = 0;
        this.globalOrder = 0;
    }

    private PipItem[] createHeap(int n) {
        PipItem[] list = PipItem[].class.cast(Array.newInstance(PipItem.class, n));
        // Every cell gets an item up front, so acquireItem can take heap[size] without allocating.
        for (int i = 0; i < n; i++) list[i] = new PipItem(i);
        return list;
    }

    /**
     * Inserts any value in this pip
     *
     * @param value object to offer
     */
    @Override
    public void offer(V value) {
        // The value is set before linking because putAfter rescores the old tail against it. For
        // example, after a and b, offering c scores b as distance(a, b, c) and scores c as
        // Double.MAX_VALUE.
        tail = acquireItem(value).putAfter(tail);
        if (head == null) head = tail;
    }

    private PipItem acquireItem(V value) {
        // The free item just past the heap becomes the new entry, and the rescoring in putAfter
        // then sifts it into place.
        ensureHeap(size);
        PipItem item = heap[size];
        item.value = value;
        item.order = globalOrder++;
        size++;
        return item;
    }

    private void ensureHeap(int newSize) {
        while (heap.length <= newSize) {
            int oldSize = heap.length;
            heap = Arrays.copyOf(heap, heap.length * 2);
            for (int i = oldSize; i < heap.length; i++) heap[i] = new PipItem(i);
        }
    }

    /**
     * Minimum internal value of this pip, Double.MAX_VALUE if not defined
     *
     * @return pip value
     */
    @Override
    public double minValue() {
        // An empty pip returns Double.MAX_VALUE, because position zero then holds a free item
        // whose cache was set to that value by its field initializer or by clear().
        return heap[0].cache;
    }

    /**
     * Removes the minimum element of this pip<br/>
     *
     * @return the removed element
     */
    @Override
    public V removeMin() {
        return removeAt(0);
    }

    private V removeAt(int idx) {
        // The item leaves the heap first by moving to position size, so the rescoring in recycle()
        // sifts the neighbours without ever picking it.
        swap(idx, --size);
        bubbleDown(idx);
        return heap[size].recycle();
    }

    @Override
    public Iterator<V> iterator() {
        return new PipIterator(head);
    }

    /**
     * Gets the number of elements in this pip
     *
     * @return number of internal elements
     */
    @Override
    public int size() {
        return size;
    }

    private int notifyChange(int n) {
        return bubbleDown(bubbleUp(n));
    }

    private int bubbleUp(int n) {
        while (less(n, (n - 1) / 2)) {
            n = swap(n, (n - 1) / 2);
        }
        return n;
    }

    private int bubbleDown(int n) {
        int k;
        while ((k = min(n, n * 2 + 1, n * 2 + 2)) != n && k < size) {
            n = swap(n, k);
        }
        return n;
    }

    private int min(int i, int j, int k) {
        return min(i, min(j, k));
    }

    private int min(int i, int j) {
        return less(i, j) ? i : j;
    }

    private boolean less(int i, int j) {
        // Positions at or past size rank after every live item; ties on cache go to the smaller
        // order, which is the earlier offer.
        return i < size && (j >= size ||
                (heap[i].cache != heap[j].cache ? heap[i].cache < heap[j].cache : heap[i].order < heap[j].order));
    }

    private int swap(int i, int j) {
        heap[i].index = j;
        heap[j].index = i;
        PipItem tmp = heap[i];
        heap[i] = heap[j];
        heap[j] = tmp;
        return j;
    }



    private class PipItem {
        public double            cache = Double.MAX_VALUE;
        public V                 value;
        public int               index;
        public long              order;
        public PipItem           prev, next;

        public PipItem(int index) {
            this.index = index;
        }

        /**
         * Only an item with both neighbours gets a finite score, and list ends stay at
         * Double.MAX_VALUE so they go after every interior value; every rescore re-sifts the item
         * at once.
         */
        public void updateCache() {
            if (prev != null && next != null)
                cache = distance.calculate(prev.value, value, next.value);
            else
                cache = Double.MAX_VALUE;
            notifyChange(index);
        }

        /**
         * The old tail is rescored once it gains this item as next; this item has no next yet, so
         * it scores Double.MAX_VALUE.
         */
        public PipItem putAfter(PipItem tail) {
            if (tail != null) {
                tail.next = this;
                tail.updateCache();
            }
            this.prev = tail;
            updateCache();
            return this;
        }

        /**
         * Neighbours are joined and rescored because each now faces a different neighbour. For a,
         * b, c, removing b leaves a and c as the ends, both at Double.MAX_VALUE. Where there is no
         * prev or next, head or tail moves instead.
         */
        public V recycle() {
            if (prev != null) {
                prev.next = next;
                prev.updateCache();
            } else {
                head = next;
            }

            if (next != null) {
                next.prev = prev;
                next.updateCache();
            } else {
                tail = prev;
            }
            return clear();
        }

        public V clear() {
            // Resetting cache stops a free item from showing a stale score when minValue reads
            // position zero on an empty pip.
            this.order = 0;
            this.next = null;
            this.prev = null;
            this.cache = Double.MAX_VALUE;
            V ret = this.value;
            this.value = null;
            return ret;
        }
    }

    private class PipIterator implements Iterator<V> {
        private volatile PipItem prev;
        private volatile PipItem current;

        public PipIterator(PipItem head) {
            this.current = head;
            this.prev = null;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public V next() {
            if(!hasNext()) throw new NoSuchElementException();

            // prev remembers the item last returned, and remove() deletes it by its current heap
            // position.
            prev = current;
            V value = current.value;
            current = current.next;
            return value;
        }

        @Override
        public void remove() {
            Preconditions.checkState(prev != null, "No element to remove");

            removeAt(prev.index);
            // Clearing prev makes a second remove() without a call to next() fail the state check.
            prev = null;
        }
    }
}
