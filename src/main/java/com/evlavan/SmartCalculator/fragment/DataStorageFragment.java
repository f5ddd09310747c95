/*
 * Converts a data size between bit, byte and 1024-based KB, MB, GB, TB, PB and EB, keeping all
 * eight fields in step while the user types in any one of them. Each field's ConversionTextWatcher
 * runs that field's convertFrom method, which parses the text and turns it into a byte count.
 * updateAllFieldsFromBytes then derives every other unit from that count and writes it back. The
 * shared isUpdating flag keeps those writes from re-triggering conversions or gravity checks. The
 * byte count is saved to default SharedPreferences and restored in onViewCreated after views and
 * watchers exist; a menu, copy, clear and share buttons, and a banner ad sit around this flow.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Data storage unit conversion fragment.
 */
public class DataStorageFragment extends Fragment implements View.OnClickListener {

    /**
     * Both tags are passed together to every Logger call in this class.
     */
    private static final String LOG_TAG1 = "DataStorageFragment";
    private static final String LOG_TAG2 = "CALC";


    // ========== Menu IDs ==========
    private static final int MENU_RECOMMEND = 10008;
    /**
     * These ids are assigned in onCreateMenu and matched again in onMenuItemSelected; their
     * distinct values keep the switch cases apart.
     */
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_DOWNLOAD = 11003;

    // ========== SharedPreferences ==========
    SharedPreferences prefsDefault;
    /**
     * Application context, set in onViewCreated and null before then; it backs the preferences and
     * the toasts.
     */
    Context mContext = null;

    // ========== UI Components ==========
    private EditText inputBit, inputByte, inputKB, inputMB, inputGB, inputTB, inputPB, inputEB;
    private ImageButton btnCopyBit, btnCopyByte, btnCopyKB, btnCopyMB, btnCopyGB, btnCopyTB, btnCopyPB, btnCopyEB;
    private Button btnClearAll, btnSend;
    /**
     * This layout is what PdfHelper renders when the download menu item is chosen.
     */
    private LinearLayout captureLinearLayout;

    // ========== Ad View ==========
    private FrameLayout adContainerView;
    /**
     * Created lazily inside a posted runnable in setupAdMob, so the lifecycle callbacks below may
     * still find it null.
     */
    private AdmobBannerManager bannerAdManager;

    // ========== Ads ==========
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    // ========== Locale Formatter ==========
    private LocaleNumberFormatter localeFormatter;

    // ========== State Control ==========
    private boolean isUpdating = false;

    // ========== Conversion Constants ==========
    private static final BigDecimal BITS_PER_BYTE = new BigDecimal("8");
    /**
     * Each unit is 1024 times the one before it, and every conversion goes through the byte count.
     * Since 8 EB is 2^63 bytes, which is already past the long range, BigDecimal keeps these
     * multiplications exact.
     */
    private static final BigDecimal BYTES_PER_KB = new BigDecimal("1024");
    private static final BigDecimal BYTES_PER_MB = new BigDecimal("1048576");           // 1024^2
    private static final BigDecimal BYTES_PER_GB = new BigDecimal("1073741824");        // 1024^3
    private static final BigDecimal BYTES_PER_TB = new BigDecimal("1099511627776");      // 1024^4
    private static final BigDecimal BYTES_PER_PB = new BigDecimal("1125899906842624");   // 1024^5
    private static final BigDecimal BYTES_PER_EB = new BigDecimal("1152921504606846976"); // 1024^6

    /**
     * Inner class for unit field text watchers
     */
    public class ConversionTextWatcher implements TextWatcher {
        /**
         * The field this watcher belongs to. It is checked for focus, so only the field the user
         * is typing in drives a conversion.
         */
        private final EditText editText;
        private final Runnable converter;

        public ConversionTextWatcher(EditText editText, Runnable converter) {
            this.editText = editText;
            this.converter = converter;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Both guards are needed. isUpdating blocks the programmatic setText calls in
            // updateAllFieldsFromBytes and clearAllFields. The focus check stops a field from
            // recomputing when it changes without being the one edited. Without them, each write
            // would start a new conversion from the rounded value just written.
            if (!isUpdating && editText.hasFocus()) {
                converter.run();
            }
        }
    }

    /**
     * Move cursor to end of EditText
     */
    private static void moveCursorToEnd(EditText editText) {
        // A length of 0 is skipped, and any exception from setSelection is swallowed, so a failed
        // cursor move never reaches the posted caller.
        try {
            int length = editText.getText().length();
            if (length > 0) {
                editText.setSelection(length);
            }
        } catch (Exception e) {
            // Silently ignore
        }
    }

    /**
     * Setup dynamic gravity based on text length (END if long text)
     */
    private void setupDynamicGravity(final EditText editText) {
        // This is a second watcher on the same field, added after its ConversionTextWatcher. It
        // only adjusts alignment and never changes the text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic updates are skipped here because updateAllFieldsFromBytes calls
                // updateAllGravities once, after all fields are written.
                if (isUpdating) return;
                // Posted so the measurement runs after the pending text change has been laid out.
                // The flag is checked again at run time in case an update started in between.
                editText.post(() -> {
                    if (!isUpdating) {
                        updateGravityBasedOnWidth(editText);
                    }
                });
            }
        });

        // Initial check
        editText.post(() -> updateGravityBasedOnWidth(editText));
    }

    /**
     * Determines gravity dynamically:
     * - If text fits: CENTER
     * - If text overflows: END, vertically centered.
     */
    private void updateGravityBasedOnWidth(EditText editText) {
        // Empty text is always centered, and so is any text while the view has not been measured
        // yet.
        String text = editText.getText().toString();
        if (text.isEmpty()) {
            editText.setGravity(Gravity.CENTER);
            return;
        }

        Paint paint = editText.getPaint();
        // The pixel width the text needs with the field's own Paint, compared against the space
        // inside the padding.
        float textWidth = paint.measureText(text);

        // View's available width inside padding
        int availableWidth = editText.getWidth() - editText.getPaddingStart() - editText.getPaddingEnd();

        // If View hasn't measured yet or width is 0
        if (availableWidth <= 0) {
            editText.setGravity(Gravity.CENTER);
            return;
        }

        // If text is smaller than view (with small margin), keep CENTER
        if (textWidth < (availableWidth - 10)) {
            editText.setGravity(Gravity.CENTER);
        } else {
            // Text is too long, align END
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        }
    }

    /**
     * Creates and sets the menu
     */
    private void setupMenu() {
        // The menu is cleared first on every creation, so rebuilding the menu does not duplicate
        // items.
        final MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
                try {
                    // The PDF download item is added only on API 29 (Q) and above, so
                    // MENU_DOWNLOAD cannot be selected on older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MenuItem item01 = menu.add(0, MENU_DOWNLOAD, 0,
                                CommonUtils.stringFirstUpper(getString(R.string.text_download)));
                        item01.setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    // The remove-ads item is hidden only when the stored purchase state is exactly
                    // "0". A missing key reads as "NULL", so the item is shown.
                    if (!prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL").equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Handled ids return true. Any other id returns false so other menu handlers can
                // process it.
                switch (menuItem.getItemId()) {
                    case MENU_REMOVE_ADS:
                        Intent intent011 = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intent011);
                        return true;
                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                    case MENU_DOWNLOAD:
                        try {
                            // A failed PDF export is only logged. The item still counts as
                            // handled.
                            PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        };
        // The provider is tied to the view's lifecycle. Its items appear once the view reaches
        // RESUMED and are removed when it drops below that state.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Initialize UI components and apply programmatic formatting
     */
    private void initializeViews() {
        // Requires the inflated view. It must finish before loadPreferences, which writes into
        // these fields, and before any menu download uses captureLinearLayout.
        Logger.d(LOG_TAG1, LOG_TAG2, "initializeViews()");

        // Find input fields
        inputBit = requireView().findViewById(R.id.input_bit);
        inputByte = requireView().findViewById(R.id.input_byte);
        inputKB = requireView().findViewById(R.id.input_kb);
        inputMB = requireView().findViewById(R.id.input_mb);
        inputGB = requireView().findViewById(R.id.input_gb);
        inputTB = requireView().findViewById(R.id.input_tb);
        inputPB = requireView().findViewById(R.id.input_pb);
        inputEB = requireView().findViewById(R.id.input_eb);

        // Find copy buttons
        btnCopyBit = requireView().findViewById(R.id.btn_copy_bit);
        btnCopyByte = requireView().findViewById(R.id.btn_copy_byte);
        btnCopyKB = requireView().findViewById(R.id.btn_copy_kb);
        btnCopyMB = requireView().findViewById(R.id.btn_copy_mb);
        btnCopyGB = requireView().findViewById(R.id.btn_copy_gb);
        btnCopyTB = requireView().findViewById(R.id.btn_copy_tb);
        btnCopyPB = requireView().findViewById(R.id.btn_copy_pb);
        btnCopyEB = requireView().findViewById(R.id.btn_copy_eb);

        // Find action buttons
        btnClearAll = requireView().findViewById(R.id.btn_clear_all);
        btnSend = requireView().findViewById(R.id.btn_send);

        // Container for PDF capture
        captureLinearLayout = requireView().findViewById(R.id.capture_linear_layout);

        // Set click listeners
        btnCopyBit.setOnClickListener(this);
        // One onClick in this fragment serves every button and tells them apart by view id.
        btnCopyByte.setOnClickListener(this);
        btnCopyKB.setOnClickListener(this);
        btnCopyMB.setOnClickListener(this);
        btnCopyGB.setOnClickListener(this);
        btnCopyTB.setOnClickListener(this);
        btnCopyPB.setOnClickListener(this);
        btnCopyEB.setOnClickListener(this);
        btnClearAll.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        // Apply locale-aware input filtering
        setupLocaleAwareInput();

        // Setup text watchers
        setupTextWatchers();
    }

    /**
     * Setup locale-aware input (using EditTextLocaleHelper)
     */
    private void setupLocaleAwareInput() {
        // Input formatting is applied to all fields before setupTextWatchers adds the watchers.
        Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");

        // Apply standard amount format with 10 decimal scale
        EditTextLocaleHelper.applyAmountFormat(inputBit, 10);
        // Each field gets scale 10, the same number of decimal places that formatValue rounds
        // computed values to.
        EditTextLocaleHelper.applyAmountFormat(inputByte, 10);
        EditTextLocaleHelper.applyAmountFormat(inputKB, 10);
        EditTextLocaleHelper.applyAmountFormat(inputMB, 10);
        EditTextLocaleHelper.applyAmountFormat(inputGB, 10);
        EditTextLocaleHelper.applyAmountFormat(inputTB, 10);
        EditTextLocaleHelper.applyAmountFormat(inputPB, 10);
        EditTextLocaleHelper.applyAmountFormat(inputEB, 10);
    }

    /**
     * Setup text watchers for all input fields
     */
    private void setupTextWatchers() {
        // Each field is bound to its own converter. The converter reads that field's text and
        // passes the field itself as the source to updateAllFieldsFromBytes.
        inputBit.addTextChangedListener(new ConversionTextWatcher(inputBit, this::convertFromBit));
        inputByte.addTextChangedListener(new ConversionTextWatcher(inputByte, this::convertFromByte));
        inputKB.addTextChangedListener(new ConversionTextWatcher(inputKB, this::convertFromKB));
        inputMB.addTextChangedListener(new ConversionTextWatcher(inputMB, this::convertFromMB));
        inputGB.addTextChangedListener(new ConversionTextWatcher(inputGB, this::convertFromGB));
        inputTB.addTextChangedListener(new ConversionTextWatcher(inputTB, this::convertFromTB));
        inputPB.addTextChangedListener(new ConversionTextWatcher(inputPB, this::convertFromPB));
        inputEB.addTextChangedListener(new ConversionTextWatcher(inputEB, this::convertFromEB));

        // Setup dynamic gravity listeners
        setupDynamicGravity(inputBit);
        // The gravity watchers are registered after the conversion watchers. Each call also posts
        // an initial alignment check.
        setupDynamicGravity(inputByte);
        setupDynamicGravity(inputKB);
        setupDynamicGravity(inputMB);
        setupDynamicGravity(inputGB);
        setupDynamicGravity(inputTB);
        setupDynamicGravity(inputPB);
        setupDynamicGravity(inputEB);
    }

    /**
     * Convert from Bit to all other units
     */
    private void convertFromBit() {
        // The text is trimmed before parsing, and whitespace only counts as empty. Emptying a
        // field clears all fields but leaves the saved byte count in preferences.
        String bitStr = inputBit.getText().toString().trim();

        if (bitStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            // The text is parsed with the locale-aware formatter. Any parse exception lands in the
            // catch, so the other fields keep their previous values.
            BigDecimal bits = localeFormatter.parseToBigDecimal(bitStr);

            // When parsing yields zero but the text is not literally "0", for example a partial
            // entry still being typed, nothing is updated and the other fields stay as they were.
            if (bits.compareTo(BigDecimal.ZERO) == 0 && !bitStr.equals("0")) {
                return;
            }

            // Convert bits to bytes
            BigDecimal bytes = bits.divide(BITS_PER_BYTE, 20, RoundingMode.HALF_UP);
            updateAllFieldsFromBytes(bytes, inputBit);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Convert from Byte to all other units
     */
    private void convertFromByte() {
        String byteStr = inputByte.getText().toString().trim();

        if (byteStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            // Bytes are the common base, so the parsed value goes straight to the update with no
            // arithmetic.
            BigDecimal bytes = localeFormatter.parseToBigDecimal(byteStr);

            if (bytes.compareTo(BigDecimal.ZERO) == 0 && !byteStr.equals("0")) {
                return;
            }

            updateAllFieldsFromBytes(bytes, inputByte);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Convert from KB to all other units
     */
    private void convertFromKB() {
        String kbStr = inputKB.getText().toString().trim();

        if (kbStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            BigDecimal kb = localeFormatter.parseToBigDecimal(kbStr);

            if (kb.compareTo(BigDecimal.ZERO) == 0 && !kbStr.equals("0")) {
                return;
            }

            // Convert KB to bytes
            BigDecimal bytes = kb.multiply(BYTES_PER_KB);
            updateAllFieldsFromBytes(bytes, inputKB);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Convert from MB to all other units
     */
    private void convertFromMB() {
        String mbStr = inputMB.getText().toString().trim();

        if (mbStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            BigDecimal mb = localeFormatter.parseToBigDecimal(mbStr);

            if (mb.compareTo(BigDecimal.ZERO) == 0 && !mbStr.equals("0")) {
                return;
            }

            // Convert MB to bytes
            BigDecimal bytes = mb.multiply(BYTES_PER_MB);
            updateAllFieldsFromBytes(bytes, inputMB);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Convert from GB to all other units
     */
    private void convertFromGB() {
        String gbStr = inputGB.getText().toString().trim();

        if (gbStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            BigDecimal gb = localeFormatter.parseToBigDecimal(gbStr);

            if (gb.compareTo(BigDecimal.ZERO) == 0 && !gbStr.equals("0")) {
                return;
            }

            // Convert GB to bytes
            BigDecimal bytes = gb.multiply(BYTES_PER_GB);
            updateAllFieldsFromBytes(bytes, inputGB);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Convert from TB to all other units
     */
    private void convertFromTB() {
        String tbStr = inputTB.getText().toString().trim();

        if (tbStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            BigDecimal tb = localeFormatter.parseToBigDecimal(tbStr);

            if (tb.compareTo(BigDecimal.ZERO) == 0 && !tbStr.equals("0")) {
                return;
            }

            // Convert TB to bytes
            BigDecimal bytes = tb.multiply(BYTES_PER_TB);
            updateAllFieldsFromBytes(bytes, inputTB);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Convert from PB to all other units
     */
    private void convertFromPB() {
        String pbStr = inputPB.getText().toString().trim();

        if (pbStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            BigDecimal pb = localeFormatter.parseToBigDecimal(pbStr);

            if (pb.compareTo(BigDecimal.ZERO) == 0 && !pbStr.equals("0")) {
                return;
            }

            // Convert PB to bytes
            BigDecimal bytes = pb.multiply(BYTES_PER_PB);
            updateAllFieldsFromBytes(bytes, inputPB);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Convert from EB to all other units
     */
    private void convertFromEB() {
        String ebStr = inputEB.getText().toString().trim();

        if (ebStr.isEmpty()) {
            clearAllFields();
            return;
        }

        try {
            BigDecimal eb = localeFormatter.parseToBigDecimal(ebStr);

            if (eb.compareTo(BigDecimal.ZERO) == 0 && !ebStr.equals("0")) {
                return;
            }

            // Convert EB to bytes
            BigDecimal bytes = eb.multiply(BYTES_PER_EB);
            updateAllFieldsFromBytes(bytes, inputEB);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Update all fields from base bytes value
     */
    private void updateAllFieldsFromBytes(BigDecimal bytes, EditText sourceField) {
        // The flag is raised before any setText, so both watchers on every field ignore the writes
        // below.
        isUpdating = true;
        try {
            BigDecimal bits = bytes.multiply(BITS_PER_BYTE);
            // Every division is rounded HALF_UP to 20 places. One byte gives 0.0009765625 KB
            // exactly, but 0.00000000000000000087 EB, which formatValue then rounds to "0".
            BigDecimal kb = bytes.divide(BYTES_PER_KB, 20, RoundingMode.HALF_UP);
            BigDecimal mb = bytes.divide(BYTES_PER_MB, 20, RoundingMode.HALF_UP);
            BigDecimal gb = bytes.divide(BYTES_PER_GB, 20, RoundingMode.HALF_UP);
            BigDecimal tb = bytes.divide(BYTES_PER_TB, 20, RoundingMode.HALF_UP);
            BigDecimal pb = bytes.divide(BYTES_PER_PB, 20, RoundingMode.HALF_UP);
            BigDecimal eb = bytes.divide(BYTES_PER_EB, 20, RoundingMode.HALF_UP);

            // The source field is skipped so the user's own text and cursor are left alone. A null
            // source, as from loadPreferences, fills all eight fields.
            if (sourceField != inputBit) setTextAndScrollToEnd(inputBit, formatValue(bits));
            if (sourceField != inputByte) setTextAndScrollToEnd(inputByte, formatValue(bytes));
            if (sourceField != inputKB) setTextAndScrollToEnd(inputKB, formatValue(kb));
            if (sourceField != inputMB) setTextAndScrollToEnd(inputMB, formatValue(mb));
            if (sourceField != inputGB) setTextAndScrollToEnd(inputGB, formatValue(gb));
            if (sourceField != inputTB) setTextAndScrollToEnd(inputTB, formatValue(tb));
            if (sourceField != inputPB) setTextAndScrollToEnd(inputPB, formatValue(pb));
            if (sourceField != inputEB) setTextAndScrollToEnd(inputEB, formatValue(eb));

            // The full-precision byte count is saved on every successful update, not the rounded
            // display text.
            savePreferences(bytes);

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        // The flag is cleared outside the try, so an exception cannot leave it stuck at true,
        // which would stop every later conversion.
        isUpdating = false;

        // Update gravities for all fields after values set
        updateAllGravities();
    }

    /**
     * Format value for display (up to 10 decimal places)
     */
    private String formatValue(BigDecimal value) {
        // A null value gives an empty string. A zero value gives a plain "0".
        if (value == null) return "";

        BigDecimal stripped;
        // Zero gets an explicit scale-0 value instead of relying on stripTrailingZeros.
        if (value.signum() == 0) {
            stripped = new BigDecimal(BigInteger.ZERO, 0);
        } else {
            stripped = value.stripTrailingZeros();
        }

        if (stripped.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }

        // Values with more than ten decimals are rounded HALF_UP to ten. For example, 1 byte is
        // 0.00000095367431640625 MB, which becomes 0.0000009537.
        if (stripped.scale() > 10) {
            BigDecimal rounded = stripped.setScale(10, RoundingMode.HALF_UP);
            // A value that rounds away entirely, such as 1 byte expressed in EB, collapses to a
            // scale-0 zero and is shown as 0.
            if (rounded.signum() == 0) {
                stripped = new BigDecimal(BigInteger.ZERO, 0);
            } else {
                stripped = rounded.stripTrailingZeros();
            }
        }

        // toPlainString avoids exponent notation. For example, 1024 after stripTrailingZeros is
        // 1.024E+3, but it prints as "1024".
        String rawText = stripped.toPlainString();
        // The dot-decimal plain string is handed to the locale formatter for display, the reverse
        // of the parsing done in the converters.
        return localeFormatter.toLocale(rawText);
    }

    /**
     * Helper: Updates gravity for all visible fields
     */
    private void updateAllGravities() {
        // Post to ensure text update is processed before measuring width
        inputBit.post(() -> updateGravityBasedOnWidth(inputBit));
        inputByte.post(() -> updateGravityBasedOnWidth(inputByte));
        inputKB.post(() -> updateGravityBasedOnWidth(inputKB));
        inputMB.post(() -> updateGravityBasedOnWidth(inputMB));
        inputGB.post(() -> updateGravityBasedOnWidth(inputGB));
        inputTB.post(() -> updateGravityBasedOnWidth(inputTB));
        inputPB.post(() -> updateGravityBasedOnWidth(inputPB));
        inputEB.post(() -> updateGravityBasedOnWidth(inputEB));
    }

    /**
     * Helper: Set text and move the cursor to the end
     */
    private void setTextAndScrollToEnd(EditText editText, String text) {
        // A computed value is shown whole: the length filter limits typing only.
        InputFilter[] filters = editText.getFilters();
        // The original filter array is put back right after setText, so later typing in this field
        // is still limited.
        editText.setFilters(new InputFilter[0]);
        editText.setText(text);
        editText.setFilters(filters);

        // Posted, so the cursor moves only after the current update pass has finished.
        editText.post(() -> moveCursorToEnd(editText));
    }

    /**
     * Clear all input fields
     */
    private void clearAllFields() {
        // The flag matters here because emptying the focused field would otherwise run its
        // converter again. That converter sees empty text and calls clearAllFields once more.
        isUpdating = true;
        inputBit.setText("");
        inputByte.setText("");
        inputKB.setText("");
        inputMB.setText("");
        inputGB.setText("");
        inputTB.setText("");
        inputPB.setText("");
        inputEB.setText("");
        isUpdating = false;
    }

    /**
     * Save data to SharedPreferences
     */
    private void savePreferences(BigDecimal bytes) {
        // This key is shared with loadPreferences and clearAll. apply() writes asynchronously
        // without blocking typing.
        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.putString("data_storage_bytes", bytes.toPlainString());
        editor.apply();
    }

    /**
     * Load data from SharedPreferences
     */
    private void loadPreferences() {
        // Returns null when nothing has been saved yet, and then the fields stay empty.
        String savedBytesStr = prefsDefault.getString("data_storage_bytes", null);

        if (savedBytesStr != null && !savedBytesStr.isEmpty()) {
            try {
                // The stored value was written with toPlainString, so it is parsed directly and
                // not through the locale formatter.
                BigDecimal bytes = new BigDecimal(savedBytesStr);
                isUpdating = true;
                // A null source fills every field. The update also saves the same value back to
                // preferences.
                updateAllFieldsFromBytes(bytes, null);
                isUpdating = false;
            } catch (NumberFormatException e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        }
    }

    /**
     * Copy value to clipboard
     */
    private void copyToClipboard(String label, String text) {
        // An empty field copies nothing and shows no toast.
        if (text == null || text.isEmpty()) return;

        ClipboardManager clipboard = (ClipboardManager)
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);

        // The toast is built from the application context stored in onViewCreated.
        Toast toast = Toast.makeText(mContext, getString(R.string.text_copied), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Clear all data
     */
    private void clearAll() {
        // Unlike emptying a field by typing, this also removes the saved byte count, so the next
        // launch starts blank.
        clearAllFields();

        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.remove("data_storage_bytes");
        editor.apply();

        Toast toast = Toast.makeText(mContext, getString(R.string.text_cleared), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Send data via intent
     */
    private void sendData() {
        // The message is the screen title followed by one "Unit: value" line for each non-empty
        // field. Values are sent exactly as displayed, including locale formatting and rounding.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.sub_menu_27)).append("\n\n");

        String bit = inputBit.getText().toString();
        String byteVal = inputByte.getText().toString();
        String kb = inputKB.getText().toString();
        String mb = inputMB.getText().toString();
        String gb = inputGB.getText().toString();
        String tb = inputTB.getText().toString();
        String pb = inputPB.getText().toString();
        String eb = inputEB.getText().toString();

        if (!bit.isEmpty()) sb.append("Bit: ").append(bit).append("\n");
        if (!byteVal.isEmpty()) sb.append("Byte: ").append(byteVal).append("\n");
        if (!kb.isEmpty()) sb.append("KB: ").append(kb).append("\n");
        if (!mb.isEmpty()) sb.append("MB: ").append(mb).append("\n");
        if (!gb.isEmpty()) sb.append("GB: ").append(gb).append("\n");
        if (!tb.isEmpty()) sb.append("TB: ").append(tb).append("\n");
        if (!pb.isEmpty()) sb.append("PB: ").append(pb).append("\n");
        if (!eb.isEmpty()) sb.append("EB: ").append(eb).append("\n");

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        intent.setType("text/plain");
        // The send intent is wrapped in a chooser so the user picks the receiving app each time.
        startActivity(Intent.createChooser(intent, getString(R.string.text_send)));
    }

    /**
     * Setup Google Mobile Ads
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        // The container must be in the inflated layout, so this runs only after the view exists.
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // Posted, so it runs after the container's current layout pass. The manager is built only
        // on the first run, and later runs reuse it.
        adContainerView.post(() -> {
            if (bannerAdManager == null) {
                bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            }
            bannerAdManager.showBannerIfAllowed();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        // The consent manager is fetched here and its state is logged for diagnostics. Whether a
        // banner is actually shown is decided later by showBannerIfAllowed.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        // The formatter is obtained here, before any view exists, so every converter and
        // formatValue can rely on it being set.
        localeFormatter = LocaleNumberFormatter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        return inflater.inflate(R.layout.fragment_data_storage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // The context and preferences are set before setupMenu, because onCreateMenu reads the
        // purchase state from prefsDefault.
        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        setupMenu();
        initializeViews();
        setupAdMob();
        // Runs last because it needs the fields, the watchers and the formatter all in place.
        loadPreferences();
    }

    @Override
    public void onClick(View v) {
        // The ids are compared in an if chain. Each copy button passes its unit name as the
        // clipboard label.
        int id = v.getId();
        if (id == R.id.btn_copy_bit) {
            copyToClipboard("Bit", inputBit.getText().toString());
        } else if (id == R.id.btn_copy_byte) {
            copyToClipboard("Byte", inputByte.getText().toString());
        } else if (id == R.id.btn_copy_kb) {
            copyToClipboard("KB", inputKB.getText().toString());
        } else if (id == R.id.btn_copy_mb) {
            copyToClipboard("MB", inputMB.getText().toString());
        } else if (id == R.id.btn_copy_gb) {
            copyToClipboard("GB", inputGB.getText().toString());
        } else if (id == R.id.btn_copy_tb) {
            copyToClipboard("TB", inputTB.getText().toString());
        } else if (id == R.id.btn_copy_pb) {
            copyToClipboard("PB", inputPB.getText().toString());
        } else if (id == R.id.btn_copy_eb) {
            copyToClipboard("EB", inputEB.getText().toString());
        } else if (id == R.id.btn_clear_all) {
            clearAll();
        } else if (id == R.id.btn_send) {
            sendData();
        }
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();
        ((MainActivity) requireActivity()).resetToDefaultTheme();
        // Logs a screen view for this fragment each time it resumes.
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_DataStorageFragment", "CALC_DataStorageFragment");
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_27));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_27);
        // The banner may not exist yet if the posted setup in setupAdMob has not run.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // The banner is paused before super.onPause.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The banner is released only when the fragment itself is destroyed, not when its view is.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }
}
