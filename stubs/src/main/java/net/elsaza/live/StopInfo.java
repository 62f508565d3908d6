/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the query stopped, by
 * itself or on an error.
 */
package net.elsaza.live;

public class StopInfo extends ControlEvent {
    private final Reason reason;

    public StopInfo(boolean error, String message) {
        this.reason = new Reason(error, message);
    }

    public Reason reason() {
        return reason;
    }

    @Override
    public String toString() {
        return "StopInfo(error=" + reason.error + ", message=" + reason.message + ")";
    }

    public static class Reason {
        private final boolean error;
        private final String message;

        Reason(boolean error, String message) {
            this.error = error;
            this.message = message;
        }

        public boolean error() {
            return error;
        }

        public String message() {
            return message;
        }
    }
}
