/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * function of the language.
 */
package net.elsaza.pipes;

public interface Function {
    String name();

    HelpData help();

    default String description() {
        return help() != null ? help().description() : null;
    }
}
