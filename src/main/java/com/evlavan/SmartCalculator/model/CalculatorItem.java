package com.evlavan.SmartCalculator.model;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 메인 메뉴 계산기 아이템 모델 클래스
 */
public class CalculatorItem {
    private int menuId;
    private int iconResId;
    private int titleResId;
    private int keywordsResId; // 검색 키워드 (strings.xml 참조)
    private int iconColor;

    public CalculatorItem(int menuId, int iconResId, int titleResId, int keywordsResId, int iconColor) {
        this.menuId = menuId;
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.keywordsResId = keywordsResId;
        this.iconColor = iconColor;
    }

    public int getMenuId() {
        return menuId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getKeywordsResId() {
        return keywordsResId;
    }

    public int getIconColor() {
        return iconColor;
    }

    /**
     * 현재 설정된 로케일의 제목 반환
     */
    public String getTitle(Context context) {
        return context.getString(titleResId);
    }

    /**
     * 영어 로케일로 문자열 가져오기
     */
    private String getEnglishString(Context context, int resId) {
        try {
            // Works on a copy of the configuration, so only the derived context is switched to
            // English and the caller's context keeps its locale.
            android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
            config.setLocale(Locale.ENGLISH);
            Context englishContext = context.createConfigurationContext(config);
            return englishContext.getString(resId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 검색어가 매칭되는지 확인 (다국어 지원)
     */
    public boolean matchesQuery(Context context, String query) {
        // A null or blank query matches every item, so an empty search lists all entries.
        if (query == null || query.trim().isEmpty()) {
            return true;
        }

        // The query and the texts below are lowercased with the same default locale, so both sides
        // fold the same way.
        String lowerQuery = query.toLowerCase().trim();

        // 1. 현재 언어로 제목 검색
        String currentTitle = context.getString(titleResId).toLowerCase();
        if (currentTitle.contains(lowerQuery)) {
            return true;
        }

        // 2. 현재 언어로 키워드 검색
        try {
            String currentKeywords = context.getString(keywordsResId).toLowerCase();
            if (containsKeyword(currentKeywords, lowerQuery)) {
                return true;
            }
        } catch (Exception e) {
            // 키워드가 없거나 오류 발생 시 무시
        }

        // 3. 영어 로케일로도 검색 (항상 시도)
        String englishTitle = getEnglishString(context, titleResId).toLowerCase();
        // The English title is checked only when it differs from the localized one, which skips a
        // repeat check under an English locale.
        if (!englishTitle.equals(currentTitle) && englishTitle.contains(lowerQuery)) {
            return true;
        }

        try {
            String englishKeywords = getEnglishString(context, keywordsResId).toLowerCase();
            if (containsKeyword(englishKeywords, lowerQuery)) {
                return true;
            }
        } catch (Exception e) {
            // 영어 키워드 가져오기 실패 시 무시
        }

        return false;
    }

    /**
     * 키워드가 쿼리와 매칭되는지 확인 (부분 매칭 지원)
     * 예: 쿼리 "주식"은 키워드 "주식수" 또는 "주식수 계산"에 매칭
     */
    private boolean containsKeyword(String keywords, String query) {
        // 전체 문자열에서 쿼리 검색
        if (keywords.contains(query)) {
            return true;
        }

        // 각 단어별로 쿼리와 매칭 확인 (부분 매칭)
        String[] words = keywords.split("\\s+"); // 공백으로 분할
        for (String word : words) {
            // 쿼리가 단어의 시작 부분과 일치하거나, 단어가 쿼리의 시작 부분과 일치하는 경우
            if (!word.isEmpty() && (word.startsWith(query) || query.startsWith(word))) {
                return true;
            }
        }

        return false;
    }
}
