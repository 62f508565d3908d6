/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * help of a function.
 */
package net.elsaza.pipes;

public class HelpData {
    private final String name;
    private final String usage;
    private final String description;
    private final String since;
    private final String docKey;

    public HelpData(String kind, String name, String usage, String description, String since, String docKey,
                    String url, Object extra) {
        this.name = name;
        this.usage = usage;
        this.description = description;
        this.since = since;
        this.docKey = docKey;
    }

    public String name() {
        return name;
    }

    public String usage() {
        return usage;
    }

    public String description() {
        return description;
    }

    public String since() {
        return since;
    }

    public String docKey() {
        return docKey;
    }
}
