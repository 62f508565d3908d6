/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * compiled expression.
 */
package net.elsaza.pipes;

import java.io.Serializable;

public interface Expression<T> extends Serializable {
}
