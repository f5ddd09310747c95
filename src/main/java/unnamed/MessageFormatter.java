package unnamed;

/**
 * Log message joins.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /** "prefix" followed by the value, e.g. ("memoryAdd() currentValue: ", 5) gives "memoryAdd() currentValue: 5". */
    public static String format(String prefix, Object value) {
        return prefix + value;
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    /** The builder's text followed by the exception. */
    public static String describe(Exception e, StringBuilder message) {
        return message.append(e).toString();
    }
}
