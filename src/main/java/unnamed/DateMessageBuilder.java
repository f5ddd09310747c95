package unnamed;

import com.evlavan.SmartCalculator.util.Logger;

/**
 * Log message builders and the zero padding of date parts.
 */
public final class DateMessageBuilder {

    private DateMessageBuilder() {
    }

    /** Logs the given parts, then starts the next message with the given text. */
    public static StringBuilder logAndStart(String tag1, String tag2, Object[] logged, String next) {
        Logger.d(tag1, tag2, logged);
        return new StringBuilder(next);
    }

    public static StringBuilder buildLogMessage(String tag1, String tag2, Object[] logged, String next) {
        return logAndStart(tag1, tag2, logged, next);
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    /** The padding in front of the number, e.g. ("0", 7) gives "07". */
    public static String pad(String padding, int value) {
        return padding + value;
    }
}
