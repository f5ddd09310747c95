package unnamed;

/**
 * Joins label parts, e.g. a theme's short name between left-to-right marks.
 */
public final class FlagLabelFormatter {

    private FlagLabelFormatter() {
    }

    public static String wrapLtr(String before, String text, String after) {
        return before + text + after;
    }

    public static StringBuilder buildHtml(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
