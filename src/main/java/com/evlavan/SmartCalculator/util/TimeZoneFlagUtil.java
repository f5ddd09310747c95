/*
 * Maps time-zone IDs to a flag emoji built from a two-letter country code. init loads a
 * tab-separated asset once into a static map from zone ID to the first country code on its line.
 * getFlagEmojiByTimeZone looks the zone up there and converts the code through countryCodeToEmoji,
 * falling back to a white flag for unknown zones. Every lookup made before a completed init gets
 * that fallback.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class TimeZoneFlagUtil {

    private static final Map<String, String> timeZoneToCountryMap = new HashMap<>();
    private static boolean initialized = false;

    private static String countryCodeToEmoji(String countryCode) {

        if (countryCode.length() != 2)

            return "🏳"; // 잘못된 코드 → 기본 플래그

        // Each letter's offset from 'A' is added to 0x1F1E6, so "DE" gives 0x1F1E9 and 0x1F1EA;
        // both lie above U+FFFF, so toChars returns a surrogate pair for each.
        int firstLetter = Character.toUpperCase(countryCode.charAt(0)) - 'A' + 0x1F1E6;

        int secondLetter = Character.toUpperCase(countryCode.charAt(1)) - 'A' + 0x1F1E6;

        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }

    public static String getFlagEmojiByTimeZone(String timezoneId) {

        String countryCode = timeZoneToCountryMap.get(timezoneId);

        if (countryCode == null) return "🏳"; // UTC/GMT 같은 경우 기본값

        return countryCodeToEmoji(countryCode);
    }

    public static void init(Context context) {

        if (initialized) return;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("zone2025.tab")))) {

            String line;
            while ((line = reader.readLine()) != null) {

                if (line.startsWith("#") || line.trim().isEmpty()) continue;

                String[] parts = line.split("\t");
                if (parts.length < 3) continue;
                String countryCodes = parts[0];   // ex: "CH,DE,LI"
                String timeZoneId = parts[2];     // ex: "Europe/Zurich"

                String countryCode = countryCodes.split(",")[0];  // 첫 번째 국가 코드 사용
                timeZoneToCountryMap.put(timeZoneId, countryCode);
            }
            // Set only after the whole file has been read, so a failed read leaves it false and
            // the next init call tries again.
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
