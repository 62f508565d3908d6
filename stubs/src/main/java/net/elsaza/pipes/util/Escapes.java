/*
 * Stand-in for the host platform's query-language escaping (net.elsaza.pipes.util.Escapes), which no
 * registry serves. Only the members the project calls are here.
 */
package net.elsaza.pipes.util;

public class Escapes {
    /**
     * Turns any text into a safe identifier for an event type, field name or path part: every
     * character other than an ASCII letter, digit or '_' becomes '_', and a leading digit or an
     * empty text gets a '_' in front. "ROP avg" gives "ROP_avg", "1" gives "_1".
     */
    public static String safeIdentifier(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 1);
        if (text.isEmpty() || (text.charAt(0) >= '0' && text.charAt(0) <= '9'))
            sb.append('_');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean safe = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
            sb.append(safe ? c : '_');
        }
        return sb.toString();
    }

    /**
     * A quoted string literal: the text between double quotes, with '\\' and '"' escaped by '\\'.
     */
    public static String formatString(String text) {
        return '"' + formatUnquotedString(text) + '"';
    }

    /**
     * The text as it stands between the quotes of a string literal.
     */
    public static String formatUnquotedString(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * An identifier as it stands, or between backquotes when it is not a plain one.
     */
    public static String formatIdentifier(String text) {
        return text.matches("[A-Za-z_][A-Za-z0-9_]*") ? text : '`' + text.replace("\\", "\\\\").replace("`", "\\`") + '`';
    }

    /**
     * A single query term: a plain word as it stands, anything else as a string literal.
     */
    public static String escape(String text) {
        return text.matches("[A-Za-z0-9_*.\\-]+") ? text : formatString(text);
    }
}
