/*
 * Shows a searchable list of calculator entries and hands the picked entry's menu id back to the
 * calling activity as its result. onCreate builds a fixed list of CalculatorItem entries, binds
 * the views, wires the listeners and attaches the adapter. It then runs filterList with an empty
 * query to fill the first screen. Each edit of the search field trims the text, shows or hides the
 * clear button and runs filterList again. filterList pushes the matches to the adapter and updates
 * the count line and the no-results panel. Tapping an item sets RESULT_OK with the id under
 * "menu_id" and finishes; the back button and system back finish without calling setResult, so
 * Android reports RESULT_CANCELED.
 */
package com.evlavan.SmartCalculator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.adapter.SearchResultAdapter;
import com.evlavan.SmartCalculator.model.CalculatorItem;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the adapter's click interface so the adapter can call onItemClick on this activity,
 * which is passed to it in setupRecyclerView.
 */
public class SearchActivity extends AppCompatActivity
        implements SearchResultAdapter.OnItemClickListener {

    private static final String LOG_TAG1 = "SearchActivity";
    private static final String LOG_TAG2 = "CALC";

    // Views
    private EditText editSearch;
    private ImageButton btnBack;
    private ImageButton btnClear;
    private RecyclerView recyclerSearchResults;
    private LinearLayout layoutNoResults;
    private TextView textResultCount;
    private TextView textNoResults;

    // Data
    private SearchResultAdapter adapter;
    /**
     * Assigned once in initializeCalculatorList and only read afterwards. filterList copies
     * matches into a new list, so this list keeps every entry between searches. Its order is the
     * display order.
     */
    private List<CalculatorItem> allCalculators;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

        // With true, the window lays the content out inside the system bars rather than drawing
        // behind them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The list and the adapter must both exist before the filterList call below, which reads
        // allCalculators and calls adapter.updateList. setupListeners can run first because the
        // text watcher fires only on a later text change.
        initializeCalculatorList();
        initializeViews();
        setupListeners();
        setupRecyclerView();

        // Show all calculators initially
        filterList("");

        // Focus the search field and show the keyboard
        editSearch.requestFocus();
        showKeyboard();

        // Handle back button using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is created enabled, so it replaces the default back handling. It
                // hides the keyboard before finishing, the same as the on-screen back button, and
                // sets no result.
                hideKeyboard();
                finish();
            }
        });
    }

    private void initializeCalculatorList() {
        // Each entry takes a menu view id, an icon drawable, two string resources and an opaque
        // ARGB color int. The menu id is the value onItemClick returns to the caller.
        // Arrays.asList gives a fixed-size list, so entries cannot be added or removed later.
        allCalculators = Arrays.asList(
                new CalculatorItem(R.id.left_main_menu_01, R.drawable.ic_calculate_48px, R.string.sub_menu_01, R.string.sub_menu_01_keywords, 0xFFD32F2F),
                new CalculatorItem(R.id.left_main_menu_08, R.drawable.ic_functions_48px, R.string.sub_menu_08, R.string.sub_menu_08_keywords, 0xFF009688),
                new CalculatorItem(R.id.left_main_menu_20, R.drawable.ic_percent_48px, R.string.sub_menu_20, R.string.sub_menu_20_keywords, 0xFF26A69A),
                new CalculatorItem(R.id.left_main_menu_25, R.drawable.ic_school_48px, R.string.sub_menu_25, R.string.sub_menu_25_keywords, 0xFFAB47BC),
                new CalculatorItem(R.id.left_main_menu_03, R.drawable.ic_straighten_48px, R.string.sub_menu_03, R.string.sub_menu_03_keywords, 0xFF7B1FA2),
                new CalculatorItem(R.id.left_main_menu_19, R.drawable.ic_filter_1_48px, R.string.sub_menu_19, R.string.sub_menu_19_keywords, 0xFF673AB7),
                new CalculatorItem(R.id.left_main_menu_18, R.drawable.ic_palette_48px, R.string.sub_menu_18, R.string.sub_menu_18_keywords, 0xFF29B6F6),
                new CalculatorItem(R.id.left_main_menu_27, R.drawable.ic_data_table_48px, R.string.sub_menu_27, R.string.sub_menu_27_keywords, 0xFF66BB6A),
                new CalculatorItem(R.id.left_main_menu_04, R.drawable.ic_checkroom_48px, R.string.sub_menu_04, R.string.sub_menu_04_keywords, 0xFF512DA8),
                new CalculatorItem(R.id.left_main_menu_10, R.drawable.ic_real_estate_agent_48px, R.string.sub_menu_10, R.string.sub_menu_10_keywords, 0xFF795548),
                new CalculatorItem(R.id.left_main_menu_11, R.drawable.ic_savings_48px, R.string.sub_menu_11, R.string.sub_menu_11_keywords, 0xFF00796B),
                new CalculatorItem(R.id.left_main_menu_12, R.drawable.ic_account_balance_48px, R.string.sub_menu_12, R.string.sub_menu_12_keywords, 0xFF303F9F),
                new CalculatorItem(R.id.left_main_menu_16, R.drawable.ic_percent_discount_48px, R.string.sub_menu_16, R.string.sub_menu_16_keywords, 0xFFFBC02D),
                new CalculatorItem(R.id.left_main_menu_24, R.drawable.ic_local_gas_station_48px, R.string.sub_menu_24, R.string.sub_menu_24_keywords, 0xFF42A5F5),
                new CalculatorItem(R.id.left_main_menu_02, R.drawable.ic_restaurant_48px, R.string.sub_menu_02, R.string.sub_menu_02_keywords, 0xFFC2185B),
                new CalculatorItem(R.id.left_main_menu_13, R.drawable.ic_local_mall_48px, R.string.sub_menu_13, R.string.sub_menu_13_keywords, 0xFFFFA000),
                new CalculatorItem(R.id.left_main_menu_15, R.drawable.ic_local_mall_48px, R.string.sub_menu_15, R.string.sub_menu_15_keywords, 0xFF4CAF50),
                new CalculatorItem(R.id.left_main_menu_09, R.drawable.ic_calendar_month_48px, R.string.sub_menu_09, R.string.sub_menu_09_keywords, 0xFFAFB42B),
                new CalculatorItem(R.id.left_main_menu_23, R.drawable.ic_event_48px, R.string.sub_menu_23, R.string.sub_menu_23_keywords, 0xFF8D6E63),
                new CalculatorItem(R.id.left_main_menu_22, R.drawable.ic_nightlight_48px, R.string.sub_menu_22, R.string.sub_menu_22_keywords, 0xFF5C6BC0),
                new CalculatorItem(R.id.left_main_menu_17, R.drawable.ic_nest_clock_farsight_analog_48px, R.string.sub_menu_17, R.string.sub_menu_17_keywords, 0xFF00BCD4),
                new CalculatorItem(R.id.left_main_menu_14, R.drawable.ic_monitor_heart_48px, R.string.sub_menu_14, R.string.sub_menu_14_keywords, 0xFFFF6E40),
                new CalculatorItem(R.id.left_main_menu_26, R.drawable.ic_woman_48px, R.string.sub_menu_26, R.string.sub_menu_26_keywords, 0xFFFF7043),
                new CalculatorItem(R.id.left_main_menu_21, R.drawable.ic_energy_program_saving_48px, R.string.sub_menu_21, R.string.sub_menu_21_keywords, 0xFFE91E63)
        );
    }

    private void initializeViews() {
        editSearch = findViewById(R.id.edit_search);
        btnBack = findViewById(R.id.btn_back);
        btnClear = findViewById(R.id.btn_clear);
        recyclerSearchResults = findViewById(R.id.recycler_search_results);
        layoutNoResults = findViewById(R.id.layout_no_results);
        textResultCount = findViewById(R.id.text_result_count);
        textNoResults = findViewById(R.id.text_no_results);
    }

    private void setupListeners() {
        // Leaves the screen without a chosen item, so the caller gets no menu id.
        btnBack.setOnClickListener(v -> {
            hideKeyboard();
            finish();
        });

        btnClear.setOnClickListener(v -> {
            // Clearing the text fires afterTextChanged, which hides this button and re-runs
            // filterList with an empty query, so no explicit refresh is needed here.
            editSearch.setText("");
            editSearch.requestFocus();
            showKeyboard();
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a query of only spaces, such as "   ", is treated like an empty
                // one. The clear button is then hidden even though the field still holds the
                // spaces.
                String query = s.toString().trim();
                btnClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                filterList(query);
            }
        });
    }

    private void setupRecyclerView() {
        // The second argument registers this activity as the item click listener.
        adapter = new SearchResultAdapter(this, this);
        recyclerSearchResults.setLayoutManager(new LinearLayoutManager(this));
        recyclerSearchResults.setAdapter(adapter);
    }

    private void filterList(String query) {
        // A fresh list is built on every call and handed to the adapter, leaving allCalculators
        // unchanged.
        List<CalculatorItem> filteredList = new ArrayList<>();

        for (CalculatorItem item : allCalculators) {
            // Whether an entry matches is decided entirely by CalculatorItem.matchesQuery, which
            // receives this Context. Matches keep the order of allCalculators.
            if (item.matchesQuery(this, query)) {
                filteredList.add(item);
            }
        }

        adapter.updateList(filteredList);
        updateResultCount(filteredList.size(), query);

        // Show/hide no results view
        if (filteredList.isEmpty() && !query.isEmpty()) {
            // The empty-state panel appears only when a non-empty query matched nothing. An empty
            // query with no matches still shows the empty list. For the query xyz, the message
            // becomes the quoted "xyz" followed by a space and the resource text.
            recyclerSearchResults.setVisibility(View.GONE);
            layoutNoResults.setVisibility(View.VISIBLE);
            textNoResults.setText(new StringBuilder()
                    .append("\"")
                    .append(query)
                    .append("\" ")
                    .append(getString(R.string.text_search_no_results_for_prefix))
                    .toString());
        } else {
            recyclerSearchResults.setVisibility(View.VISIBLE);
            layoutNoResults.setVisibility(View.GONE);
        }
    }

    /**
     * With an empty query the count is appended in brackets to the all-calculators label, for
     * example "<label> (24)" if all 24 entries match. Otherwise the number comes first, as in "3
     * <suffix>".
     */
    private void updateResultCount(int count, String query) {
        if (query.isEmpty()) {
            textResultCount.setText(getString(R.string.text_search_all_calculators_prefix) + " (" + count + ")");
        } else {
            textResultCount.setText(count + " " + getString(R.string.text_search_result_count_suffix));
        }
    }

    /**
     * Returns at once. The keyboard request runs 200 ms later on the field's message queue, and it
     * is called both from onCreate and from the clear button.
     */
    private void showKeyboard() {
        // Delay so the field is attached and focused before the keyboard is requested
        editSearch.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    private void hideKeyboard() {
        // The keyboard is hidden using the window token of the focused view. If nothing holds
        // focus or the service is unavailable, the call does nothing.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onItemClick(CalculatorItem item) {
        // Called by the adapter when a row is tapped. The caller must read the id from the same
        // "menu_id" extra key, and finish returns control to it with RESULT_OK.
        hideKeyboard();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("menu_id", item.getMenuId());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onResume() {
        // Logging sits in onResume rather than onCreate, so a screen view is recorded every time
        // the activity comes back to the foreground, not just when it is first opened.
        super.onResume();
        // Log analytics
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_SearchActivity", "CALC_SearchActivity");
    }
}
