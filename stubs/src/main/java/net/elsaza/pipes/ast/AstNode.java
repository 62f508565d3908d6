/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * node of a parsed query.
 */
package net.elsaza.pipes.ast;

public interface AstNode {
}
