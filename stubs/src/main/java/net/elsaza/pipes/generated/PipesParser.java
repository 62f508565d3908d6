/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * its parser, here for the filter part of a query only (what comes before "=>"):
 *   TYPE                the event type; "*" stands for any characters
 *   FIELD:VALUE         a field (a->b for b inside a) equals the value (FIELD!: VALUE alike); VALUE "*" means present,
 *                       (V1|V2) one of several values; values may be quoted
 *   FIELD:[A, B)        the field's number lies between the numbers A and B; "[" and "]" take the end in,
 *                       "(" and ")" leave it out
 *   -TERM               not
 *   (TERMS || TERMS)    any of the alternatives; terms side by side must all hold
 *   .NAME:VALUE         an option of the query (.timestamp, .limit, .flags), kept in options()
 */
package net.elsaza.pipes.generated;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.filters.TermFilter;

public class PipesParser {
    public static class Filter {
        private static final String NUMBER = "[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?";
        private static final Pattern RANGE = Pattern.compile("([\\[(])\\s*(" + NUMBER + ")\\s*,\\s*(" + NUMBER + ")\\s*([\\])])");
        private final String text;
        private final Map<String, String> options = new LinkedHashMap<>();
        private int pos;

        public Filter(String text) {
            this.text = text == null ? "" : text;
        }

        /**
         * Parses the whole text, or throws on a bad filter.
         */
        public TermFilter start() throws PipeException {
            pos = 0;
            TermFilter filter = parseAny();
            skipSpaces();
            if (pos < text.length())
                throw error("Unexpected '" + text.charAt(pos) + "'");
            return filter;
        }

        /**
         * The options (".name:value") met by start().
         */
        public Map<String, String> options() {
            return options;
        }

        private TermFilter parseAny() throws PipeException {
            List<TermFilter> alternatives = new ArrayList<>();
            alternatives.add(parseAll());
            while (text.startsWith("||", pos)) {
                pos += 2;
                alternatives.add(parseAll());
            }
            return alternatives.size() == 1 ? alternatives.get(0) : TermFilter.any(alternatives);
        }

        private TermFilter parseAll() throws PipeException {
            List<TermFilter> terms = new ArrayList<>();
            while (true) {
                skipSpaces();
                if (pos >= text.length() || text.charAt(pos) == ')' || text.startsWith("||", pos))
                    break;
                terms.add(parseTerm());
            }
            return terms.size() == 1 ? terms.get(0) : TermFilter.all(terms);
        }

        private TermFilter parseTerm() throws PipeException {
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                TermFilter inner = parseAny();
                expect(')');
                return inner;
            }
            if (c == '-') {
                pos++;
                return TermFilter.not(parseTerm());
            }
            if (c == '.' && pos + 1 < text.length() && Character.isLetter(text.charAt(pos + 1))) {
                pos++;
                String name = word();
                expect(':');
                options.put(name, word());
                return TermFilter.ANY;
            }
            boolean quoted = isQuote(c);
            String name = word();
            if (name.isEmpty())
                throw error("Unexpected '" + c + "'");
            if (quoted || pos >= text.length() || text.charAt(pos) != ':')
                return TermFilter.type(name, !quoted);
            pos++;
            // FIELD!: VALUE is read as FIELD:VALUE
            if (name.endsWith("!")) {
                name = name.substring(0, name.length() - 1);
                skipSpaces();
            }
            Matcher range = RANGE.matcher(text).region(pos, text.length());
            if (range.lookingAt()) {
                pos = range.end();
                return TermFilter.range(name, Double.parseDouble(range.group(2)), range.group(1).equals("["),
                        Double.parseDouble(range.group(3)), range.group(4).equals("]"));
            }
            if (pos < text.length() && text.charAt(pos) == '(') {
                int end = text.indexOf(')', pos);
                if (end < 0)
                    throw error("Missing ')'");
                List<String> values = new ArrayList<>();
                for (String value : text.substring(pos + 1, end).split("\\|"))
                    values.add(unquote(value.trim()));
                pos = end + 1;
                return TermFilter.field(name, values, true);
            }
            boolean quotedValue = pos < text.length() && isQuote(text.charAt(pos));
            String value = word();
            return TermFilter.field(name, Arrays.asList(value), !quotedValue);
        }

        /**
         * A quoted string, or the characters up to a space, a parenthesis or a colon.
         */
        private String word() throws PipeException {
            if (pos < text.length() && isQuote(text.charAt(pos))) {
                char quote = text.charAt(pos++);
                StringBuilder sb = new StringBuilder();
                while (pos < text.length() && text.charAt(pos) != quote) {
                    char c = text.charAt(pos++);
                    if (c == '\\' && pos < text.length())
                        c = text.charAt(pos++);
                    sb.append(c);
                }
                expect(quote);
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && " \t\r\n():".indexOf(text.charAt(pos)) < 0)
                pos++;
            return text.substring(start, pos);
        }

        private static String unquote(String value) {
            if (value.length() >= 2 && isQuote(value.charAt(0)) && value.charAt(value.length() - 1) == value.charAt(0))
                return value.substring(1, value.length() - 1);
            return value;
        }

        private static boolean isQuote(char c) {
            return c == '\'' || c == '"';
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        private void expect(char c) throws PipeException {
            if (pos >= text.length() || text.charAt(pos) != c)
                throw error("Expected '" + c + "'");
            pos++;
        }

        private PipeException error(String message) {
            return new PipeException(message + " at " + pos + " in filter: " + text);
        }
    }
}
