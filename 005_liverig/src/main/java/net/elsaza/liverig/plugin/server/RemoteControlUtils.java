/*
 * Converts remote control arguments between strings and UTF-8 byte arrays, and reduces the outcome
 * of a future to a one-entry map whose key names that outcome.
 */
package net.elsaza.liverig.plugin.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;

public class RemoteControlUtils {
    public static final String SUCCESS = "success";
    public static final String CANCEL = "cancel";
    public static final String FAILURE = "failure";
    public static final String INTERRUPT = "interrupt";


    public static <T> Map<String, Object> result(Future<T> future) {
        return result(future, Function.identity());
    }

    /**
     * Blocks in future.get(). The result maps SUCCESS to the converted value, CANCEL or INTERRUPT
     * to an empty string, or FAILURE to the cause's string form, which is "null" when there is no
     * cause.
     */
    public static <T, U> Map<String, Object> result(Future<T> future, Function<T, U> converter) {
        try {
            return Collections.singletonMap(SUCCESS, converter.apply(future.get()));
        } catch (CancellationException e) {
            return Collections.singletonMap(CANCEL, "");
        } catch (ExecutionException e) {
            return Collections.singletonMap(FAILURE, String.valueOf(e.getCause()));
        } catch (InterruptedException e) {
            // The interrupted get clears the thread's interrupt flag, so it is set again here for
            // callers further up the stack.
            Thread.currentThread().interrupt();
            return Collections.singletonMap(INTERRUPT, "");
        }
    }


    public static byte[][] getBytes(String... args) {
        return Arrays.stream(args).map(arg -> arg.getBytes(StandardCharsets.UTF_8)).toArray(byte[][]::new);
    }


    public static String[] toString(byte[]... args) {
        return Arrays.stream(args).map(arg -> new String(arg, StandardCharsets.UTF_8)).toArray(String[]::new);
    }
}
