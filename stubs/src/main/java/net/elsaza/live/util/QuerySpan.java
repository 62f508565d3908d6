/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: reads query spans.
 */
package net.elsaza.live.util;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.time.TimeSpan;
import net.elsaza.pipes.time.TimeSpanParser;

public class QuerySpan {
    /**
     * The span, or the whole time up to now when the text is no valid span.
     */
    public static TimeSpan parseSafe(String span) {
        TimeSpanParser parser = new TimeSpanParser();
        try {
            return parser.parse(span);
        } catch (PipeException e) {
            try {
                return parser.parse("all");
            } catch (PipeException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
