/*
 * A log entry holding a severity, a message and a Calendar timestamp taken when the constructor
 * runs; its fields are exposed through getters only.
 */
package app.data;

import java.util.Calendar;

public class ApplicationEvent {

    public enum Severity {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private Severity severity;
    private Calendar timestamp;
    private String message;

    public ApplicationEvent(Severity severity, String message) {
        this.severity = severity;
        // Calendar.getInstance gives the current time in the default time zone and locale.
        this.timestamp = Calendar.getInstance();
        this.message = message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }
}
