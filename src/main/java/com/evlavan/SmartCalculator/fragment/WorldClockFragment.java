/*
 * Shows a list of world clock cards for time zones the user picks, stored in default
 * SharedPreferences under PREFERENCE_WORLD_CLOCK as IDs that each end with "#". onCreateView loads
 * the preferences, onViewCreated registers the options menu and the banner ad, and onStart binds
 * the views, wires the add button and calls loadWorldClock. The add dialog rewrites the whole
 * stored string from its checkboxes, while the delete dialog cuts out one entry; both then store
 * the string, copy it into preferenceWorldClock and rebuild every card with loadWorldClock. Live
 * time comes from TextClock views set to each zone, so the cards keep ticking without any timer
 * here.
 */
package com.evlavan.SmartCalculator.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextClock;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.DateUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;
import com.evlavan.SmartCalculator.util.TimeZoneFlagUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * WorldClockFragment - 선택한 타임존의 세계 시계 카드 목록
 * 
 * - 2단 타이포그래피 구조 (시:분 / 초)
 * - 국기 이모지 표시
 * - 디바이더를 통한 섹션 구분
 */
public class WorldClockFragment extends Fragment implements View.OnClickListener {

	private final static String	LOG_TAG2	= "CALC"; // Log Cat TAG
	private final static String	LOG_TAG1	= WorldClockFragment.class.getSimpleName();
	
	// 디자인 색상 팔레트
	private static final int COLOR_TIME_TEXT = Color.parseColor("#1A1A1A");        // 시간 텍스트 (거의 검정)
	private static final int COLOR_SECONDARY_TEXT = Color.parseColor("#5F6368");   // 보조 텍스트 (회색)
	private static final int COLOR_DELETE_ICON = Color.parseColor("#EA4335");      // 삭제 아이콘 (빨강)
	private static final int COLOR_DIVIDER = Color.parseColor("#EEEEEE");          // 디바이더 라인
	
	/**
	 * Item IDs given to menu.add and matched again in onMenuItemSelected to tell the shown items
	 * apart.
	 */
	private static final int MENU_RECOMMEND			= 1008;
	private static final int MENU_REMOVE_ADS		= 11000 + 2;
	private static final int MENU_WORLD_CITY_INFO	= 11000 + 12;

	/** 콘텐츠 */
	Button buttonAddWorldClock;

	/** 레이아웃 */
	LinearLayout linear00001;

	/**
	 * Set in onCreateView, so the menu callbacks, onStart and loadWorldClock must run after the
	 * view has been created.
	 */
	SharedPreferences prefsDefault;
	/**
	 * In-memory copy of the stored zone list, such as "Asia/Seoul#Europe/London#"; refreshed in
	 * onStart and loadWorldClock, and overwritten after each add or delete so the dialogs read the
	 * current list.
	 */
	String preferenceWorldClock;

	/** 배너 광고 */
	private FrameLayout adContainerView;
	/**
	 * Created once, on the first posted setupAdMob run, and kept across view recreations; paused
	 * and resumed with the fragment and released in onDestroy.
	 */
	private AdmobBannerManager bannerAdManager;

	// 구글 미디에이션(광고 수신 동의 관리 - GDPR 대응 등)
	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

	/**
	 * Terminates every stored ID; it has no special meaning as a regex, so split on it returns the
	 * IDs, provided no ID contains "#".
	 */
	static final String seperator = "#";

	public WorldClockFragment() {
	}

	/**
	 * DP를 PX로 변환
	 */
	private int dpToPx(int dp) {
		// Scales by the display density and rounds to the nearest pixel; for example, 10dp at
		// density 2.75 gives 27.5, which rounds to 28.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

		super.onCreate(savedInstanceState);

		// 구글 미디에이션(광고 수신 동의 관리)
		googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());

		// TimeZone Flag 이모지 유틸리티 초기화
		TimeZoneFlagUtil.init(requireContext());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

		// Fetched here because the menu provider from onViewCreated and the code in onStart both
		// read it, and both run after this.
		prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		
		/* Inflate the layout for this fragment */
		View view = inflater.inflate(R.layout.fragment_world_clock, container, false);

		return view;
	}

    @SuppressLint("InlinedApi")
	@Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);

        // requireActivity()의 메뉴를 현재 프래그먼트에서 관리합니다.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // 기존 메뉴 초기화
                menu.clear();

                // 추천 메뉴 추가
                menu.add(
                        Menu.NONE,
                        MENU_RECOMMEND,
                        Menu.NONE,
                        CommonUtils.stringFirstUpper(getString(R.string.text_recom))
                );

                // 광고 제거 메뉴 추가
                String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                Logger.d(LOG_TAG1, LOG_TAG2,
                        "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

                // The remove-ads item is hidden only when the stored purchase state is exactly
                // "0"; a missing key reads as "NULL", so the item shows until "0" is stored.
                if (!inAppAdsfreePurchaseState.equals("0")) {
                    menu.add(
                            Menu.NONE,
                            MENU_REMOVE_ADS,
                            Menu.NONE,
                            CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads))
                    );
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // 메뉴 아이템 클릭 처리
                switch (menuItem.getItemId()) {
                    // Opens the purchase screen and reports the click as consumed.
                    case MENU_REMOVE_ADS:
                        Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intent);

                        return true;

                    case MENU_RECOMMEND:
                        // 공유 기능 실행
                        SmartAppsUtils.linkAppShare(requireActivity());
                        // The share still runs, but the break falls through to return false, so
                        // this click is reported as not consumed.
                        break;
                }
                return false; // true를 반환하면 클릭 이벤트가 소모됨
            }
        };

        // ViewLifecycleOwner를 사용하여 Fragment View가 살아있는 동안만 메뉴 관리
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

		// 구글 애드몹 배너 설정
		setupAdMob();
	}

	/**
	 * 애드몹 배너 광고 설정 (컨테이너 준비 후 매니저 사용)
	 */
	@SuppressLint("MissingPermission")
	private void setupAdMob() {
		Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

		// 광고 컨테이너 확보 (post로 뷰 트리 준비 보장)
		adContainerView = requireView().findViewById(R.id.ad_view_container);
		// The lambda runs later on the UI thread, so bannerAdManager can still be null after
		// setupAdMob returns; onPause and onResume check for that.
		adContainerView.post(() -> {
			// 초기 1회만 매니저 생성
			if (bannerAdManager == null) {
				// The null check keeps one manager for the whole fragment instance, even though
				// onViewCreated runs again each time the view is recreated.
				bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
			}

			// 부착/로딩은 매니저에서 처리
			bannerAdManager.showBannerIfAllowed();
		});
	}

	/**
	 * 저장된 WorldClock Data로 세계 시계 카드 뷰를 만들어 Layout에 추가
	 */
	public void loadWorldClock() {
        // Any failure while building cards, including linear00001 still being null before onStart,
        // is caught and logged; cards added before the failure stay on screen.
        try {
            preferenceWorldClock = prefsDefault.getString("PREFERENCE_WORLD_CLOCK", "");
            Logger.d(LOG_TAG1, LOG_TAG2, "loadWorldClock() - preferenceWorldClock:" + preferenceWorldClock);
            // Cleared first so that a rebuild replaces the cards instead of adding duplicates.
            linear00001.removeAllViews();

			// split drops trailing empty strings, so "Asia/Seoul#Europe/London#" gives two IDs,
			// while an empty preference gives one empty element that the loop skips.
			String[] worldClock = preferenceWorldClock.split(seperator);
			final int Count = worldClock.length;
			Logger.d(LOG_TAG1, LOG_TAG2, "loadWorldClock() - getCount:" + Count);

            final android.util.DisplayMetrics display = getResources().getDisplayMetrics();

            java.text.DateFormat df = DateUtils.getBestDateFormat(Locale.getDefault());

            for (int i = 0; i < Count; i++) {
                if (worldClock[i] == null || worldClock[i].isEmpty()) {
                    continue;
                }
                Logger.d(LOG_TAG1, LOG_TAG2, "loadWorldClock() - worldClock[] : " + worldClock[i]);

                // An ID the platform does not recognise gives the GMT zone, so that card shows
                // GMT's ID and name.
                TimeZone tz = TimeZone.getTimeZone(worldClock[i]);
                df.setTimeZone(tz);

                // The emoji is looked up by the resolved zone ID, using the TimeZoneFlagUtil set
                // up in onCreate.
                final String oneSymbol = TimeZoneFlagUtil.getFlagEmojiByTimeZone(tz.getID());
                // Final copy captured by this card's delete lambda, so each button removes its own
                // ID.
                final String oneClock = worldClock[i];

                // 카드 컨테이너
                LinearLayout card = new LinearLayout(requireActivity());
                // Stacks the header, the divider and the clock section from top to bottom; the
                // 10dp top margin separates cards that follow one another.
                card.setOrientation(LinearLayout.VERTICAL);
                
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                cardParams.topMargin = dpToPx(10);
                card.setLayoutParams(cardParams);
                card.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_world_clock_card, null));

                // --- 헤더 영역 ---
                LinearLayout header = new LinearLayout(requireActivity());
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(android.view.Gravity.CENTER_VERTICAL);
                header.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                header.setPadding(dpToPx(14), dpToPx(12), dpToPx(10), dpToPx(10));

                // 좌측: 국기 + 타임존 정보 (세로 배치)
                LinearLayout infoLayout = new LinearLayout(requireActivity());
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                // Zero width with weight 1 gives the info column all of the header width left over
                // after the fixed 32dp delete button.
                LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f);
                infoLayout.setLayoutParams(infoParams);

                // 타임존 ID (Bold)
                android.widget.TextView tvTzId = new android.widget.TextView(requireActivity());
                // getDisplayName returns the long name in the default locale; setMaxLines(2) caps
                // how far the combined text wraps.
                tvTzId.setText(tz.getID() + " - " + tz.getDisplayName());
                tvTzId.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                tvTzId.setTextColor(COLOR_TIME_TEXT);
                tvTzId.setTypeface(null, android.graphics.Typeface.BOLD);
                tvTzId.setMaxLines(2);

                // 국기 이모지 (크게)
                android.widget.TextView tvFlag = new android.widget.TextView(requireActivity());
                tvFlag.setText(oneSymbol);
                tvFlag.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20);
                LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                flagParams.rightMargin = dpToPx(6);
                tvFlag.setLayoutParams(flagParams);
                
                // 타임존 약칭 (예: KST)
                TextClock tcTz = new TextClock(requireActivity());
                tcTz.setTimeZone(oneClock);
                // The pattern "zzz" shows only the short zone name, and using it for both modes
                // keeps it independent of the 12/24-hour setting.
                tcTz.setFormat12Hour("zzz");
                tcTz.setFormat24Hour("zzz");
                tcTz.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
                tcTz.setTextColor(COLOR_SECONDARY_TEXT);

                // Row that places the flag emoji to the left of the live zone abbreviation.
                LinearLayout flagTzLayout = new LinearLayout(requireActivity());
                flagTzLayout.setOrientation(LinearLayout.HORIZONTAL);
                flagTzLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams flagTzParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                flagTzParams.topMargin = dpToPx(4);
                flagTzLayout.setLayoutParams(flagTzParams);
                flagTzLayout.addView(tvFlag);
                flagTzLayout.addView(tcTz);

                infoLayout.addView(tvTzId);
                infoLayout.addView(flagTzLayout);

                // 우측: 삭제 버튼 (32dp 터치 영역)
                android.widget.ImageView deleteBtn = new android.widget.ImageView(requireActivity());
                deleteBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete_24px, null));
                deleteBtn.setColorFilter(COLOR_DELETE_ICON);
                
                LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                        dpToPx(32),
                        dpToPx(32));
                deleteParams.gravity = android.view.Gravity.CENTER_VERTICAL;
                deleteBtn.setLayoutParams(deleteParams);
                // A 32dp square with 4dp padding on each side leaves 24dp for the icon but keeps
                // the larger touch area.
                deleteBtn.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
                // Only opens a confirmation; nothing is removed until OK is pressed there.
                deleteBtn.setOnClickListener(view -> removeWorldClockDialog(oneClock));

                header.addView(infoLayout);
                header.addView(deleteBtn);

                // --- 디바이더 ---
                View divider = new View(requireActivity());
                // A 1dp line inset 14dp on each side, the same as the header's left padding.
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(1));
                dividerParams.leftMargin = dpToPx(14);
                dividerParams.rightMargin = dpToPx(14);
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(COLOR_DIVIDER);

                // --- 시계 영역 ---
                LinearLayout clockSection = new LinearLayout(requireActivity());
                clockSection.setOrientation(LinearLayout.VERTICAL);
                clockSection.setGravity(android.view.Gravity.CENTER);
                clockSection.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                clockSection.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(18));

                // 큰 시계: HH:mm + 작은 초단위
                LinearLayout clockLineLayout = new LinearLayout(requireActivity());
                clockLineLayout.setOrientation(LinearLayout.HORIZONTAL);
                clockLineLayout.setGravity(android.view.Gravity.CENTER);

                // 메인 시:분
                TextClock tcHm = new TextClock(requireActivity());
                // Every TextClock on the card gets the same stored ID, so the hours, seconds,
                // abbreviation and date line all show one zone.
                tcHm.setTimeZone(oneClock);
                // Both modes use the HH pattern, so this line always shows 24-hour time whatever
                // the device's 12/24-hour setting; 14:05 stays 14:05.
                tcHm.setFormat12Hour("HH:mm");
                tcHm.setFormat24Hour("HH:mm");
                tcHm.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 44);
                tcHm.setTextColor(COLOR_TIME_TEXT);
                tcHm.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
                tcHm.setLetterSpacing(0.02f);

                // 초 (더 작게, 세컨더리 컬러)
                TextClock tcSs = new TextClock(requireActivity());
                tcSs.setTimeZone(oneClock);
                // Seconds sit in their own view so they can be smaller and in a different colour
                // from the hours.
                tcSs.setFormat12Hour(":ss");
                tcSs.setFormat24Hour(":ss");
                tcSs.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 28);
                tcSs.setTextColor(COLOR_SECONDARY_TEXT);
                tcSs.setTypeface(android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL));
                LinearLayout.LayoutParams tcSsParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Bottom gravity with a 4dp bottom margin sets the smaller seconds text down
                // beside the lower edge of the large hours text.
                tcSsParams.gravity = android.view.Gravity.BOTTOM;
                tcSsParams.bottomMargin = dpToPx(4);
                tcSs.setLayoutParams(tcSsParams);

                clockLineLayout.addView(tcHm);
                clockLineLayout.addView(tcSs);

                // 날짜/요일/시각
                TextClock tcDl = new TextClock(requireActivity());
                tcDl.setTimeZone(oneClock);
                // Unlike the main line, this pattern uses hh with the aa marker, so it shows
                // 12-hour time; 14:05:09 in the zone appears as PM 02:05:09 in an English locale.
                tcDl.setFormat12Hour("yyyy/MM/dd (E) aa hh:mm:ss");
                tcDl.setFormat24Hour("yyyy/MM/dd (E) aa hh:mm:ss");
                tcDl.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
                tcDl.setTextColor(COLOR_SECONDARY_TEXT);
                tcDl.setGravity(android.view.Gravity.CENTER);
                LinearLayout.LayoutParams dlParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                dlParams.topMargin = dpToPx(6);
                tcDl.setLayoutParams(dlParams);

                clockSection.addView(clockLineLayout);
                clockSection.addView(tcDl);

                card.addView(header);
                card.addView(divider);
                card.addView(clockSection);

                // Cards are added in the order their IDs appear in the stored string.
                linear00001.addView(card);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
	}

	/**
	 * 지정된 세계시계를 삭제하는 다이얼로그 표시
	 * @param selectedWorldClock 삭제할 세계시계 ID
	 */
	public void removeWorldClockDialog(String selectedWorldClock) {
        // Failures while building or showing the dialog are caught and logged.
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(requireActivity());
            builder.setIcon(R.drawable.ic_delete_24px);
            builder.setTitle(getString(R.string.text_delete));
            builder.setMessage("'" + selectedWorldClock + "'");
            // Back or an outside tap closes the dialog with no change to the list.
            builder.setCancelable(true);
            builder.setPositiveButton(getString(android.R.string.ok), (dialogInterface, which) -> {
                String removeWorldClock = "";

                Logger.d(LOG_TAG1, LOG_TAG2, "removeWorldClockDialog() - _selWorldClock:" + selectedWorldClock);
                Logger.d(LOG_TAG1, LOG_TAG2, "removeWorldClockDialog() - preferenceWorldClock:" + preferenceWorldClock);

                // Adding the separator makes the match cover the whole entry, so an ID that is a
                // prefix of another stored ID cannot cut into the longer one.
                removeWorldClock = selectedWorldClock + seperator;

                // Removes the entry together with its terminating separator and keeps the others
                // in order. Removing "Asia/Seoul" from "Asia/Seoul#Europe/London#" leaves
                // "Europe/London#". A leading separator anchors the match, so removing "UTC"
                // leaves "Etc/UTC" whole.
                String newWorldClock = (seperator + preferenceWorldClock).replace(seperator + removeWorldClock, seperator).substring(1);
                Logger.d(LOG_TAG1, LOG_TAG2, "removeWorldClockDialog() - newWorldClock:" + newWorldClock);

                SharedPreferences.Editor prefEditor = prefsDefault.edit();
                prefEditor.putString("PREFERENCE_WORLD_CLOCK", newWorldClock);
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // loadWorldClock call below already reads the new string.
                prefEditor.apply();
                preferenceWorldClock = newWorldClock;

                loadWorldClock();

                // 다이얼로그 닫기
                dialogInterface.dismiss();
            });

            builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

            builder.show();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
	}


	@Override
	public void onStart() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
		super.onStart();
		// Views are bound here, so loadWorldClock and the dialogs need onStart to have run since
		// the view was created.
		buttonAddWorldClock = requireView().findViewById(R.id.buttonAddWorldClock);
		linear00001 = requireView().findViewById(R.id.linear00001);

		// Refreshed on every start so that the add dialog's checkboxes match the stored list.
		preferenceWorldClock = prefsDefault.getString("PREFERENCE_WORLD_CLOCK", "");
		Logger.d(LOG_TAG1, LOG_TAG2, "onStart() - preferenceWorldClock:" + preferenceWorldClock);
		buttonAddWorldClock.setOnClickListener(view -> {
			// Offers every ID the platform knows. displayNames, checkedItems and itemArray share
			// the same index, and the dialog callbacks rely on that.
			String[] ids = TimeZone.getAvailableIDs();
			String[] displayNames = new String[ids.length];
			boolean[] checkedItems = new boolean[ids.length];
			final List<String> itemArray = Arrays.asList(ids);
			for (int i = 0; i < ids.length; i++) {
				String zone = ids[i];
				String flagEmoji = TimeZoneFlagUtil.getFlagEmojiByTimeZone(zone);
				
				// 배열에 저장할 텍스트 (국기 + 타임존ID)
				displayNames[i] = flagEmoji + " " + zone;
				// 구분자로 감싸 비교해야 다른 ID의 일부(예: "UTC" / "Etc/UTC")가 선택된 것으로 잡히지 않음
				checkedItems[i] = (seperator + preferenceWorldClock).contains(seperator + zone + seperator);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(requireActivity(), R.style.AlertDialogTheme));
			builder.setTitle(getString(R.string.text_add_world_clock));
			builder.setIcon(R.drawable.ic_add_24px);
			// Keeps checkedItems in step with each tap, because the OK handler reads only that
			// array.
			builder.setMultiChoiceItems(displayNames, checkedItems, (dialog, which, isChecked) -> {
				// get selected item and save to array
				checkedItems[which] = isChecked;
				Logger.d(LOG_TAG1, LOG_TAG2, "onClick() - currentItem: " + itemArray.get(which));
			});

			// Back and outside taps do not close this dialog; only its buttons decide what happens
			// to the pending checks.
			builder.setCancelable(false);
			// Add the buttons
			builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
				// Rebuilds the whole list from the checkboxes in the order of the ID array, not
				// the order of selection; with nothing checked, "" is stored and every card is
				// removed.
				StringBuilder workCountry = new StringBuilder();
				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						workCountry.append(itemArray.get(i));
						workCountry.append(seperator);
					}
				}

				Logger.d(LOG_TAG1, LOG_TAG2, "선택된 타임존: " + workCountry);
				SharedPreferences.Editor prefEditor = prefsDefault.edit();
				prefEditor.putString("PREFERENCE_WORLD_CLOCK", workCountry.toString());
				prefEditor.apply();
				preferenceWorldClock = workCountry.toString();
				loadWorldClock();
			});

			// Cancel discards the checkbox changes and leaves the stored list as it was.
			builder.setNegativeButton(android.R.string.cancel, (dialog1, id) -> {
				// cancel
				Logger.d(LOG_TAG1, LOG_TAG2, "사용자 취소");
			});
			builder.setNeutralButton(R.string.text_clear_all, (dialog12, which) -> {
				Arrays.fill(checkedItems, false);
				Logger.d(LOG_TAG1, LOG_TAG2, "전체 해제 클릭됨");
			});

            AlertDialog dialog = builder.create();
            // Runs once the dialog is shown, when getButton can return the neutral button; setting
            // its click listener there replaces the dialog's own handler, which closes the dialog
            // after any button press.
            dialog.setOnShowListener(dialogInterface -> {
                Button neutralButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(view1 -> {
                    // 중립 버튼 클릭 시 다이얼로그를 닫지 않고 전체 선택 해제
                    for (int i = 0; i < checkedItems.length; i++) {
                        // Both the backing array and the visible list checks are cleared; clearing
                        // only one would leave the screen and the result saved by OK out of step.
                        checkedItems[i] = false;
                        dialog.getListView().setItemChecked(i, false); // 모든 아이템의 체크를 해제함
                    }
                    Logger.d(LOG_TAG1, LOG_TAG2, "전체 선택 해제됨");
                });
            });

			dialog.show();
		});
		// load saved world clock data and layout screen
		loadWorldClock();
	}


	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
		super.onStop();

	}

	@Override
	public void onDestroy() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");

		// 배너 매니저 정리
		if (bannerAdManager != null) {
			// Released here rather than in onDestroyView, because the manager is created once per
			// fragment instance.
			bannerAdManager.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
		super.onDetach();
	}

	@Override
	public void onPause() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

		// Checked for null because the manager is created in a posted callback that may not have
		// run yet.
		if (bannerAdManager != null) bannerAdManager.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
		// After the super call, the code resets the theme, logs a screen view and sets the title
		// and the drawer check; the casts need the host activity to be MainActivity.
		super.onResume();
		((MainActivity) requireActivity()).resetToDefaultTheme();

		FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_WorldClockFragment", "CALC_WorldClockFragment");

		// 액션바 타이틀 변경
		((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_17)); //문자열 변경
		((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_17); //현재 선택된 메뉴 Checked

		// Resumed after the host UI is updated, and skipped until the posted setup has created the
		// manager.
		if (bannerAdManager != null) bannerAdManager.resume();

	}

}
