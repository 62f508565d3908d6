package net.elsaza.liverig.plugin.util.pip;

/**
 * Any Pip type
 *
 * @param <V> pip type
 */
public interface Pip<V> extends Iterable<V>{
    /**
     * Inserts any value in this pip
     * @param value object to offer
     */
    public void offer(V value);

    /**
     * Minimum internal value of this pip, Double.MAX_VALUE if not defined
     * @return pip value
     */
    public double minValue();

    /**
     * Removes the minimum element of this pip<br/>
     * @return the removed element
     */
    public V removeMin();

    /**
     * Gets the number of elements in this pip
     * @return number of internal elements
     */
    public int size();
}
