/*
 * Scores a middle value against its two neighbours; lower scores are removed first.
 */
package net.elsaza.liverig.plugin.util.pip;

public interface Distance<V> {
    double calculate(V first, V pick, V second);
}
