/*
 * Merges many SimplePip sequences, called slots, so that removing the minimum takes the
 * lowest-scored value across all of them. Each slot wraps its values in Points stamped from one
 * shared insertion counter. The slots that hold values sit in a binary min-heap ordered by their
 * own minValue, with ties going to the slot that joined earlier. A slot enters the heap on its
 * first offer and leaves when its last value is removed, and each offer or removal re-sifts that
 * slot. Iteration merges the slots back into the global insertion order.
 */
package net.elsaza.liverig.plugin.util.pip;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Longs;

/**
 * Supports multiple {@link Pip}s merged into a single sequence.<br/>
 * <br/>
 * The slots are kept in a heap ordered by their minimum value.
 *
 * @param <V> pip type
 */
public class MultiPip<V> implements Iterable<V> {
    private final Distance<V> distance;
    /**
     * Slots below slotCount form the heap; each slot's index field mirrors its position here.
     */
    private Slot[] heap;
    /**
     * Total number of values across all slots, kept up to date by Slot.offer and Slot.removeMin.
     */
    private int size = 0;
    private int slotCount = 0;
    /**
     * Stamps every Point, giving iterator() one insertion order across all slots.
     */
    private long globalOrder = 0;
    /**
     * Stamps a slot each time it joins the heap, to break ties between equal minValue scores.
     */
    private long slotGlobalOrder = 0;

    public static <V> MultiPip<V> create(Distance<V> distance) {
        return new MultiPip<V>(distance);
    }

    public MultiPip(Distance<V> distance) {
        this.distance = distance;
        this.heap = Slot[].class.cast(Array.newInstance(Slot.class, 16));
    }

    private void ensureHeap(int newSize) {
        while(heap.length <= newSize) heap = Arrays.copyOf(heap, heap.length * 2);
    }

    /**
     * Removes the minimum element of this pip<br/>
     * @return the removed element, or null if empty
     */
    public V removeMin() {
        if (slotCount == 0) return null;
        return heap[0].removeMin();
    }

    public double minValue() {
        // With no slot in the heap this reports Double.MAX_VALUE, and removeMin returns null.
        if (slotCount == 0) return Double.MAX_VALUE;
        return heap[0].minValue();
    }

    public int size() {
        return size;
    }

    /**
     * Allocates a new pip.
     * @return the pip allocated
     */
    public Pip<V> requireSlot() {
        // The new slot stays outside the heap, and is not counted, until its first offer.
        return new Slot();
    }

    private int notifyChange(int n) {
        // A slot's score can rise or fall after an offer or a removal, so it is sifted up and then
        // down.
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
        // Picks the smallest of the node and its two children; less never prefers an index at or
        // past slotCount, so the walk stops at the end of the heap.
        while ((k = min(n, n * 2 + 1, n * 2 + 2)) != n && k < heap.length) {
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
        // Indexes at or past slotCount rank after any live slot. Equal scores fall back to join
        // order: for example, two slots both at 0.2 resolve to the one that joined first.
        return i < slotCount && (j >= slotCount ||
                (heap[i].minValue() != heap[j].minValue() ? heap[i].minValue() < heap[j].minValue() : heap[i].order < heap[j].order));
    }

    private int swap(int i, int j) {
        // Each slot's index follows its position, so a Slot can re-sift itself without searching
        // the heap.
        heap[i].index = j;
        heap[j].index = i;
        Slot tmp = heap[i];
        heap[i] = heap[j];
        heap[j] = tmp;
        return j;
    }

    private void removeAt(int idx) {
        // The moved slot came from the bottom of the heap and may belong above or below the
        // gap, so both directions are sifted.
        swap(idx, --slotCount);
        heap[slotCount] = null;
        if(idx < slotCount) {
            notifyChange(idx);
        }
    }

    @Override
    public Iterator<V> iterator() {
        // Each slot yields Points in ascending stamp order, because every offer takes the next
        // global stamp; mergeSorted needs its inputs sorted this way.
        List<Iterator<Point>> slots = new ArrayList<>();
        for (int i = 0; i < slotCount; i++) {
            slots.add(heap[i].pointIterator());
        }

        return Iterators.transform(Iterators.mergeSorted(slots, new PointComparator()), new PointToV());
    }

    public class Point {
        private final V value;
        private final long order;

        public Point(V value) {
            this.value = value;
            order = globalOrder++;
        }
    }

    public class PointDistance implements Distance<Point> {
        @Override
        public double calculate(Point first, Point pick, Point second) {
            return MultiPip.this.distance.calculate(first.value, pick.value, second.value);
        }
    }

    public class Slot implements Pip<V> {
        private final SimplePip<Point> pip;
        private int index;
        private long order;

        public Slot() {
            pip = new SimplePip<>(new PointDistance());
            index = -1;
        }

        @Override
        public int size() {
            return pip.size();
        }

        @Override
        public double minValue() {
            return pip.minValue();
        }

        @Override
        public void offer(V value) {
            // An index of -1 marks a slot outside the heap, either new or emptied by removeMin; it
            // is appended at the bottom with a fresh join stamp.
            if (index == -1) {
                ensureHeap(slotCount);
                heap[slotCount] = this;
                index = slotCount;
                order = slotGlobalOrder++;
                slotCount++;
            }

            size++;
            pip.offer(new Point(value));

            // Offering can give the former last value a finite score and so lower this slot's
            // minValue, which is why its heap position is restored.
            notifyChange(index);
        }

        @Override
        public V removeMin() {
            size--;
            V obj = pip.removeMin().value;
            // An emptied slot leaves the heap and gets index -1, so a later offer brings it back
            // with a join stamp later than every slot already present.
            if (pip.size() > 0) {
                notifyChange(index);
            } else {
                removeAt(index);
                index = -1;
            }
            return obj;
        }

        @Override
        public Iterator<V> iterator() {
            return Iterators.transform(pointIterator(), new PointToV());
        }

        public Iterator<Point> pointIterator() {
            return pip.iterator();
        }
    }

    private class PointToV implements Function<Point, V> {
        @Override
        public V apply(Point input) {
            return input.value;
        }
    }

    private class PointComparator implements Comparator<Point> {
        @Override
        public int compare(Point o1, Point o2) {
            // Orders Points by global stamp, which is the order they were offered across all
            // slots.
            return Longs.compare(o1.order, o2.order);
        }
    }
}
