/*
 * Static logging facade with ten public entry points, one per level for message lists and one for
 * exceptions, all with empty bodies, so calls write nothing; formatLog holds the message layout.
 */
package com.evlavan.SmartCalculator.utils;

public final class Logger {
	private static final boolean showLogs = false;

	/**
	 * Callers still evaluate their argument expressions, such as the string concatenations in
	 * JodaDateUtils, before each empty call returns.
	 */
	public static void v(String tag, String logCat, Object... message) {}

	public static void d(String tag, String logCat, Object... message) {}

	public static void i(String tag, String logCat, Object... message) {}

	public static void w(String tag, String logCat, Object... message) {}

	public static void e(String tag, String logCat, Object... message) {}

	public static void v(String tag, String logCat, Exception e) {}

	public static void d(String tag, String logCat, Exception e) {}

	public static void i(String tag, String logCat, Exception e) {}

	public static void w(String tag, String logCat, Exception e) {}

	public static void e(String tag, String logCat, Exception e) {}

	/**
	 * The layout is category, " > ", tag, "  >>  ", then each message followed by " | ", e.g.
	 * ("T", "C", "a", 1) gives "C > T  >>  a | 1 | ".
	 */
	private static String formatLog(String tag, String logCat, Object... message) {
		StringBuilder log = new StringBuilder();
		log.append(logCat).append(" > ").append(tag).append("  >>  ");
		for (Object m : message)
			log.append(String.valueOf(m)).append(" | ");

		return log.toString();
	}
}
