/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * renames and redocuments existing functions.
 */
package net.elsaza.pipes;

public interface CustomizeFunction {
    String name(Function original);

    HelpData help(Function original);

    String description(Function original);
}
