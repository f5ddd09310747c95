/*
 * Lets the user browse calculator themes in a list, shows a rendered preview and the name of the
 * tapped theme, and returns the choice to the caller. The starting key comes from the intent extra
 * or the stored preference, goes through the legacy-key converter, and seeds both currentThemeKey
 * and selectedThemeKey. Each tap in the list updates selectedThemeKey and the preview. Apply saves
 * the key to the default preferences and finishes with RESULT_OK, while Cancel and Back finish
 * with RESULT_CANCELED. Preview counts and the time on screen are kept so that the analytics event
 * sent on exit can report them.
 */
package com.evlavan.SmartCalculator.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.adapter.ThemeSelectionAdapter;
import com.evlavan.SmartCalculator.util.CalculatorThemeManager;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.ThemePreviewGenerator;

public class ThemeSelectionActivity extends AppCompatActivity {
 
    private static final String LOG_TAG1 = "ThemeSelectionActivity";
    private static final String LOG_TAG2 = "CALC";
 
    private RecyclerView recyclerViewThemes;
    private ImageView ivPreview;
    private TextView tvSelectedTheme;
    private Button btnCancel;
    private Button btnApply;
 
    private ThemeSelectionAdapter adapter;
    private ThemePreviewGenerator previewGenerator;
    /**
     * currentThemeKey is the theme in use when the screen opened and does not change afterwards.
     * selectedThemeKey follows the latest tap. Apply compares the two to decide which analytics
     * event to send.
     */
    private String currentThemeKey;
    private String selectedThemeKey;
 
    private long screenOpenTime;          // 화면이 열린 시간
    /**
     * Counts only taps on themes other than the current one, and repeats count each time. For
     * example, with current theme A, tapping B, B and then A gives 2.
     */
    private int previewCount = 0;         // 프리뷰한 테마 개수
    private String lastPreviewedTheme;    // 마지막으로 프리뷰한 테마
 
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate()");
 
        // The window feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_theme_selection);
 
        // Intent에서 현재 테마 가져오기
        Intent intent = getIntent();
        // getStringExtra returns null when the caller did not supply the extra, which triggers the
        // preference fallback below.
        currentThemeKey = intent.getStringExtra("current_theme");
 
        // 테마 정보가 없으면 기본값 사용
        if (currentThemeKey == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            currentThemeKey = prefs.getString(
                    "PREFERENCE_BACKGROUND_THEME", "A");
        }
 
        // 마이그레이션: 기존 데이터 변환
        currentThemeKey = CalculatorThemeManager.convertLegacyKey(currentThemeKey);
 
        // Starting equal to the current theme means that pressing Apply without tapping anything
        // keeps the theme and reports the no-change event.
        selectedThemeKey = currentThemeKey;
 
        // Baseline for the duration_seconds values that the exit events compute.
        screenOpenTime = System.currentTimeMillis();
 
        // initViews has to run first, because the adapter setup, the button listeners and
        // updatePreview all use the views and the preview generator it assigns.
        initViews();
        setupRecyclerView();
        setupButtons();
        setupBackPressHandler();
        updatePreview(currentThemeKey);
 
        logThemeSelectionOpen();
 
    }
 
    private void initViews() {
        recyclerViewThemes = findViewById(R.id.recyclerViewThemes);
        ivPreview = findViewById(R.id.ivPreview);
        tvSelectedTheme = findViewById(R.id.tvSelectedTheme);
        btnCancel = findViewById(R.id.btnCancel);
        btnApply = findViewById(R.id.btnApply);
 
        previewGenerator = new ThemePreviewGenerator(this);
    }
 
    /**
     * 테마 선택 화면 열림 - 로그
     */
    private void logThemeSelectionOpen() {
        // Analytics failures are caught and only logged, so a problem in reporting never stops the
        // screen from opening or closing.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("current_theme", currentThemeKey);
            FirebaseAnalyticsManager.getInstance(this).logEvent("theme_selection_open", bundle);
            Logger.d(LOG_TAG1, LOG_TAG2, "logThemeSelectionOpen() - current: " + currentThemeKey);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "logThemeSelectionOpen error", e);
        }
    }
 
    /**
     * 테마 미리보기 - 로그
     */
    private void logThemePreview(String previewedTheme, int position) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("current_theme", currentThemeKey);
            bundle.putString("previewed_theme", previewedTheme);
            bundle.putInt("position", position);
            bundle.putInt("preview_count", previewCount);
            FirebaseAnalyticsManager.getInstance(this).logEvent("theme_preview", bundle);
            Logger.d(LOG_TAG1, LOG_TAG2, "logThemePreview() - previewed: " + previewedTheme + ", count: " + previewCount);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "logThemePreview error", e);
        }
    }
 
    /**
     * 테마 저장 완료 - 로그
     */
    private void logThemeChangeComplete() {
        try {
            // Integer division truncates the result to whole seconds. For example, 12,750 ms gives
            // 12.
            long duration = (System.currentTimeMillis() - screenOpenTime) / 1000;
            Bundle bundle = new Bundle();
            bundle.putString("old_theme", currentThemeKey);
            bundle.putString("new_theme", selectedThemeKey);
            bundle.putInt("preview_count", previewCount);
            bundle.putLong("duration_seconds", duration);
            FirebaseAnalyticsManager.getInstance(this).logEvent("theme_change", bundle);
 
            // User Property도 업데이트
            FirebaseAnalyticsManager.getInstance(this).setCurrentTheme(selectedThemeKey);
 
            Logger.d(LOG_TAG1, LOG_TAG2, "logThemeChangeComplete() - " +
                    currentThemeKey + " → " + selectedThemeKey + ", previews: " + previewCount + ", duration: " + duration + "s");
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "logThemeChangeComplete error", e);
        }
    }
 
    /**
     * 취소 버튼 - 로그
     */
    private void logThemeSelectionCancel() {
        try {
            long duration = (System.currentTimeMillis() - screenOpenTime) / 1000;
            Bundle bundle = new Bundle();
            bundle.putString("current_theme", currentThemeKey);
            bundle.putInt("preview_count", previewCount);
            bundle.putLong("duration_seconds", duration);
 
            // 마지막 프리뷰 테마
            if (lastPreviewedTheme != null) {
                bundle.putString("last_previewed_theme", lastPreviewedTheme);
            }
 
            FirebaseAnalyticsManager.getInstance(this).logEvent("theme_selection_cancel", bundle);
            Logger.d(LOG_TAG1, LOG_TAG2, "logThemeSelectionCancel() - previews: " + previewCount + ", duration: " + duration + "s");
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "logThemeSelectionCancel error", e);
        }
    }
 
    /**
     * 변경 없이 종료 - 로그
     */
    private void logThemeSelectionNoChange() {
        try {
            long duration = (System.currentTimeMillis() - screenOpenTime) / 1000;
            Bundle bundle = new Bundle();
            bundle.putString("current_theme", currentThemeKey);
            bundle.putInt("preview_count", previewCount);
            bundle.putLong("duration_seconds", duration);
            FirebaseAnalyticsManager.getInstance(this).logEvent("theme_selection_no_change", bundle);
            Logger.d(LOG_TAG1, LOG_TAG2, "logThemeSelectionNoChange() - theme: " + currentThemeKey + ", duration: " + duration + "s");
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "logThemeSelectionNoChange error", e);
        }
    }
 
    private void setupRecyclerView() {
        adapter = new ThemeSelectionAdapter(this, currentThemeKey);
        // Every tap makes the tapped theme the pending choice, including a tap on the current
        // theme, so the user can return to it before applying.
        adapter.setOnThemeSelectedListener((theme, position) -> {
            selectedThemeKey = theme;
            updatePreview(theme);
 
            // 미리보기 카운트 로그
            if (!theme.equals(currentThemeKey)) {
                previewCount++;
                lastPreviewedTheme = theme;
                logThemePreview(theme, position);
            }
        });
 
        recyclerViewThemes.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewThemes.setAdapter(adapter);
 
        // 현재 테마로 스크롤
        int selectedPosition = adapter.getSelectedPosition();
        // Position 0 is already at the top of a fresh list, so scrolling is needed only for later
        // positions. Negative values are skipped as well.
        if (selectedPosition > 0) {
            recyclerViewThemes.scrollToPosition(selectedPosition);
        }
    }
 
    private void setupButtons() {
        btnCancel.setOnClickListener(this::handleCancel);
        btnApply.setOnClickListener(this::handleApply);
    }
 
    private void setupBackPressHandler() {
        // The callback is bound to this activity's lifecycle and makes Back behave exactly like
        // the Cancel button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                logThemeSelectionCancel();
 
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
 
    private void handleCancel(View view) {
        logThemeSelectionCancel();
 
        setResult(RESULT_CANCELED);
        finish();
    }
 
    private void handleApply(View view) {
        // SharedPreferences에 선택한 테마 저장
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is saved even when it is unchanged. apply() writes asynchronously, so the caller
        // may read the preference before the write reaches disk, though the in-memory value is
        // already updated.
        editor.putString("PREFERENCE_BACKGROUND_THEME", selectedThemeKey);
        editor.apply();
 
        // The comparison must happen before finish, while currentThemeKey still holds the opening
        // theme.
        if (!selectedThemeKey.equals(currentThemeKey)) {
            logThemeChangeComplete();
        } else {
            // 변경 없이 종료
            logThemeSelectionNoChange();
        }
 
        // 결과 반환
        Intent resultIntent = new Intent();
        // The caller receives the key under "selected_theme", alongside the value already written
        // to preferences.
        resultIntent.putExtra("selected_theme", selectedThemeKey);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
 
    private void updatePreview(String themeKey) {
        // The preview bitmap is generated again on every tap, and the theme's name string resource
        // is looked up for the label below it.
        Bitmap preview = previewGenerator.generatePreview(themeKey);
        ivPreview.setImageBitmap(preview);
 
        // 테마 이름 표시
        CalculatorThemeManager.ThemeColors theme = CalculatorThemeManager.getTheme(themeKey);
        String themeName = getString(theme.nameResId);
        tvSelectedTheme.setText(themeName);
    }
 
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onResume()");
        super.onResume();
        // The screen view is tagged with the theme the screen opened with, not with the pending
        // selection.
        FirebaseAnalyticsManager.getInstance(this).logScreenViewWithTheme(
                "CALC_ThemeSelectionActivity",
                "CALC_ThemeSelectionActivity",
                currentThemeKey);
    }
}
