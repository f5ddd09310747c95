/*
 * Holds a fixed catalogue of calculator color schemes, keyed by lowercase strings, and hands them
 * out through a lazily created singleton. The private constructor fills an insertion-ordered map
 * once through initializeThemes. Lookups through getTheme or getThemeColors lowercase the key and
 * fall back to the "default" entry when the key is null or unknown. Each entry is an immutable
 * ThemeColors built by one of two constructors: a color one that gives every surface a flat ARGB
 * int, or a drawable one that gives background resource ids plus text colors. ThemeColors derives
 * its status bar, app bar and app bar text colors from monitorColor through the static darkenColor
 * helper, except for the drawable "default" theme, which returns fixed constants.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.graphics.Color;

import com.evlavan.SmartCalculator.R;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.FlagLabelFormatter;

/**
 * Theme manager for SmartCalculator.
 */
public class CalculatorThemeManager {

    /**
     * Stays null until the first getInstance call. After that every static and instance lookup
     * shares this one object and its map.
     */
    private static CalculatorThemeManager instance;
    /**
     * Keyed by lowercase theme key. LinkedHashMap keeps insertion order, so getThemeKeys lists
     * themes in the order initializeThemes puts them, with "default" first. Only initializeThemes
     * writes to it, and it runs once from the constructor, so after construction the shown code
     * only reads it.
     */
    private final Map<String, ThemeColors> themes;

    /**
     * Immutable bundle of the colors and resource ids for one theme. The constructor used decides
     * which fields carry data. The color constructor fills the flat background colors and leaves
     * every *Res background id at 0. The drawable constructor fills the *Res ids and leaves
     * primaryColor, monitorColor and the four button background colors at 0. useDrawable records
     * which of the two groups is meaningful.
     */
    public static class ThemeColors {
        /**
         * Repeats the lowercase map key inside the entry. The bar getters compare it with
         * "default" to decide whether to return fixed constants instead of derived colors.
         */
        public final String key;
        /**
         * String resource id that getDisplayName and getShortDisplayName resolve through
         * Context.getString on every call.
         */
        public final int nameResId;
        /**
         * True only when the drawable constructor built the entry. Combined with key "default", it
         * switches the status bar, app bar, app bar text and app bar background getters to their
         * fixed branches.
         */
        public final boolean useDrawable;
        public final int primaryColor;
        public final int backgroundColor;
        /**
         * Base color for getStatusBarColor and getAppBarColor, which darken it by 45% and 30%. It
         * is 0 for drawable themes.
         */
        public final int monitorColor;
        public final int numberBtnBg;
        public final int numberBtnText;
        public final int operatorBtnBg;
        public final int operatorBtnText;
        public final int memoryBtnBg;
        public final int memoryBtnText;
        public final int resultBtnBg;
        public final int resultBtnText;
        /**
         * Both constructors fill the display, stack and info text colors and the four button text
         * colors, so these fields are valid whatever useDrawable is.
         */
        public final int displayTextColor;
        public final int stackTextColor;
        public final int infoTextColor;
        /**
         * The five background resource ids are nonzero only for drawable themes, because the color
         * constructor sets each of them to 0.
         */
        public final int monitorBgRes;
        public final int numberBtnBgRes;
        public final int operatorBtnBgRes;
        public final int memoryBtnBgRes;
        public final int resultBtnBgRes;
        /**
         * Not derived from any color. The color constructor takes it as an argument and the
         * drawable constructor forces it to true. Within this class only getMemoryTextColor reads
         * it.
         */
        public final boolean isDark;
        /**
         * Color themes always get R.drawable.ic_history_24px. Drawable themes take whatever id is
         * passed as the last constructor argument.
         */
        public final int historyIconRes;

        /**
         * Builds a flat-color theme. The argument order is primary, background, monitor, then a
         * background and text pair for each of the number, operator, memory and result buttons,
         * then display, stack and info text, then isDark. The entries in initializeThemes depend
         * on this order by position only, so swapping two int arguments still compiles but
         * recolors a different surface. With 17 parameters ending in a boolean, this overload is
         * distinct from the 16-parameter drawable constructor.
         */
        public ThemeColors(String key,
                           int nameResId,
                           int primaryColor,
                           int backgroundColor,
                           int monitorColor,
                           int numberBtnBg,
                           int numberBtnText,
                           int operatorBtnBg,
                           int operatorBtnText,
                           int memoryBtnBg,
                           int memoryBtnText,
                           int resultBtnBg,
                           int resultBtnText,
                           int displayTextColor,
                           int stackTextColor,
                           int infoTextColor,
                           boolean isDark) {
            this.key = key;
            this.nameResId = nameResId;
            // Fixed false here. Together with the zeroed *Res fields below, it marks the entry as
            // color-based.
            this.useDrawable = false;
            this.primaryColor = primaryColor;
            this.backgroundColor = backgroundColor;
            this.monitorColor = monitorColor;
            this.numberBtnBg = numberBtnBg;
            this.numberBtnText = numberBtnText;
            this.operatorBtnBg = operatorBtnBg;
            this.operatorBtnText = operatorBtnText;
            this.memoryBtnBg = memoryBtnBg;
            this.memoryBtnText = memoryBtnText;
            this.resultBtnBg = resultBtnBg;
            this.resultBtnText = resultBtnText;
            this.displayTextColor = displayTextColor;
            this.stackTextColor = stackTextColor;
            this.infoTextColor = infoTextColor;
            this.isDark = isDark;
            this.monitorBgRes = 0;
            this.numberBtnBgRes = 0;
            this.operatorBtnBgRes = 0;
            this.memoryBtnBgRes = 0;
            this.resultBtnBgRes = 0;
            // Color themes cannot choose an icon, so this fixed id keeps historyIconRes nonzero
            // for them too.
            this.historyIconRes = R.drawable.ic_history_24px;
        }

        /**
         * Builds a resource-backed theme. After key and name come the background color, the
         * display, stack and info text colors, the number, operator, memory and result button text
         * colors, then the monitor and four button background drawable ids and the history icon
         * id. It takes a String plus 15 ints and no boolean, which lets overload resolution tell
         * it apart from the color constructor.
         */
        public ThemeColors(String key,
                           int nameResId,
                           int backgroundColor,
                           int displayTextColor,
                           int stackTextColor,
                           int infoTextColor,
                           int numberBtnText,
                           int operatorBtnText,
                           int memoryBtnText,
                           int resultBtnText,
                           int monitorBgRes,
                           int numberBtnBgRes,
                           int operatorBtnBgRes,
                           int memoryBtnBgRes,
                           int resultBtnBgRes,
                           int historyIconRes) {
            this.key = key;
            this.nameResId = nameResId;
            this.useDrawable = true;
            // primaryColor and monitorColor stay 0 for drawable themes. darkenColor(0, f) returns
            // 0 in every channel and in alpha, which is why the bar getters give the drawable
            // "default" theme fixed constants instead of deriving them.
            this.primaryColor = 0;
            this.backgroundColor = backgroundColor;
            this.monitorColor = 0;
            this.numberBtnBg = 0;
            this.numberBtnText = numberBtnText;
            this.operatorBtnBg = 0;
            this.operatorBtnText = operatorBtnText;
            this.memoryBtnBg = 0;
            this.memoryBtnText = memoryBtnText;
            this.resultBtnBg = 0;
            this.resultBtnText = resultBtnText;
            this.displayTextColor = displayTextColor;
            this.stackTextColor = stackTextColor;
            this.infoTextColor = infoTextColor;
            // Forced true, so getMemoryTextColor returns its first constant for every drawable
            // theme.
            this.isDark = true;
            this.monitorBgRes = monitorBgRes;
            this.numberBtnBgRes = numberBtnBgRes;
            this.operatorBtnBgRes = operatorBtnBgRes;
            this.memoryBtnBgRes = memoryBtnBgRes;
            this.resultBtnBgRes = resultBtnBgRes;
            this.historyIconRes = historyIconRes;
        }

        /**
         * Computes perceived brightness as a weighted sum of the red, green and blue channels. The
         * weights sum to 1.0, so a white color gives 1.0 before the subtraction. The color counts
         * as dark when darkness is at least 0.5, and alpha is ignored. For example, a gray with
         * every channel at 128 gives brightness 128/255 ≈ 0.502 and darkness ≈ 0.498, so it counts
         * as light. With every channel at 127 the darkness is ≈ 0.502, so it counts as dark.
         */
        private static boolean isColorDark(int color) {
            double darkness = 1.0 - ((0.299 * Color.red(color))
                    + (0.587 * Color.green(color))
                    + (0.114 * Color.blue(color))) / 255.0;
            // The comparison is inclusive, so a darkness of exactly 0.5 is treated as dark.
            return darkness >= 0.5;
        }

        /**
         * The drawable "default" theme gets a fixed constant. Every other theme darkens
         * monitorColor by 45% and keeps its alpha. For example, a monitor channel of 200 becomes
         * round(200 × 0.55) = 110.
         */
        public int getStatusBarColor() {
            // Checking useDrawable as well as the key means that a color-based entry named
            // "default" would still get derived colors.
            if (useDrawable && "default".equals(key)) {
                return 0xFF0F0F0F;
            }
            return CalculatorThemeManager.darkenColor(monitorColor, 0.45f);
        }

        /**
         * Uses the same split as getStatusBarColor but darkens by only 30%, so for a given theme
         * the app bar is never darker than the status bar. For example, a channel of 200 becomes
         * round(200 × 0.70) = 140, against 110 for the status bar.
         */
        public int getAppBarColor() {
            if (useDrawable && "default".equals(key)) {
                return 0xFF1A1A1A;
            }
            return CalculatorThemeManager.darkenColor(monitorColor, 0.30f);
        }

        /**
         * Picks the text constant from the darkness of getAppBarColor() rather than from isDark. A
         * theme flagged false can therefore still get the first constant if its darkened monitor
         * color crosses the 0.5 threshold in isColorDark. The drawable "default" theme skips the
         * calculation entirely.
         */
        public int getAppBarTextColor() {
            if (useDrawable && "default".equals(key)) {
                return 0xFFFFFFFF;
            }
            return isColorDark(getAppBarColor()) ? 0xFFFFFFFF : 0xFF000000;
        }

        /**
         * Only the drawable "default" theme has an app bar background drawable. All other entries
         * return 0.
         */
        public int getAppBarBgRes() {
            if (useDrawable && "default".equals(key)) {
                return R.drawable.bg_appbar_3d;
            }
            return 0;
        }

        /**
         * Depends only on isDark. All drawable themes and all color themes flagged true share the
         * first constant, and entries flagged false, such as paris, sydney and manama, get the
         * second.
         */
        public int getMemoryTextColor() {
            return isDark ? 0xFFFFD700 : 0xFFD2691E;
        }

        /**
         * Resolves the string through the given Context on every call and caches nothing, so the
         * result follows that Context's resources.
         */
        public String getDisplayName(Context context) {
            return context.getString(nameResId);
        }

        /**
         * Keeps only the text before the first " - " separator. Requiring idx > 0 means a name
         * that has no separator, or that starts with one, is used whole rather than cut to an
         * empty string. For example, "Alpha - Beta" gives idx 5 and the short name "Alpha", while
         * "Alpha" gives idx -1 and is returned unchanged before wrapping.
         */
        public String getShortDisplayName(Context context) {
            String fullName = context.getString(nameResId);
            int idx = fullName.indexOf(" - ");
            String shortName = idx > 0 ? fullName.substring(0, idx) : fullName;
            // Wrap the name in left-to-right marks
            return FlagLabelFormatter.wrapLtr("\u200e", shortName, "\u200e");
        }
    }

    /**
     * Private, so instances come only from getInstance. The map has to be assigned before
     * initializeThemes runs, because that method puts into it directly.
     */
    private CalculatorThemeManager() {
        themes = new LinkedHashMap<>();
        initializeThemes();
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same moment cannot
     * each build a separate map. Later calls still take the lock but return the same instance.
     */
    public static synchronized CalculatorThemeManager getInstance() {
        if (instance == null) {
            instance = new CalculatorThemeManager();
        }
        return instance;
    }

    /**
     * Maps a stored key onto a map key. null and the letters A, B, C and D, in either case, become
     * "default", and anything else is lowercased. The result is not checked against the map, so an
     * unknown key such as "Foo" comes back as "foo". Only getThemeColors later turns it into the
     * default theme.
     */
    public static String convertLegacyKey(String key) {
        if (key == null) {
            return "default";
        }
        // Upper-casing first lets "a" and "A" reach the same case label. The default branch
        // lowercases so that surviving keys match the lowercase keys put in initializeThemes.
        switch (key.toUpperCase()) {
            case "A":
                return "default";
            case "B":
                return "default";
            case "C":
                return "default";
            case "D":
                return "default";
            default:
                return key.toLowerCase();
        }
    }

    /**
     * Static shortcut that creates the singleton on first use, so callers need no instance. It
     * inherits getThemeColors' fallback to the default theme.
     */
    public static ThemeColors getTheme(String themeKey) {
        return getInstance().getThemeColors(themeKey);
    }

    /**
     * Keeps the red, green and blue of baseColor and replaces the alpha with 80 out of 255, about
     * 31% opacity, whatever alpha the input had.
     */
    public static int getRippleColor(int baseColor) {
        return Color.argb(80, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /**
     * Moves each RGB channel toward 255 by factor times its remaining distance and keeps the
     * alpha. For example, a channel of 100 with factor 0.5 becomes 100 + round(155 × 0.5) = 178.
     * Factor 0 leaves the color unchanged and factor 1 sets every channel to 255. Math.min caps
     * channels at 255 when factor exceeds 1.
     */
    public static int lightenColor(int color, float factor) {
        int red = Color.red(color) + Math.round((255 - Color.red(color)) * factor);
        int green = Color.green(color) + Math.round((255 - Color.green(color)) * factor);
        int blue = Color.blue(color) + Math.round((255 - Color.blue(color)) * factor);
        return Color.argb(Color.alpha(color), Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Scales each RGB channel by (1 − factor) and keeps the alpha. Factor 0 returns the same color
     * and factor 1 sets every channel to 0. For example, a channel of 200 with factor 0.45 becomes
     * round(110.0) = 110. Math.max keeps channels from going negative when factor exceeds 1.
     */
    public static int darkenColor(int color, float factor) {
        int red = Math.round(Color.red(color) * (1f - factor));
        int green = Math.round(Color.green(color) * (1f - factor));
        int blue = Math.round(Color.blue(color) * (1f - factor));
        return Color.argb(Color.alpha(color), Math.max(red, 0), Math.max(green, 0), Math.max(blue, 0));
    }

    /**
     * Looks up by lowercased key and falls back to "default" when the key is null or unknown. It
     * therefore returns a non-null entry as long as the "default" entry exists, and
     * initializeThemes puts that entry first. Lookup is an exact match after lowercasing, so a
     * letter such as "A" becomes "a", finds nothing and also lands on the default theme.
     */
    public ThemeColors getThemeColors(String themeKey) {
        if (themeKey == null) {
            return themes.get("default");
        }
        // Lowercasing here means callers may pass "Paris" or "PARIS" and still hit the "paris"
        // entry.
        ThemeColors theme = themes.get(themeKey.toLowerCase());
        return theme != null ? theme : themes.get("default");
    }

    /**
     * Counts every entry in the map, including "default".
     */
    public int getThemeCount() {
        return themes.size();
    }

    /**
     * Builds a new array on every call, ordered as the entries were inserted, with "default"
     * first. Changing the returned array does not touch the map.
     */
    public String[] getThemeKeys() {
        return themes.keySet().toArray(new String[0]);
    }

    /**
     * Fills the map once, from the constructor. Each put uses the same lowercase string as both
     * the map key and the ThemeColors key. getThemeColors lowercases lookups, and the bar getters
     * compare key with "default", so both copies must stay lowercase and equal. Putting an
     * existing key again would replace the earlier entry but keep its original place in the
     * LinkedHashMap order.
     */
    private void initializeThemes() {
        // The only drawable-based entry. The arguments after the name are the background color,
        // the display, stack and info text colors, then the number, operator, memory and result
        // button text colors, then the monitor and four button background selectors and the
        // history icon. Operator and memory text share one value. Because its key is "default" and
        // useDrawable is true, it gets the fixed status bar, app bar and app bar text colors and
        // the bg_appbar_3d app bar background.
        themes.put("default", new ThemeColors("default",
                R.string.theme_default,
                -16777216,
                -1,
                -6684673,
                -3552823,
                -2040104,
                -6250336,
                -6250336,
                -1513240,
                R.drawable.monitor_bg_01,
                R.drawable.button_bg_calc_selector_01,
                R.drawable.button_bg_calc_selector_02,
                R.drawable.button_bg_calc_selector_03,
                R.drawable.button_bg_calc_selector_04,
                R.drawable.ic_history_24px));

        // First color-based entry. From here on the arguments run primary, background, monitor,
        // number background and text, operator background and text, memory background and text,
        // result background and text, display, stack, info, isDark. Only the third value,
        // monitorColor, drives this theme's status bar and app bar colors. Here operator button
        // text and stack text share one value.
        themes.put("newyork", new ThemeColors("newyork",
                R.string.theme_newyork,
                -16755252,
                -15920873,
                -15328478,
                -14604755,
                -2562832,
                -12235432,
                -7629666,
                -16758106,
                -2037520,
                -14849222,
                -2035480,
                -1511176,
                -7629666,
                -12549952,
                true));

        // memoryBtnBg repeats primaryColor, as in many of the entries that follow. Memory button
        // text and result button text also share one value.
        themes.put("london", new ThemeColors("london",
                R.string.theme_london,
                -5636096,
                -14935012,
                -14013910,
                -13092808,
                -2039584,
                -10329502,
                -4473925,
                -5636096,
                -1515296,
                -7659488,
                -1515296,
                -1513240,
                -6710887,
                -6664112,
                true));

        // Flagged false, so getMemoryTextColor returns its second constant. The flag is passed in
        // by hand rather than computed, so recoloring this entry with darker values would not
        // change it.
        themes.put("paris", new ThemeColors("paris",
                R.string.theme_paris,
                -6655479,
                -663096,
                -1123900,
                -1518404,
                -11911115,
                -3426144,
                -10859974,
                -6655479,
                -460560,
                -8758768,
                -460560,
                -12963803,
                -8754598,
                -7706080,
                false));

        // resultBtnText reuses the backgroundColor value, and stack and info text share one value.
        themes.put("berlin", new ThemeColors("berlin",
                R.string.theme_berlin,
                -9934744,
                -13882324,
                -12961222,
                -12040120,
                -3092272,
                -10329502,
                -5197648,
                -11905688,
                -1513240,
                -3562969,
                -13882324,
                -2039584,
                -7303024,
                -7303024,
                true));

        themes.put("rome", new ThemeColors("rome",
                R.string.theme_rome,
                -5220304,
                -14016742,
                -12965342,
                -11912656,
                -2041648,
                -9544110,
                -4480880,
                -5220304,
                -1515304,
                -7715547,
                -1515304,
                -1186340,
                -6649222,
                -6657456,
                true));

        themes.put("madrid", new ThemeColors("madrid",
                R.string.theme_madrid,
                -3390208,
                -15068142,
                -14015968,
                -12963280,
                -2041648,
                -10463148,
                -4673368,
                -3390208,
                -1515304,
                -6277120,
                -1515304,
                -1185568,
                -6647152,
                -5218256,
                true));

        // memoryBtnBg repeats primaryColor, and memory and result button text share one value.
        themes.put("moscow", new ThemeColors("moscow",
                R.string.theme_moscow,
                -7864288,
                -15070706,
                -14018018,
                -12965330,
                -2043692,
                -10596782,
                -4675412,
                -7864288,
                -2838416,
                -10092523,
                -2838416,
                -1187612,
                -6649202,
                -5619616,
                true));

        // memoryBtnBg repeats primaryColor, and memoryBtnText reuses the background value. accra
        // reuses this entry's primary, background and monitor colors.
        themes.put("beijing", new ThemeColors("beijing",
                R.string.theme_beijing,
                -3366912,
                -15068152,
                -14015464,
                -12962776,
                -1515320,
                -10594230,
                -4673384,
                -3366912,
                -15068152,
                -5627872,
                -2838416,
                -1185584,
                -6647176,
                -5205984,
                true));

        themes.put("tokyo", new ThemeColors("tokyo",
                R.string.theme_tokyo,
                -3397512,
                -15791596,
                -15067872,
                -14344144,
                -2041624,
                -11909800,
                -5199680,
                -3397512,
                -1515280,
                -16731984,
                -15791596,
                -1185552,
                -7305056,
                -5226368,
                true));

        themes.put("seoul", new ThemeColors("seoul",
                R.string.theme_seoul,
                -16766891,
                -16116704,
                -15457744,
                -14798784,
                -3088144,
                -12824988,
                -5719864,
                -16766891,
                -2037520,
                -16759672,
                -2037520,
                -1511176,
                -8877912,
                -12554080,
                true));

        themes.put("singapore", new ThemeColors("singapore",
                R.string.theme_singapore,
                -16742315,
                -16115180,
                -15455710,
                -14796240,
                -3086112,
                -12820908,
                -5715776,
                -16742315,
                -2035480,
                -16751036,
                -2035480,
                -1509136,
                -8869736,
                -14643088,
                true));

        // memoryBtnBg repeats primaryColor. Both memoryBtnText and resultBtnText reuse the
        // background value.
        themes.put("dubai", new ThemeColors("dubai",
                R.string.theme_dubai,
                -4679574,
                -15067632,
                -14014946,
                -12962260,
                -1515312,
                -10593716,
                -4673376,
                -4679574,
                -15067632,
                -3562969,
                -15067632,
                -988448,
                -6647168,
                -6256544,
                true));

        themes.put("mumbai", new ThemeColors("mumbai",
                R.string.theme_mumbai,
                -5208832,
                -15068152,
                -14015468,
                -12962782,
                -1515320,
                -10594236,
                -4673392,
                -5208832,
                -15068152,
                -3386112,
                -1515312,
                -988456,
                -6647184,
                -6260704,
                true));

        // A light scheme flagged false. memoryBtnBg and infoTextColor both repeat primaryColor,
        // and memory and result button text share one value. The app bar text color is still
        // chosen from the darkened monitor color, not from the flag.
        themes.put("sydney", new ThemeColors("sydney",
                R.string.theme_sydney,
                -16754036,
                -855310,
                -1513240,
                -2236963,
                -13421773,
                -4539718,
                -11184811,
                -16754036,
                -986896,
                -16759440,
                -986896,
                -14540254,
                -8947849,
                -16754036,
                false));

        themes.put("toronto", new ThemeColors("toronto",
                R.string.theme_toronto,
                -16748400,
                -16116198,
                -15456728,
                -14797256,
                -3086104,
                -12821924,
                -5715768,
                -16748400,
                -2035472,
                -5627872,
                -1515296,
                -1509128,
                -8869720,
                -11497312,
                true));

        // Here memoryBtnBg differs from primaryColor, while resultBtnText repeats primaryColor.
        themes.put("saopaulo", new ThemeColors("saopaulo",
                R.string.theme_saopaulo,
                -14535868,
                -15788768,
                -15063760,
                -14338752,
                -3088144,
                -11970204,
                -6246208,
                -16742400,
                -3092352,
                -3366880,
                -14535868,
                -2037520,
                -8351584,
                -12545984,
                true));

        themes.put("mexicocity", new ThemeColors("mexicocity",
                R.string.theme_mexicocity,
                -5636011,
                -15070700,
                -14018012,
                -12965324,
                -1519392,
                -10596776,
                -4151112,
                -5636011,
                -1515288,
                -16742315,
                -2035480,
                -988944,
                -6256488,
                -5222272,
                true));

        themes.put("istanbul", new ThemeColors("istanbul",
                R.string.theme_istanbul,
                -16755344,
                -16116712,
                -15457240,
                -14797768,
                -3088152,
                -12822436,
                -5717816,
                -16755344,
                -2037520,
                -5627856,
                -1515296,
                -1511176,
                -8873816,
                -11505536,
                true));

        themes.put("johannesburg", new ThemeColors("johannesburg",
                R.string.theme_johannesburg,
                -11184896,
                -15461366,
                -14408678,
                -13355990,
                -2039608,
                -10987444,
                -5197680,
                -11184896,
                -1513248,
                -5614336,
                -1515312,
                -1513264,
                -7303046,
                -8355776,
                true));

        // Matches dubai in background, monitor, number and operator colors, memory text and
        // display, stack and info text. Both entries therefore produce the same status bar, app
        // bar and app bar text colors. They differ only in primaryColor, memoryBtnBg, resultBtnBg
        // and resultBtnText.
        themes.put("cairo", new ThemeColors("cairo",
                R.string.theme_cairo,
                -4680342,
                -15067632,
                -14014946,
                -12962260,
                -1515312,
                -10593716,
                -4673376,
                -4680342,
                -15067632,
                -7706064,
                -1515312,
                -988448,
                -6647168,
                -6256544,
                true));

        themes.put("amsterdam", new ThemeColors("amsterdam",
                R.string.theme_amsterdam,
                -3380736,
                -15460840,
                -14802396,
                -14143438,
                -2038552,
                -11906472,
                -5195584,
                -3380736,
                -1515304,
                -16755320,
                -2037520,
                -1512208,
                -8351584,
                -6262736,
                true));

        themes.put("bangkok", new ThemeColors("bangkok",
                R.string.theme_bangkok,
                -4684277,
                -15068146,
                -14015462,
                -12962776,
                -1515312,
                -10594232,
                -4673384,
                -4684277,
                -15068146,
                -10867326,
                -1515280,
                -988448,
                -6647680,
                -6655968,
                true));

        themes.put("jakarta", new ThemeColors("jakarta",
                R.string.theme_jakarta,
                -7644629,
                -15068144,
                -14015460,
                -12962774,
                -1515304,
                -10594224,
                -4673376,
                -7644629,
                -1515304,
                -13800630,
                -2035480,
                -988448,
                -6647168,
                -8761296,
                true));

        themes.put("kualalumpur", new ThemeColors("kualalumpur",
                R.string.theme_kualalumpur,
                -14647168,
                -15722472,
                -15195100,
                -14667214,
                -2561816,
                -12823468,
                -5717824,
                -14647168,
                -2035472,
                -10459016,
                -1513240,
                -1511184,
                -8871776,
                -12545904,
                true));

        themes.put("warsaw", new ThemeColors("warsaw",
                R.string.theme_warsaw,
                -5627341,
                -15199212,
                -14410210,
                -13489622,
                -1515296,
                -10991544,
                -4675416,
                -5627341,
                -1515296,
                -10461088,
                -1513240,
                -1514268,
                -6649720,
                -7323568,
                true));

        themes.put("buenosaires", new ThemeColors("buenosaires",
                R.string.theme_buenosaires,
                -11497280,
                -15723496,
                -15196120,
                -14669776,
                -2562832,
                -12826536,
                -5719864,
                -11497280,
                -2037520,
                -12947296,
                -2037520,
                -1511176,
                -8873808,
                -10448720,
                true));

        themes.put("zurich", new ThemeColors("zurich",
                R.string.theme_zurich,
                -12549984,
                -15723496,
                -15196124,
                -14669776,
                -2562840,
                -12826544,
                -5719872,
                -12549984,
                -2037520,
                -6651824,
                -15199216,
                -1511696,
                -8873816,
                -10975072,
                true));

        themes.put("brussels", new ThemeColors("brussels",
                R.string.theme_brussels,
                -9747421,
                -15462388,
                -14673388,
                -13884388,
                -1515304,
                -11515840,
                -4673376,
                -9747421,
                -1515304,
                -6256576,
                -15067632,
                -988448,
                -6778752,
                -8759248,
                true));

        themes.put("taipei", new ThemeColors("taipei",
                R.string.theme_taipei,
                -13726889,
                -15854060,
                -15326688,
                -14798804,
                -2561824,
                -12954544,
                -5717832,
                -13726889,
                -2035480,
                -14655424,
                -2035480,
                -1510160,
                -8869736,
                -12550048,
                true));

        themes.put("vienna", new ThemeColors("vienna",
                R.string.theme_vienna,
                -9294025,
                -15200242,
                -14411240,
                -13622238,
                -1515300,
                -11253692,
                -4675424,
                -9294025,
                -1515300,
                -3562969,
                -15200242,
                -988440,
                -6780800,
                -7716792,
                true));

        themes.put("lagos", new ThemeColors("lagos",
                R.string.theme_lagos,
                -16742575,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -16742575,
                -2035488,
                -16750544,
                -2035488,
                -1510168,
                -8871816,
                -13594544,
                true));

        // Shares primaryColor, backgroundColor and monitorColor with beijing, so both entries get
        // identical status bar and app bar colors. They differ in operatorBtnBg and in the result
        // button background and text.
        themes.put("accra", new ThemeColors("accra",
                R.string.theme_accra,
                -3366912,
                -15068152,
                -14015464,
                -12962776,
                -1515320,
                -10594232,
                -4673384,
                -3366912,
                -15068152,
                -16749761,
                -2035480,
                -1185584,
                -6647176,
                -5205984,
                true));

        themes.put("nairobi", new ThemeColors("nairobi",
                R.string.theme_nairobi,
                -5623760,
                -15068656,
                -14015970,
                -12963284,
                -1515304,
                -10594736,
                -4673368,
                -5623760,
                -1515304,
                -7856096,
                -1515304,
                -988444,
                -6647672,
                -7323584,
                true));

        themes.put("manila", new ThemeColors("manila",
                R.string.theme_manila,
                -3366912,
                -15067640,
                -14014952,
                -12962264,
                -1514296,
                -10593720,
                -4672360,
                -16762712,
                -2037520,
                -3272410,
                -1515296,
                -1185584,
                -6646664,
                -5205984,
                true));

        themes.put("dhaka", new ThemeColors("dhaka",
                R.string.theme_dhaka,
                -16750002,
                -15985648,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -16750002,
                -2035488,
                -775615,
                -1515296,
                -1510168,
                -8871816,
                -13596584,
                true));

        themes.put("stockholm", new ThemeColors("stockholm",
                R.string.theme_stockholm,
                -16749913,
                -15985640,
                -15326680,
                -14798792,
                -2562832,
                -13086624,
                -5717808,
                -16749913,
                -2037520,
                -13056,
                -15985640,
                -1511176,
                -8871752,
                -12547920,
                true));

        themes.put("oslo", new ThemeColors("oslo",
                R.string.theme_oslo,
                -4584401,
                -15723496,
                -15195608,
                -14667720,
                -2563864,
                -12825512,
                -5719864,
                -4584401,
                -1515296,
                -16766872,
                -2037520,
                -1512208,
                -8349528,
                -7329736,
                true));

        themes.put("copenhagen", new ThemeColors("copenhagen",
                R.string.theme_copenhagen,
                -3797968,
                -15199212,
                -14410210,
                -13489622,
                -1515296,
                -10991544,
                -4675416,
                -3797968,
                -1515296,
                -6289376,
                -1515296,
                -1514268,
                -6649720,
                -6281160,
                true));

        themes.put("dublin", new ThemeColors("dublin",
                R.string.theme_dublin,
                -15295646,
                -15985136,
                -15326184,
                -14797792,
                -2561832,
                -13085640,
                -5717848,
                -15295646,
                -2035480,
                -30658,
                -15985136,
                -1510168,
                -8869760,
                -13592472,
                true));

        themes.put("lisbon", new ThemeColors("lisbon",
                R.string.theme_lisbon,
                -2479844,
                -15199214,
                -14409700,
                -13489112,
                -1514272,
                -10988464,
                -4672344,
                -16751104,
                -2035488,
                -2479844,
                -1515296,
                -988440,
                -6646640,
                -5230552,
                true));

        themes.put("athens", new ThemeColors("athens",
                R.string.theme_athens,
                -15901009,
                -15985640,
                -15326680,
                -14798792,
                -2562832,
                -13086624,
                -5717808,
                -15901009,
                -2037520,
                -16758624,
                -2037520,
                -1511176,
                -8871752,
                -12554080,
                true));

        themes.put("prague", new ThemeColors("prague",
                R.string.theme_prague,
                -2681830,
                -15199212,
                -14410210,
                -13489622,
                -1515296,
                -10991544,
                -4675416,
                -15645314,
                -2037520,
                -2681830,
                -1515296,
                -1514268,
                -6649720,
                -5758936,
                true));

        themes.put("telaviv", new ThemeColors("telaviv",
                R.string.theme_telaviv,
                -16762696,
                -15723496,
                -15196120,
                -14669776,
                -2562832,
                -12826536,
                -5719864,
                -16762696,
                -2037520,
                -16764768,
                -2037520,
                -1511176,
                -8873800,
                -12558160,
                true));

        themes.put("riyadh", new ThemeColors("riyadh",
                R.string.theme_riyadh,
                -16749515,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -16749515,
                -2035480,
                -16756696,
                -2035480,
                -1510168,
                -8871816,
                -13596600,
                true));

        themes.put("hochiminh", new ThemeColors("hochiminh",
                R.string.theme_hochiminh,
                -2480867,
                -15199728,
                -14409702,
                -13489114,
                -1514276,
                -10988464,
                -4672344,
                -2480867,
                -1515304,
                -13056,
                -15199728,
                -988444,
                -6646648,
                -5230552,
                true));

        themes.put("karachi", new ThemeColors("karachi",
                R.string.theme_karachi,
                -16695012,
                -16117236,
                -15458794,
                -14930914,
                -2561832,
                -13350344,
                -5717848,
                -16695012,
                -2035488,
                -16764912,
                -2035488,
                -1510168,
                -8871808,
                -14655440,
                true));

        themes.put("auckland", new ThemeColors("auckland",
                R.string.theme_auckland,
                -14540254,
                -16119286,
                -15461356,
                -14803426,
                -2565928,
                -13092808,
                -5197648,
                -15198184,
                -2039584,
                -3618616,
                -16119286,
                -1513240,
                -7303024,
                -10461088,
                true));

        // Here the memory button takes the second accent, and the result button background repeats
        // primaryColor.
        themes.put("santiago", new ThemeColors("santiago",
                R.string.theme_santiago,
                -16762458,
                -15986152,
                -15327192,
                -14799816,
                -2562832,
                -13087652,
                -5718840,
                -2807010,
                -1515296,
                -16762458,
                -2037520,
                -1511176,
                -8871752,
                -12556120,
                true));

        themes.put("bogota", new ThemeColors("bogota",
                R.string.theme_bogota,
                -208618,
                -15067640,
                -14014952,
                -12962264,
                -1514296,
                -10593720,
                -4672360,
                -16762733,
                -2037520,
                -3272410,
                -1515296,
                -1185584,
                -6646664,
                -5201888,
                true));

        themes.put("budapest", new ThemeColors("budapest",
                R.string.theme_budapest,
                -3331522,
                -15199212,
                -14410210,
                -13489622,
                -1515296,
                -10991544,
                -4675416,
                -12095408,
                -2035488,
                -3331522,
                -1515296,
                -1514268,
                -6649720,
                -5752760,
                true));

        themes.put("hongkong", new ThemeColors("hongkong",
                R.string.theme_hongkong,
                -2217712,
                -15199728,
                -14410214,
                -13489626,
                -1514276,
                -10988464,
                -4672344,
                -2217712,
                -1515304,
                -5629944,
                -1515304,
                -988444,
                -6646648,
                -5230560,
                true));

        themes.put("yangon", new ThemeColors("yangon",
                R.string.theme_yangon,
                -79104,
                -15067638,
                -14014952,
                -12962264,
                -1514296,
                -10593720,
                -4672360,
                -79104,
                -15067638,
                -13323725,
                -15067638,
                -1185584,
                -6646664,
                -5201904,
                true));

        themes.put("colombo", new ThemeColors("colombo",
                R.string.theme_colombo,
                -7658682,
                -15200238,
                -14411234,
                -13490646,
                -1515292,
                -10991536,
                -4675408,
                -33024,
                -15200238,
                -7658682,
                -1515292,
                -988948,
                -6649712,
                -7327664,
                true));

        themes.put("kathmandu", new ThemeColors("kathmandu",
                R.string.theme_kathmandu,
                -2354116,
                -15199216,
                -14409702,
                -13489114,
                -1514276,
                -10988464,
                -4672344,
                -16762733,
                -2037520,
                -2354116,
                -1515304,
                -988444,
                -6646648,
                -5232584,
                true));

        themes.put("phnompenh", new ThemeColors("phnompenh",
                R.string.theme_phnompenh,
                -16568671,
                -15986664,
                -15328216,
                -14800840,
                -2563856,
                -13088680,
                -5719864,
                -2097115,
                -1515296,
                -16568671,
                -2037520,
                -1512200,
                -8875856,
                -12560224,
                true));

        themes.put("doha", new ThemeColors("doha",
                R.string.theme_doha,
                -7727816,
                -15201264,
                -14412776,
                -13493214,
                -1516320,
                -10994620,
                -4676436,
                -7727816,
                -1515292,
                -9828312,
                -1515292,
                -988948,
                -6782840,
                -7329728,
                true));

        // Uses the same two accent values as amman, but swapped. Here the primary and result
        // background take the first value and memoryBtnBg the second, and the memory and result
        // text values are swapped too.
        themes.put("kuwaitcity", new ThemeColors("kuwaitcity",
                R.string.theme_kuwaitcity,
                -16745923,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -3272410,
                -1515296,
                -16745923,
                -2035480,
                -1510168,
                -8871816,
                -13596592,
                true));

        themes.put("muscat", new ThemeColors("muscat",
                R.string.theme_muscat,
                -2419173,
                -15199728,
                -14410214,
                -13489626,
                -1514276,
                -10988464,
                -4672344,
                -16744448,
                -2035488,
                -2419173,
                -1515304,
                -988444,
                -6646648,
                -5232600,
                true));

        // primaryColor and resultBtnBg share one value, and memoryBtnBg takes the value kuwaitcity
        // uses as its primary. baghdad repeats this primary, memory and result background
        // arrangement.
        themes.put("amman", new ThemeColors("amman",
                R.string.theme_amman,
                -3272410,
                -15199214,
                -14409700,
                -13489112,
                -1514272,
                -10988464,
                -4672344,
                -16745923,
                -2035480,
                -3272410,
                -1515296,
                -988440,
                -6646640,
                -5758936,
                true));

        themes.put("beirut", new ThemeColors("beirut",
                R.string.theme_beirut,
                -1237980,
                -15199212,
                -14410210,
                -13489622,
                -1515296,
                -10991544,
                -4675416,
                -1237980,
                -1515296,
                -4386792,
                -1515296,
                -1514268,
                -6649720,
                -5758936,
                true));

        // Same primary, memory background and result background values as amman. The background,
        // monitor and button colors differ, so its bar colors differ too.
        themes.put("baghdad", new ThemeColors("baghdad",
                R.string.theme_baghdad,
                -3272410,
                -15461876,
                -14672362,
                -13882848,
                -1514280,
                -11777472,
                -4672352,
                -16745923,
                -2035480,
                -3272410,
                -1515296,
                -987936,
                -6646656,
                -6283224,
                true));

        themes.put("tehran", new ThemeColors("tehran",
                R.string.theme_tehran,
                -14442688,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -14442688,
                -2035480,
                -2490368,
                -1515296,
                -1510168,
                -8871816,
                -13592496,
                true));

        themes.put("ulaanbaatar", new ThemeColors("ulaanbaatar",
                R.string.theme_ulaanbaatar,
                -16750925,
                -15986152,
                -15327192,
                -14799816,
                -2562832,
                -13087652,
                -5718840,
                -3922130,
                -1515296,
                -16750925,
                -2037520,
                -1511176,
                -8871752,
                -12552016,
                true));

        themes.put("helsinki", new ThemeColors("helsinki",
                R.string.theme_helsinki,
                -16763520,
                -15986152,
                -15327192,
                -14799816,
                -2562832,
                -13087652,
                -5718840,
                -16763520,
                -2037520,
                -16766872,
                -2037520,
                -1511176,
                -8871752,
                -12554072,
                true));

        // Shares primaryColor, background and monitor values with sanjose, so both get identical
        // bar colors. memoryBtnText here reuses the background value.
        themes.put("bucharest", new ThemeColors("bucharest",
                R.string.theme_bucharest,
                -16766081,
                -15986664,
                -15328216,
                -14800840,
                -2563856,
                -13088680,
                -5719864,
                -208618,
                -15986664,
                -3272410,
                -1515296,
                -1512200,
                -8875856,
                -12558176,
                true));

        themes.put("sofia", new ThemeColors("sofia",
                R.string.theme_sofia,
                -16738706,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -2742766,
                -1515296,
                -16738706,
                -2035480,
                -1510168,
                -8871816,
                -13596568,
                true));

        // primaryColor and resultBtnBg share one value, and memoryBtnBg uses a separate accent.
        themes.put("zagreb", new ThemeColors("zagreb",
                R.string.theme_zagreb,
                -65536,
                -15199726,
                -14410724,
                -13490136,
                -1515296,
                -10992572,
                -4675416,
                -15263850,
                -2039568,
                -65536,
                -1515296,
                -1514268,
                -6649720,
                -5234656,
                true));

        themes.put("belgrade", new ThemeColors("belgrade",
                R.string.theme_belgrade,
                -3787204,
                -15199212,
                -14410210,
                -13489622,
                -1515296,
                -10991544,
                -4675416,
                -15974282,
                -2037520,
                -3787204,
                -1515296,
                -1514268,
                -6649720,
                -6275000,
                true));

        themes.put("kyiv", new ThemeColors("kyiv",
                R.string.theme_kyiv,
                -16753733,
                -15986152,
                -15327192,
                -14799816,
                -2562832,
                -13087652,
                -5718840,
                -16753733,
                -2037520,
                -11008,
                -15986152,
                -1511176,
                -8871752,
                -12549960,
                true));

        themes.put("vilnius", new ThemeColors("vilnius",
                R.string.theme_vilnius,
                -149229,
                -15198712,
                -14146024,
                -13093336,
                -1514296,
                -10593720,
                -4672360,
                -16750012,
                -2035480,
                -4118739,
                -1515296,
                -1185584,
                -6646664,
                -5205992,
                true));

        themes.put("riga", new ThemeColors("riga",
                R.string.theme_riga,
                -6410183,
                -15200238,
                -14411236,
                -13490648,
                -1515296,
                -10992568,
                -4675412,
                -6410183,
                -1515296,
                -8773592,
                -1515296,
                -1514268,
                -6649720,
                -7323576,
                true));

        themes.put("tallinn", new ThemeColors("tallinn",
                R.string.theme_tallinn,
                -16747826,
                -15985640,
                -15326680,
                -14798792,
                -2562832,
                -13086624,
                -5717808,
                -16747826,
                -2037520,
                -16754528,
                -2037520,
                -1511176,
                -8871752,
                -12547912,
                true));

        themes.put("bratislava", new ThemeColors("bratislava",
                R.string.theme_bratislava,
                -16036190,
                -15986664,
                -15328216,
                -14800840,
                -2563856,
                -13088680,
                -5719864,
                -1172443,
                -1515296,
                -16036190,
                -2037520,
                -1512200,
                -8875856,
                -12558176,
                true));

        themes.put("ljubljana", new ThemeColors("ljubljana",
                R.string.theme_ljubljana,
                -16753244,
                -15986152,
                -15327192,
                -14799816,
                -2562832,
                -13087652,
                -5718840,
                -1237980,
                -1515296,
                -16753244,
                -2037520,
                -1511176,
                -8871752,
                -12552024,
                true));

        themes.put("reykjavik", new ThemeColors("reykjavik",
                R.string.theme_reykjavik,
                -16624996,
                -15986152,
                -15327192,
                -14799816,
                -2562832,
                -13087652,
                -5718840,
                -2351563,
                -1515296,
                -16624996,
                -2037520,
                -1511176,
                -8871752,
                -12554080,
                true));

        themes.put("addisababa", new ThemeColors("addisababa",
                R.string.theme_addisababa,
                -16283344,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -217856,
                -15985650,
                -2485734,
                -1515296,
                -1510168,
                -8871816,
                -13594560,
                true));

        themes.put("casablanca", new ThemeColors("casablanca",
                R.string.theme_casablanca,
                -4118739,
                -15199214,
                -14409700,
                -13489112,
                -1514272,
                -10988464,
                -4672344,
                -16752077,
                -2035480,
                -4118739,
                -1515296,
                -988440,
                -6646640,
                -6279120,
                true));

        themes.put("algiers", new ThemeColors("algiers",
                R.string.theme_algiers,
                -16751053,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -16751053,
                -2035480,
                -3010508,
                -1515296,
                -1510168,
                -8871816,
                -13596600,
                true));

        themes.put("tunis", new ThemeColors("tunis",
                R.string.theme_tunis,
                -1638381,
                -15199728,
                -14410214,
                -13489626,
                -1514276,
                -10988464,
                -4672344,
                -1638381,
                -1515304,
                -4718576,
                -1515304,
                -988444,
                -6646648,
                -4710368,
                true));

        themes.put("dakar", new ThemeColors("dakar",
                R.string.theme_dakar,
                -16743105,
                -15985650,
                -15326696,
                -14798816,
                -2561832,
                -13086664,
                -5717848,
                -135358,
                -15985650,
                -1893597,
                -1515296,
                -1510168,
                -8871816,
                -13596592,
                true));

        themes.put("abidjan", new ThemeColors("abidjan",
                R.string.theme_abidjan,
                -557312,
                -15068150,
                -14015464,
                -12962776,
                -1515320,
                -10594232,
                -4673384,
                -16736672,
                -2035480,
                -557312,
                -15068150,
                -988456,
                -6647688,
                -4689904,
                true));

        themes.put("daressalaam", new ThemeColors("daressalaam",
                R.string.theme_daressalaam,
                -16735267,
                -15985640,
                -15326680,
                -14798792,
                -2561808,
                -13086624,
                -5717808,
                -14764742,
                -15985640,
                -208618,
                -15985640,
                -1511176,
                -8871752,
                -12545864,
                true));

        themes.put("kampala", new ThemeColors("kampala",
                R.string.theme_kampala,
                -205820,
                -15199224,
                -14146536,
                -13093848,
                -1514296,
                -10594232,
                -4672360,
                -2555904,
                -1515296,
                -205820,
                -15199224,
                -1185584,
                -6646664,
                -5201904,
                true));

        themes.put("kigali", new ThemeColors("kigali",
                R.string.theme_kigali,
                -16735778,
                -15985640,
                -15326680,
                -14798792,
                -2561808,
                -13086624,
                -5717808,
                -16735778,
                -2037520,
                -1720831,
                -15985640,
                -1511176,
                -8871752,
                -12545864,
                true));

        themes.put("lusaka", new ThemeColors("lusaka",
                R.string.theme_lusaka,
                -15103488,
                -15985652,
                -15326698,
                -14798818,
                -2561832,
                -13086664,
                -5717848,
                -15103488,
                -2035488,
                -1082112,
                -15985652,
                -1510168,
                -8871816,
                -13596648,
                true));

        themes.put("lima", new ThemeColors("lima",
                R.string.theme_lima,
                -2551773,
                -15199728,
                -14410214,
                -13489626,
                -1514276,
                -10988464,
                -4672344,
                -2551773,
                -1515304,
                -5634024,
                -1515304,
                -988444,
                -6646648,
                -5234648,
                true));

        // Shares backgroundColor and monitorColor with sanjose, so the two derive identical status
        // bar and app bar colors even though their primary colors differ.
        themes.put("havana", new ThemeColors("havana",
                R.string.theme_havana,
                -16766321,
                -15986664,
                -15328216,
                -14800840,
                -2563856,
                -13088680,
                -5719864,
                -3473386,
                -1515296,
                -16766321,
                -2037520,
                -1512200,
                -8875856,
                -12560232,
                true));

        // Same background and monitor values as havana and bucharest. resultBtnBg repeats
        // primaryColor, and memoryBtnBg uses a different accent.
        themes.put("sanjose", new ThemeColors("sanjose",
                R.string.theme_sanjose,
                -16766081,
                -15986664,
                -15328216,
                -14800840,
                -2563856,
                -13088680,
                -5719864,
                -3272410,
                -1515296,
                -16766081,
                -2037520,
                -1512200,
                -8875856,
                -12560232,
                true));

        themes.put("panamacity", new ThemeColors("panamacity",
                R.string.theme_panamacity,
                -2485734,
                -15199728,
                -14410214,
                -13489626,
                -1514276,
                -10988464,
                -4672344,
                -16309417,
                -2037520,
                -2485734,
                -1515304,
                -988444,
                -6646648,
                -5234656,
                true));

        themes.put("montevideo", new ThemeColors("montevideo",
                R.string.theme_montevideo,
                -16762712,
                -15986152,
                -15327192,
                -14799816,
                -2562832,
                -13087652,
                -5718840,
                -16762712,
                -2037520,
                -16766848,
                -2037520,
                -1511176,
                -8871752,
                -12558168,
                true));

        themes.put("caracas", new ThemeColors("caracas",
                R.string.theme_caracas,
                -13312,
                -15198712,
                -14146024,
                -13093336,
                -1514296,
                -10593720,
                -4672360,
                -16767875,
                -2037520,
                -3206101,
                -1515296,
                -1185584,
                -6646664,
                -5201904,
                true));

        themes.put("quito", new ThemeColors("quito",
                R.string.theme_quito,
                -12032,
                -15198712,
                -14146024,
                -13093336,
                -1514296,
                -10593720,
                -4672360,
                -16560478,
                -2037520,
                -1237980,
                -1515296,
                -1185584,
                -6646664,
                -5201904,
                true));

        themes.put("lapaz", new ThemeColors("lapaz",
                R.string.theme_lapaz,
                -2807010,
                -15199728,
                -14410214,
                -13489626,
                -1514276,
                -10988464,
                -4672344,
                -400640,
                -15199728,
                -16746188,
                -2035480,
                -988444,
                -6646648,
                -5232608,
                true));

        themes.put("baku", new ThemeColors("baku",
                R.string.theme_baku,
                -16739652,
                -15985640,
                -15326680,
                -14798792,
                -2561808,
                -13086624,
                -5717808,
                -1827296,
                -1515296,
                -16739652,
                -2037520,
                -1511176,
                -8871752,
                -12545864,
                true));

        themes.put("tbilisi", new ThemeColors("tbilisi",
                R.string.theme_tbilisi,
                -9294025,
                -15462388,
                -14936044,
                -14409702,
                -1515300,
                -12305352,
                -5200744,
                -9294025,
                -1515300,
                -11920604,
                -1515300,
                -988956,
                -7307144,
                -8767424,
                true));

        themes.put("yerevan", new ThemeColors("yerevan",
                R.string.theme_yerevan,
                -2987746,
                -15199216,
                -14672874,
                -14146532,
                -1514280,
                -12042192,
                -5201784,
                -2987746,
                -1514280,
                -1100992,
                -988956,
                -988448,
                -7305112,
                -5738456,
                true));

        // memoryBtnBg differs from primaryColor, and resultBtnText reuses the background value.
        themes.put("tashkent", new ThemeColors("tashkent",
                R.string.theme_tashkent,
                -14764742,
                -16116722,
                -15590378,
                -15063522,
                -2560808,
                -13350856,
                -6244188,
                -16737867,
                -2034440,
                -1,
                -16116722,
                -1511192,
                -8871808,
                -14639032,
                true));

        // memoryBtnBg repeats primaryColor, and resultBtnText reuses the background value.
        themes.put("almaty", new ThemeColors("almaty",
                R.string.theme_almaty,
                -16732473,
                -16117228,
                -15590882,
                -15064024,
                -2559760,
                -13612984,
                -6242112,
                -16732473,
                -2033416,
                -5120,
                -16117228,
                -1772300,
                -9396056,
                -14638920,
                true));

        themes.put("vientiane", new ThemeColors("vientiane",
                R.string.theme_vientiane,
                -3272410,
                -15199728,
                -14673386,
                -14147042,
                -1515300,
                -12042184,
                -5200744,
                -16766872,
                -2037520,
                -13056,
                -15199728,
                -988956,
                -7307144,
                -5758936,
                true));

        // Last entry, and a light scheme flagged false, so it gets getMemoryTextColor's second
        // constant. resultBtnText reuses the background value. Any entry added after this put
        // appears at the end of getThemeKeys and raises getThemeCount by one, unless its key
        // already exists.
        themes.put("manama", new ThemeColors("manama",
                R.string.theme_manama,
                -3272410,
                -461584,
                -987928,
                -1514272,
                -13101032,
                -3094336,
                -11517888,
                -3272410,
                -461580,
                -6680544,
                -461584,
                -14149608,
                -8886168,
                -6676440,
                false));
    }
}
