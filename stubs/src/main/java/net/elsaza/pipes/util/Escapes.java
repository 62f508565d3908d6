/*
 * Stand-in for the host platform's query-language escaping (net.elsaza.pipes.util.Escapes), which no
 * registry serves. Only safeIdentifier is here, the member the parsers call.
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
}
