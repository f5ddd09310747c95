package com.evlavan.SmartCalculator.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.evlavan.SmartCalculator.R;

/**
 * In-App Review 요청을 관리하는 헬퍼 클래스
 * 
 * 추가 안전장치:
 * - Review Flow 시작 전 Activity 생명주기 확인
 * - Flow 완료 후 시간 기록 (API 호출 완료만 확인 가능, 실제 표시 여부는 불가)
 * - 사전 프롬프트 다이얼로그: 1회라도 "예" 선택 시 영구 차단
 * - 사전 프롬프트에 "예", "나중에", "아니요" 버튼 (스타일 구분)
 * 
 * 다음 조건을 모두 만족해야 Review 표시:
 * 1. 사용자가 이전에 "예" (평가 수락)를 선택한 적이 없음 (영구 차단)
 * 2. 사용자가 이전에 거절한 적이 없음 (세션 독립적)
 * 3. 첫 실행 시점이 기록되어 있음
 * 4. 최초 실행으로부터 5일 이상 경과 함
 * 5. 5회 이상 실행 함
 * 6. 평가 버튼 클릭 후 180일 이상 경과 함
 * 7. 마지막 Review 표시 후 120일 이상 경과 함
 * 8. 나중에 선택 시 단계적 백오프 (30→60→90일) 경과 함
 * 9. 총 프롬프트 횟수 3회 미만, "나중에" 선택 횟수 2회 미만
 * 10. 이번 세션에서 아직 표시하지 않음 (세션당 1회만 표시)
 */
public class InAppReviewHelper {

    private static final String LOG_TAG1 = "InAppReviewHelper";
    private static final String LOG_TAG2 = "CALC";
    
    // SharedPreferences 키 상수
    private static final String PREF_FIRST_LAUNCH_TIME = "pref_first_launch_time";
    private static final String PREF_LAUNCH_COUNT = "pref_launch_count";
    private static final String PREF_LAST_RATE_CLICK_TIME = "pref_last_rate_click_time";
    private static final String PREF_IN_APP_REVIEW_LAST_SHOWN = "pref_in_app_review_last_shown";
    private static final String PREF_REMIND_LATER_TIME = "pref_remind_later_time";
    private static final String PREF_USER_DECLINED_REVIEW = "pref_user_declined_review";
    private static final String PREF_USER_ACCEPTED_REVIEW = "pref_user_accepted_review";
    private static final String PREF_TOTAL_PROMPT_COUNT = "pref_total_prompt_count";
    private static final String PREF_REMIND_LATER_COUNT = "pref_remind_later_count";
    private static final String PREF_LAST_SESSION_ID = "pref_last_session_id";

    // 테스트 모드 설정 (true: 테스트 모드, false: 프로덕션 모드)
    private static final boolean TEST_MODE = false;

    // 프로덕션 모드 상수
    private static final long PROD_ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final int PROD_MIN_DAYS_SINCE_INSTALL = 5;
    private static final int PROD_MIN_LAUNCH_COUNT = 5;
    private static final int PROD_DAYS_AFTER_RATE_CLICK = 180; // 6개월
    private static final int PROD_DAYS_AFTER_REVIEW_SHOWN = 120; // 4개월
    private static final int PROD_MAX_TOTAL_PROMPTS = 3; // 전체 최대 프롬프트 횟수
    private static final int PROD_MAX_REMIND_LATER_COUNT = 2; // "나중에" 최대 선택 횟수
    private static final int[] PROD_REMIND_LATER_BACKOFF_DAYS = {30, 60, 90}; // 단계적 백오프 (일)
    
    // 테스트 모드 상수 (빠른 테스트를 위해)
    private static final long TEST_ONE_DAY_MILLIS = 60 * 1000L; // 1분
    private static final int TEST_MIN_DAYS_SINCE_INSTALL = 0;
    private static final int TEST_MIN_LAUNCH_COUNT = 1;
    private static final int TEST_DAYS_AFTER_RATE_CLICK = 0;
    private static final int TEST_DAYS_AFTER_REVIEW_SHOWN = 0;
    private static final int TEST_MAX_TOTAL_PROMPTS = 9999; // 테스트 모드에서 무제한
    private static final int TEST_MAX_REMIND_LATER_COUNT = 9999; // 테스트 모드에서 무제한
    private static final int[] TEST_REMIND_LATER_BACKOFF_DAYS = {0, 0, 0}; // 테스트 모드에서 백오프 없음
    
    // 현재 모드에 따른 실제 값 (테스트/프로덕션 자동 전환)
    private static final long ONE_DAY_MILLIS = TEST_MODE ? TEST_ONE_DAY_MILLIS : PROD_ONE_DAY_MILLIS;
    private static final int MIN_DAYS_SINCE_INSTALL = TEST_MODE ? TEST_MIN_DAYS_SINCE_INSTALL : PROD_MIN_DAYS_SINCE_INSTALL;
    private static final int MIN_LAUNCH_COUNT = TEST_MODE ? TEST_MIN_LAUNCH_COUNT : PROD_MIN_LAUNCH_COUNT;
    private static final int DAYS_AFTER_RATE_CLICK = TEST_MODE ? TEST_DAYS_AFTER_RATE_CLICK : PROD_DAYS_AFTER_RATE_CLICK;
    private static final int DAYS_AFTER_REVIEW_SHOWN = TEST_MODE ? TEST_DAYS_AFTER_REVIEW_SHOWN : PROD_DAYS_AFTER_REVIEW_SHOWN;
    private static final int MAX_TOTAL_PROMPTS = TEST_MODE ? TEST_MAX_TOTAL_PROMPTS : PROD_MAX_TOTAL_PROMPTS;
    private static final int MAX_REMIND_LATER_COUNT = TEST_MODE ? TEST_MAX_REMIND_LATER_COUNT : PROD_MAX_REMIND_LATER_COUNT;
    private static final int[] REMIND_LATER_BACKOFF_DAYS = TEST_MODE ? TEST_REMIND_LATER_BACKOFF_DAYS : PROD_REMIND_LATER_BACKOFF_DAYS;

    // 이번 세션 ID (클래스 로드 시 생성)
    private static final String SESSION_ID = String.valueOf(System.currentTimeMillis());

    private final Context context;
    private final SharedPreferences prefs;
    private ReviewManager reviewManager;

    public InAppReviewHelper(@NonNull Context context) {
        // The helper keeps only the application context, so it does not hold an Activity. Views
        // and dialogs use the Activity passed to each call instead.
        this.context = context.getApplicationContext(); // Application Context 사용
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * 앱 실행 횟수 기록
     */
    public void recordAppLaunch() {
        SharedPreferences.Editor editor = prefs.edit();

        // 최초 실행 시간 기록 (최초 1회만)
        if (prefs.getLong(PREF_FIRST_LAUNCH_TIME, 0) == 0) {
            editor.putLong(PREF_FIRST_LAUNCH_TIME, System.currentTimeMillis());
            Logger.d(LOG_TAG1, LOG_TAG2, "recordAppLaunch() - 최초 실행 시간 기록");
        }

        // 실행 횟수 증가
        int launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putInt(PREF_LAUNCH_COUNT, launchCount);

        // apply() updates the in-memory values at once and writes to disk in the background. A
        // shouldShowInAppReview call right after this in the same process already sees the new
        // count.
        editor.apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "recordAppLaunch() - 실행 횟수: " + launchCount);
    }

    /**
     * 평가 버튼 클릭 시간 기록
     * onRateButtonClicked()에서 호출
     */
    public void recordRateButtonClick() {
        prefs.edit()
                .putLong(PREF_LAST_RATE_CLICK_TIME, System.currentTimeMillis())
                .apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "recordRateButtonClick() - 평가 버튼 클릭 시간 기록");
    }
    
    /**
     * 사용자가 "아니요" (평가 거절) 선택 기록
     * 사전 프롬프트에서 사용자가 거절했을 때 호출
     */
    private void recordUserDeclined() {
        prefs.edit()
                .putBoolean(PREF_USER_DECLINED_REVIEW, true)
                .apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "recordUserDeclined() - 사용자가 평가 거절");
    }
    
    /**
     * 사용자가 "예" (평가 수락) 선택 기록
     * 사전 프롬프트의 "예" 또는 onRateButtonClicked()에서 호출
     * (실제 리뷰 작성 여부는 알 수 없으므로 사용자 의사만 기록)
     */
    private void recordUserAcceptedReview() {
        prefs.edit()
                .putBoolean(PREF_USER_ACCEPTED_REVIEW, true)
                .apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "recordUserAcceptedReview() - 사용자가 평가 수락 (영구 차단 설정)");
    }
    
    /**
     * 사전 프롬프트에서 "나중에" 선택 기록
     * 현재 시간을 저장하고 백오프 카운트를 증가
     */
    private void recordRemindLater() {
        int remindLaterCount = prefs.getInt(PREF_REMIND_LATER_COUNT, 0) + 1;
        prefs.edit()
                .putLong(PREF_REMIND_LATER_TIME, System.currentTimeMillis())
                .putInt(PREF_REMIND_LATER_COUNT, remindLaterCount)
                .apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "recordRemindLater() - 나중에 다시 알림 시간 기록, 횟수: " + remindLaterCount);
    }
    
    /**
     * 프롬프트 표시 기록
     * 총 프롬프트 횟수 증가 및 세션 ID 기록
     */
    private void recordPromptShown() {
        int totalCount = prefs.getInt(PREF_TOTAL_PROMPT_COUNT, 0) + 1;
        prefs.edit()
                .putInt(PREF_TOTAL_PROMPT_COUNT, totalCount)
                .putString(PREF_LAST_SESSION_ID, SESSION_ID)
                .apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "recordPromptShown() - 총 프롬프트 횟수: " + totalCount + ", 세션: " + SESSION_ID);
    }
    
    /**
     * 모든 기록 초기화
     */
    public void resetAllRecords() {
        // Clears every stored key, including the stored session id. If the other conditions pass
        // again, the current process may prompt a second time. First launch time becomes 0, so
        // check 3 fails until recordAppLaunch runs again.
        prefs.edit()
                .remove(PREF_FIRST_LAUNCH_TIME)
                .remove(PREF_LAUNCH_COUNT)
                .remove(PREF_LAST_RATE_CLICK_TIME)
                .remove(PREF_IN_APP_REVIEW_LAST_SHOWN)
                .remove(PREF_REMIND_LATER_TIME)
                .remove(PREF_USER_DECLINED_REVIEW)
                .remove(PREF_USER_ACCEPTED_REVIEW)
                .remove(PREF_TOTAL_PROMPT_COUNT)
                .remove(PREF_REMIND_LATER_COUNT)
                .remove(PREF_LAST_SESSION_ID)
                .apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "resetAllRecords() - 모든 기록 초기화 완료");
    }

    /**
     * In-App Review 표시 가능 여부 확인 (모든 조건 검사)
     *
     * @return 모든 조건을 만족하면 true, 하나라도 불만족하면 false
     */
    public boolean shouldShowInAppReview() {
        // 1. 사용자가 이전에 "예" (평가 수락)를 선택한 적이 있으면 영구 차단
        if (prefs.getBoolean(PREF_USER_ACCEPTED_REVIEW, false)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 사용자가 이전에 평가 수락함 (영구 차단)");
            return false;
        }
        
        // 2. 사용자가 이전에 거절한 적이 없음 (세션 독립적)
        if (prefs.getBoolean(PREF_USER_DECLINED_REVIEW, false)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 사용자가 이전에 거절함");
            return false;
        }

        long now = System.currentTimeMillis();

        // 3. 첫 실행 시점 확인
        long firstLaunchTime = prefs.getLong(PREF_FIRST_LAUNCH_TIME, 0);
        // recordAppLaunch must run at least once before any prompt can appear.
        if (firstLaunchTime == 0) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 최초 실행 기록 없음");
            return false;
        }

        // 4. 최초 실행으로부터 5일 이상 경과 확인
        long daysSinceInstall = (now - firstLaunchTime) / ONE_DAY_MILLIS;
        if (daysSinceInstall < MIN_DAYS_SINCE_INSTALL) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 설치 후 " + daysSinceInstall + "일 (최소 " + MIN_DAYS_SINCE_INSTALL + "일 필요)");
            return false;
        }

        // 5. 5회 이상 실행 확인
        int launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0);
        if (launchCount < MIN_LAUNCH_COUNT) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 실행 횟수 " + launchCount + "회 (최소 " + MIN_LAUNCH_COUNT + "회 필요)");
            return false;
        }

        // 6. 평가 버튼 클릭 후 180일 이상 경과 확인
        long lastRateClickTime = prefs.getLong(PREF_LAST_RATE_CLICK_TIME, 0);
        // Zero means the rate button was never clicked, so the 180-day wait is skipped.
        if (lastRateClickTime > 0) {
            long daysSinceRateClick = (now - lastRateClickTime) / ONE_DAY_MILLIS;
            if (daysSinceRateClick < DAYS_AFTER_RATE_CLICK) {
                Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 평가 버튼 클릭 후 " + daysSinceRateClick + "일 (" + DAYS_AFTER_RATE_CLICK + "일 대기 필요)");
                return false;
            }
        }

        // 7. 마지막 Review 표시 후 120일 이상 경과 확인
        long lastShownTime = prefs.getLong(PREF_IN_APP_REVIEW_LAST_SHOWN, 0);
        // This time is written only by launchInAppReview's completion listener.
        if (lastShownTime > 0) {
            long daysSinceLastShown = (now - lastShownTime) / ONE_DAY_MILLIS;
            if (daysSinceLastShown < DAYS_AFTER_REVIEW_SHOWN) {
                Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 마지막 Review 표시 후 " + daysSinceLastShown + "일 (" + DAYS_AFTER_REVIEW_SHOWN + "일 대기 필요)");
                return false;
            }
        }

        // 8. 나중에 선택 시 단계적 백오프 적용 (30→60→90일 대기)
        long lastRemindLaterTime = prefs.getLong(PREF_REMIND_LATER_TIME, 0);
        if (lastRemindLaterTime > 0) {
            int remindLaterCount = prefs.getInt(PREF_REMIND_LATER_COUNT, 0);
            // 배열 인덱스 초과 방지 (최대 백오프 일수 사용)
            int backoffIndex = Math.min(remindLaterCount - 1, REMIND_LATER_BACKOFF_DAYS.length - 1);
            int requiredBackoffDays = REMIND_LATER_BACKOFF_DAYS[backoffIndex < 0 ? 0 : backoffIndex];
            
            long daysSinceRemindLater = (now - lastRemindLaterTime) / ONE_DAY_MILLIS;
            // This check runs before the cap at 9-1. With production limits a count of 2 fails
            // here for 60 days and then fails the cap, so the 90-day step matters only if
            // MAX_REMIND_LATER_COUNT is raised above 2.
            if (daysSinceRemindLater < requiredBackoffDays) {
                Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 나중에 선택 후 " + daysSinceRemindLater + "일 (백오프 " + requiredBackoffDays + "일 대기 필요, 횟수: " + remindLaterCount + ")");
                return false;
            }
        }
        
        // 9. 전체 프롬프트 횟수 제한 확인
        int totalPromptCount = prefs.getInt(PREF_TOTAL_PROMPT_COUNT, 0);
        // Prompts are counted when shown, not when answered. With production limits, the third
        // prompt is the last.
        if (totalPromptCount >= MAX_TOTAL_PROMPTS) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 총 프롬프트 횟수 " + totalPromptCount + "회 (최대 " + MAX_TOTAL_PROMPTS + "회)");
            return false;
        }
        
        // 9-1. "나중에" 최대 선택 횟수 확인 (최대 2회)
        int remindLaterCount = prefs.getInt(PREF_REMIND_LATER_COUNT, 0);
        // With production limits, a user who picks "later" twice is never prompted again.
        if (remindLaterCount >= MAX_REMIND_LATER_COUNT) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 나중에 선택 횟수 " + remindLaterCount + "회 (최대 " + MAX_REMIND_LATER_COUNT + "회)");
            return false;
        }
        
        // 9-2. 세션 내에서 이미 표시했는지 확인 (세션당 1회만 표시)
        String lastSessionId = prefs.getString(PREF_LAST_SESSION_ID, "");
        if (SESSION_ID.equals(lastSessionId)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 이번 세션에서 이미 표시됨");
            return false;
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "shouldShowInAppReview() - 모든 조건 충족, Review 표시 가능");
        return true;
    }

    /**
     * In-App Review 시도
     * showPrePromptAndReview()에 위임
     *
     * @param activity 현재 Activity
     */
    public void tryShowInAppReview(@NonNull Activity activity) {
        showPrePromptAndReview(activity);
    }
    
    /**
     * 조건 충족 시 사전 안내 다이얼로그 표시
     * 
     * @param activity 현재 Activity
     */
    public void showPrePromptAndReview(@NonNull Activity activity) {
        if (!shouldShowInAppReview()) {
            return;
        }
        
        // Conditions are checked before Activity state, so a finishing Activity writes nothing.
        if (activity.isFinishing() || activity.isDestroyed()) {
            Logger.d(LOG_TAG1, LOG_TAG2, "showPrePromptAndReview() - Activity가 유효하지 않음");
            return;
        }
        
        // 프롬프트 표시 기록 (세션 ID 및 총 횟수 증가)
        recordPromptShown();
        
        showPrePromptDialog(activity);
    }
    
    /**
     * 사전 안내 다이얼로그 생성 및 표시
     * 
     * @param activity 현재 Activity
     */
    private void showPrePromptDialog(@NonNull Activity activity) {
        // Any exception while building or showing the dialog is logged and swallowed. The prompt
        // stays counted.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            
            // 메인 레이아웃
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(24), dp(24), dp(24), dp(20));
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            float radius = dp(20);
            bg.setCornerRadius(radius);
            layout.setBackground(bg);
            
            // === 1. 아이콘 (별 아이콘) ===
            android.widget.ImageView icon = new android.widget.ImageView(activity);
            icon.setImageResource(R.drawable.ic_star_24px);
            icon.setColorFilter(Color.parseColor("#F59E0B")); // 앰버 컬러
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(56), dp(56));
            iconParams.bottomMargin = dp(16);
            icon.setLayoutParams(iconParams);
            layout.addView(icon);
            
            // === 2. 타이틀 ===
            TextView title = new TextView(activity);
            title.setText(R.string.text_rate_prompt_title);
            title.setTextSize(18);
            title.setTextColor(Color.parseColor("#1E3A5F"));
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.bottomMargin = dp(12);
            title.setLayoutParams(titleParams);
            layout.addView(title);
            
            // === 3. 설명 텍스트 ===
            TextView desc = new TextView(activity);
            desc.setText(R.string.text_rate_prompt_desc);
            desc.setTextSize(14);
            desc.setTextColor(Color.parseColor("#64748B"));
            desc.setGravity(Gravity.CENTER);
            // Adds dp(2) pixels between lines and keeps the line height multiplier at 1.0.
            desc.setLineSpacing(dp(2), 1.0f);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.bottomMargin = dp(24);
            desc.setLayoutParams(descParams);
            layout.addView(desc);
            
            // === 4. 버튼 세로 배열 ===
            LinearLayout buttonContainer = new LinearLayout(activity);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);
            buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // 버튼 1: "예" - CTA (앰버 배경, 흰색 텍스트, 전체 너비, 높이 48dp)
            Button btnYes = createStyledButton(activity,
                    activity.getString(R.string.text_rate_prompt_yes),
                    "#F59E0B", "#FFFFFF", true);
            
            // 버튼 2: "나중에" - Secondary (라이트 그레이 배경, 그레이 텍스트)
            Button btnLater = createStyledButton(activity,
                    activity.getString(R.string.text_rate_prompt_later),
                    "#F1F5F9", "#64748B", false);
            
            // 버튼 3: "아니요" - Ghost (흰색 배경, 테두리, 연한 그레이 텍스트)
            Button btnNo = createStyledButton(activity,
                    activity.getString(R.string.text_rate_prompt_no),
                    "#FFFFFF", "#94A3B8", false);
            
            buttonContainer.addView(btnYes);
            buttonContainer.addView(btnLater);
            buttonContainer.addView(btnNo);
            layout.addView(buttonContainer);
            
            builder.setView(layout);
            
            AlertDialog dialog = builder.create();
            // A transparent window background lets the white rounded drawable on the layout show
            // its corners. Without it, the default dialog background fills them.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            
            // 버튼 클릭 리스너 설정
            btnYes.setOnClickListener(v -> {
                dialog.dismiss();
                Logger.d(LOG_TAG1, LOG_TAG2, "Pre-Prompt: 사용자가 '예' 선택");
                // 사용자가 평가 수락 기록 (영구 차단 설정)
                recordUserAcceptedReview();
                // 스토어 평가 페이지로 이동
                openStoreForRating(activity);
            });
            
            // Updates both the time and the count that drive the backoff at check 8 and the cap at
            // 9-1.
            btnLater.setOnClickListener(v -> {
                dialog.dismiss();
                // 현재 시간 저장 및 횟수 증가 (30→60→90일 단계적 백오프)
                recordRemindLater();
                Logger.d(LOG_TAG1, LOG_TAG2, "Pre-Prompt: 사용자가 '나중에' 선택");
            });
            
            // A decline blocks prompts through check 2. Only resetAllRecords clears it.
            btnNo.setOnClickListener(v -> {
                dialog.dismiss();
                // 사용자 거절 기록 (Review 표시 영구 차단)
                recordUserDeclined();
                Logger.d(LOG_TAG1, LOG_TAG2, "Pre-Prompt: 사용자가 '아니요' 선택");
            });
            
            // Back or an outside tap closes the dialog without running any button listener. Only
            // the prompt count and session id are kept, and no accept, decline or later is
            // recorded.
            dialog.setCancelable(true);
            dialog.show();
            
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }
    
    /**
     * 스타일이 적용된 버튼 생성
     * 
     * @param context Context
     * @param text 버튼 텍스트
     * @param bgColor 배경색 (HEX)
     * @param textColor 텍스트색 (HEX)
     * @param isFullWidth CTA 버튼 여부 (굵은 글씨, 테두리 없음)
     * @return 스타일이 적용된 Button
     */
    private Button createStyledButton(@NonNull Context context, @NonNull String text,
                                       @NonNull String bgColor, @NonNull String textColor,
                                       boolean isFullWidth) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setTextColor(Color.parseColor(textColor));
        btn.setTextSize(15);
        btn.setAllCaps(false);
        // Removing the state list animator drops the elevation change a default Button shows on
        // press.
        btn.setStateListAnimator(null); // 그림자 제거
        
        // CTA 버튼은 Bold
        if (isFullWidth) {
            btn.setTypeface(null, Typeface.BOLD);
        }
        
        // 버튼 배경 (라운드 코너 12dp)
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(bgColor));
        bg.setCornerRadius(dp(12));
        
        // Ghost 버튼은 테두리 추가
        if (isFullWidth || bgColor.equals("#FFFFFF")) {
            if (!isFullWidth) {
                bg.setStroke(dp(1), Color.parseColor("#E2E8F0"));
            }
        }
        btn.setBackground(bg);
        
        // 버튼 레이아웃 파라미터 (전체 너비, 높이 48dp, 간격 8dp)
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                isFullWidth ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48));
        params.bottomMargin = dp(8);
        btn.setLayoutParams(params);
        
        return btn;
    }
    
    /**
     * dp를 픽셀로 변환
     * 
     * @param dp 디바이스 독립 픽셀
     * @return 픽셀
     */
    private int dp(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds to the nearest pixel. At density 2.75, dp(24) = 66,
        // dp(12) = 33 and dp(1) = 3.
        return Math.round(dp * density);
    }

    /**
     * In-App Review 다이얼로그 표시
     *
     * Review Flow 요청 전과 시작 전 Activity 상태 확인
     * 완료 후 시간 기록 (Google Play에서 실제 표시 여부는 알 수 없지만,
     *    API 호출이 완료되었다는 사실은 알 수 있음)
     * 요청 실패 시 스토어 평가 페이지로 대체
     *
     * @param activity 현재 Activity
     */
    private void launchInAppReview(@NonNull Activity activity) {
        try {
            // Activity가 유효한지 확인
            if (activity.isFinishing() || activity.isDestroyed()) {
                Logger.d(LOG_TAG1, LOG_TAG2, "launchInAppReview() - Activity가 유효하지 않음");
                return;
            }

            // A new ReviewManager is made for each call and kept in the field so the nested
            // callback can reach it.
            reviewManager = ReviewManagerFactory.create(activity);
            reviewManager.requestReviewFlow()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Activity 생명주기 재확인 (Flow 시작 전)
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                Logger.d(LOG_TAG1, LOG_TAG2, "launchInAppReview() - Review Flow 시작 전 Activity가 종료됨");
                                return;
                            }
                            
                            ReviewInfo reviewInfo = task.getResult();

                            // addOnCompleteListener runs on success and on failure. The last-shown
                            // time is written either way and starts the 120-day wait at check 7.
                            reviewManager.launchReviewFlow(activity, reviewInfo)
                                    .addOnCompleteListener(finalTask -> {
                                        // Review Flow 완료 후 시간 기록
                                        // 주의: Google Play에서 실제로 표시되었는지는 알 수 없지만,
                                        //       API 호출이 완료되었다는 사실만 기록
                                        prefs.edit()
                                                .putLong(PREF_IN_APP_REVIEW_LAST_SHOWN, System.currentTimeMillis())
                                                .apply();
                                        Logger.d(LOG_TAG1, LOG_TAG2, "launchInAppReview() - Review Flow 완료");
                                    });
                        } else {
                            Logger.e(LOG_TAG1, LOG_TAG2, "launchInAppReview() - requestReviewFlow 실패: " + task.getException());
                            // Review 실패 시 스토어 링크로 대체
                            openStoreForRating(activity);
                        }
                    });
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            // Review 실패 시 스토어 링크로 대체
            openStoreForRating(activity);
        }
    }
    
    /**
     * 스토어 평가 페이지 열기
     * 
     * @param activity 현재 Activity
     */
    private void openStoreForRating(@NonNull Activity activity) {
        try {
            // Callbacks can reach this after the Activity has finished, so its state is checked
            // before leaving the app.
            if (activity.isFinishing() || activity.isDestroyed()) {
                Logger.d(LOG_TAG1, LOG_TAG2, "openStoreForRating() - Activity가 유효하지 않음");
                return;
            }
            SmartAppsUtils.linkRateApp(activity);
            Logger.d(LOG_TAG1, LOG_TAG2, "openStoreForRating() - 스토어 평가 페이지로 이동");
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 평가 버튼 클릭 핸들러
     * 
     * - 클릭 시간 기록 (180일 대기 기간 적용)
     * - 평가 수락 기록 (영구 차단)
     * - 스토어 평가 페이지로 바로 이동 (Review 요청하지 않음)
     * 
     * @param activity 현재 Activity
     */
    public void onRateButtonClicked(@NonNull Activity activity) {
        // 1. 평가 버튼 클릭 시간 기록 (180일 기간 적용)
        recordRateButtonClick();
        
        // 2. 사용자가 "예"를 선택했음을 기록 (사전 프롬프트 없이 직접 선택한 경우)
        recordUserAcceptedReview();
        
        // 3. 스토어 평가 페이지로 이동
        openStoreForRating(activity);
    }
    
    /**
     * 현재 In-App Review 상태 로그 출력 (디버깅용)
     */
    public void logCurrentStatus() {
        long now = System.currentTimeMillis();
        long firstLaunchTime = prefs.getLong(PREF_FIRST_LAUNCH_TIME, 0);
        int launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0);
        long lastRateClickTime = prefs.getLong(PREF_LAST_RATE_CLICK_TIME, 0);
        long lastReviewShownTime = prefs.getLong(PREF_IN_APP_REVIEW_LAST_SHOWN, 0);
        long lastRemindLaterTime = prefs.getLong(PREF_REMIND_LATER_TIME, 0);
        boolean userDeclined = prefs.getBoolean(PREF_USER_DECLINED_REVIEW, false);
        boolean userAccepted = prefs.getBoolean(PREF_USER_ACCEPTED_REVIEW, false);
        int totalPromptCount = prefs.getInt(PREF_TOTAL_PROMPT_COUNT, 0);
        int remindLaterCount = prefs.getInt(PREF_REMIND_LATER_COUNT, 0);
        String lastSessionId = prefs.getString(PREF_LAST_SESSION_ID, "");
        
        // The log shows -1 for a time never recorded. Install days show 0 when the first launch is
        // missing.
        long daysSinceInstall = firstLaunchTime > 0 ? (now - firstLaunchTime) / ONE_DAY_MILLIS : 0;
        long daysSinceRateClick = lastRateClickTime > 0 ? (now - lastRateClickTime) / ONE_DAY_MILLIS : -1;
        long daysSinceReviewShown = lastReviewShownTime > 0 ? (now - lastReviewShownTime) / ONE_DAY_MILLIS : -1;
        long daysSinceRemindLater = lastRemindLaterTime > 0 ? (now - lastRemindLaterTime) / ONE_DAY_MILLIS : -1;
        
        Logger.d(LOG_TAG1, LOG_TAG2, "=== In-App Review 상태 ===");
        Logger.d(LOG_TAG1, LOG_TAG2, "★ TEST_MODE: " + TEST_MODE + " ★");
        Logger.d(LOG_TAG1, LOG_TAG2, "스토어 코드: S (G=구글, S=삼성)");
        Logger.d(LOG_TAG1, LOG_TAG2, "설치 후 일수: " + daysSinceInstall + " (최소 " + MIN_DAYS_SINCE_INSTALL + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "실행 횟수: " + launchCount + " (최소 " + MIN_LAUNCH_COUNT + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "평가 버튼 클릭 후 일수: " + daysSinceRateClick + " (대기 " + DAYS_AFTER_RATE_CLICK + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "Review 표시 후 일수: " + daysSinceReviewShown + " (대기 " + DAYS_AFTER_REVIEW_SHOWN + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "나중에 선택 후 일수: " + daysSinceRemindLater + " (백오프 적용)");
        Logger.d(LOG_TAG1, LOG_TAG2, "사용자 거절 여부: " + userDeclined);
        Logger.d(LOG_TAG1, LOG_TAG2, "사용자 수락 여부: " + userAccepted + " (영구 차단)");
        Logger.d(LOG_TAG1, LOG_TAG2, "총 프롬프트 횟수: " + totalPromptCount + " (최대 " + MAX_TOTAL_PROMPTS + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "나중에 선택 횟수: " + remindLaterCount + " (최대 " + MAX_REMIND_LATER_COUNT + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "현재 세션 ID: " + SESSION_ID + " / 마지막 세션: " + lastSessionId);
        // Runs every check again, so it may log the blocking reason, but it writes nothing.
        Logger.d(LOG_TAG1, LOG_TAG2, "표시 가능 여부: " + shouldShowInAppReview());
        Logger.d(LOG_TAG1, LOG_TAG2, "========================");
    }
}
