/*
 * Converts a typed number between two units of one measurement category and lists that number in
 * every unit of the category. Two spinners pick unit A and unit B. EditTextA is the input and
 * EditTextB shows the result. Key, editor, focus, spinner and list listeners all lead to
 * updateDisplay, which recomputes one field from the other, saves both unit codes for the category
 * in default preferences and calls refreshList to rebuild the rows. A toolbar spinner switches
 * category through refreshScreen, which rebinds both unit spinners and restores their stored
 * units. Lifecycle callbacks run in a set order: onViewCreated builds context, preferences,
 * UnitClass, menu, sound and banner; onStart binds views, registers the shake sensor and loads the
 * favorite category; onStop and onPause undo the sensor and sound-watcher registrations.
 */
package com.evlavan.SmartCalculator.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.adapter.SpinnerListAdapter;
import com.evlavan.SmartCalculator.classes.UnitClass;
import com.evlavan.SmartCalculator.classes.Units.UnitsFueleconomy;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.Common;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.ConverterUtils;
import com.evlavan.SmartCalculator.util.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The fragment is itself the click listener for its buttons, the accelerometer listener and a
 * touch listener, so those callbacks appear below as plain methods.
 */
public class UnitConverterFragment extends ListFragment implements
        OnClickListener, SensorEventListener, OnTouchListener {
    private static final String LOG_TAG1 = "UnitConverterFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Indices into the paired arrays mSpinner, mText and SelectedCode, where 0 is side A and 1 is
     * side B. updateDisplay also takes one of them to name the field it writes.
     */
    private static final char SPINNER_0 = 0;
    private static final char SPINNER_1 = 1;

    /**
     * Application context assigned in onViewCreated; it stays null until then, so anything that
     * uses it must run after that callback.
     */
    Context mContext = null;
    /**
     * Number of categories in UnitClass.UNIT_CATEGORY, set on each refreshScreen call and used as
     * that method's loop bound.
     */
    int categoryCount;
    SharedPreferences prefsDefault;
    /**
     * Index of UnitKind within UNIT_CATEGORY, or 0 when there is no match; it selects the
     * per-category preference keys that store the A and B unit codes.
     */
    private int UnitCode;
    private String UnitKind;

    private UnitClass mUnitClass;

    /**
     * Parallel arrays loaded from UnitClass for the current category, one entry per unit, and
     * reloaded on every refreshList call. values gives a row's shown number when the input is zero
     * and its conversion factor otherwise.
     */
    String[] codes = null;
    String[] names = null;
    String[] marks = null;
    double[] values = null;

    /**
     * Row data for the list, indexed like codes: icon, unit code, name, mark and formatted value.
     * List clicks map a row position back to a unit code through arrayJData01.
     */
    Drawable[] arrayJData00;
    String[] arrayJData01;
    String[] arrayJData02;
    String[] arrayJData03;
    String[] arrayJData04;

    /**
     * Category spinner inside the toolbar menu; it stays null until onCreateMenu finds it, which
     * is why refreshScreen wraps its use in a try.
     */
    Spinner spinner = null;
    /**
     * The last position reported by the category spinner, together with a flag that makes its
     * first callback after setup do nothing, so the category is not reloaded when it was not
     * changed.
     */
    int spinSelectedValue = -1;
    boolean isFirstRun = true;
    String[] spinnerMenuKind;
    String[] spinnerMenuTitle;

    /**
     * Side A and side B widgets, filled in onStart; every listener and updateDisplay assume they
     * are already bound.
     */
    private final Spinner[] mSpinner = { null, null };
    private final EditText[] mText = { null, null };
    /**
     * Unit codes currently chosen for A and B. The " " values are only placeholders until
     * refreshScreen reads the stored codes from preferences.
     */
    private final String[] SelectedCode = { " ", " " };
    /**
     * Side whose field last gained focus. selectedListener recomputes the opposite side, so a unit
     * change never overwrites the field being edited.
     */
    private int mActiveSpinner = 0;
    SpinnerListAdapter adapter_list;

    ImageButton buttonChange;
    ImageButton buttonCopy;
    ImageButton buttonFavorite;
    ImageButton buttonClear;
    ImageButton buttonInput;
    ListView listView;

    private LocaleNumberFormatter mFormatter;
    private FrameLayout adContainerView;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private AdmobBannerManager bannerAdManager;

    // In-App
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_RECOMMEND = 10008;

    /**
     * Compared with a field's text when it gains focus. Within this class it is only ever assigned
     * the empty string.
     */
    private String mSavedInstanceText = "";

    // Sound
    SoundPool mSoundPool;
    /**
     * Sample id returned by SoundPool.load in onViewCreated; the sound watcher plays it.
     */
    int mSoundId;
    private TextWatcher mSoundWatcher;

    String preferenceUnitFavorite;

    // Shake to Clear
    boolean preferenceShake;
    boolean preferenceSound;
    /**
     * Shake threshold read from preferences in onResume (default 1500) and compared with the speed
     * value computed in onSensorChanged.
     */
    int preferenceShakeClearValue;
    private SensorManager sensorManager;
    private static final int DATA_X = SensorManager.DATA_X;
    private static final int DATA_Y = SensorManager.DATA_Y;
    private static final int DATA_Z = SensorManager.DATA_Z;
    /**
     * Previous accelerometer reading and its time. They are kept between events so each accepted
     * sample can be compared with the one before it.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastTime;

    /**
     * Empties both fields. The shake handler calls it; the clear button does the same inline.
     */
    private void clearEditText() {
        Logger.d(LOG_TAG1, LOG_TAG2, "inputOperatorClear()");
        mText[0].setText("");
        mText[1].setText("");
    }

    /**
     * Handles any editor action from either field, including the Done action set in refreshScreen,
     * by recomputing the opposite field. Returning false leaves the event to the default handling.
     */
    private final OnEditorActionListener editorActionListener = new OnEditorActionListener() {
        int nSelected = 0;

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any view other than EditTextA is treated as side B; the same id test appears in each
            // listener below.
            if (v.getId() == R.id.EditTextA)
                nSelected = 0;
            else
                nSelected = 1;
            Logger.d(LOG_TAG1, LOG_TAG2, "OnEditorActionListener [" + nSelected + "] EditorAction receives: "
                    + actionId + ".");

            if (nSelected == SPINNER_0)
                UnitConverterFragment.this.updateDisplay(SPINNER_1);
            else
                UnitConverterFragment.this.updateDisplay(SPINNER_0);
            return false;
        }
    };
    /**
     * Both fields share this focus listener. It prepares a field for new input when focused and
     * fills in zero when the field is left empty.
     */
    private final OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        int nSelected = 0;
        String m_current_input_value = "";
        int len;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.EditTextA)
                nSelected = 0;
            else
                nSelected = 1;
            m_current_input_value = mText[nSelected].getText().toString();
            if (hasFocus) {
                Logger.d(LOG_TAG1, LOG_TAG2, "OnFocusChangeListener [" + nSelected + "] EditText on focus. text=" + m_current_input_value);
                // A non-empty field that gains focus is cleared so the user types a fresh number.
                // Only when the text equals mSavedInstanceText is it kept, with the cursor moved
                // to the end and the saved text reset.
                if (m_current_input_value.length() > 0) {
                    if (m_current_input_value.compareTo(mSavedInstanceText) == 0) {
                        mSavedInstanceText = "";
                        len = m_current_input_value.length();
                        mText[nSelected].setSelection(len);
                    } else {
                        m_current_input_value = "";
                        mText[nSelected].setText(m_current_input_value);
                    }
                }
                // Records the focused side so a later unit change recomputes the other one.
                mActiveSpinner = nSelected;
            } else {
                Logger.d(LOG_TAG1, LOG_TAG2, "OnFocusChangeListener [" + nSelected + "] EditText loss focus. text=" + m_current_input_value);
                // A field left empty on blur gets a locale-formatted "0". Later parsing then
                // yields 0 rather than failing on an empty string.
                if (m_current_input_value.length() <= 0) {
                    m_current_input_value = mFormatter.toLocale("0");
                    mText[nSelected].setText(m_current_input_value);
                }
            }
            return;
        }
    };
    /**
     * Only an Enter key-down is acted on: it recomputes the opposite field and returns true to
     * consume the key. All other keys return false so typing reaches the field.
     */
    private final OnKeyListener keyinputListener = new OnKeyListener() {
        int nSelected = 0;

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (v.getId() == R.id.EditTextA)
                nSelected = 0;
            else
                nSelected = 1;

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Logger.d(LOG_TAG1, LOG_TAG2, "OnKeyListener [" + nSelected + "] EditText receives key: " + keyCode
                        + ".");

                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        if (nSelected == SPINNER_0)
                            UnitConverterFragment.this.updateDisplay(SPINNER_1);
                        else
                            UnitConverterFragment.this.updateDisplay(SPINNER_0);
                        return true;
                }
            }
            return false;
        }
    };
    /**
     * Both unit spinners share this listener. It stores the chosen unit code for the spinner's
     * side, then recomputes the field opposite the last focused one, which in turn saves the codes
     * and rebuilds the list.
     */
    private final OnItemSelectedListener selectedListener = new OnItemSelectedListener() {
        int nSelected = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            Logger.d(LOG_TAG1, LOG_TAG2, "selectedListener");
            if (parent.getId() == R.id.SpinnerA)
                nSelected = 0;
            else
                nSelected = 1;

            Logger.d(LOG_TAG1, LOG_TAG2, "mUnitClass.getCodeFromPosition(UnitKind, position) : " + mUnitClass.getCodeFromPosition(UnitKind, pos));
            // Positions in the spinner and codes in UnitClass are converted by UnitClass; the
            // stored code, not the position, is what updateDisplay and preferences use.
            SelectedCode[nSelected] = mUnitClass.getCodeFromPosition(UnitKind, pos);

            // Example: while A was focused, picking a new unit for B keeps A's number and
            // recomputes B in the new unit.
            if (mActiveSpinner == 0)
                UnitConverterFragment.this.updateDisplay(SPINNER_1);
            else
                UnitConverterFragment.this.updateDisplay(SPINNER_0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Long-pressing a row makes that row's unit the new unit A and recomputes B. The true returned
     * by onListItemLongClick consumes the long press, so no ordinary row click follows.
     */
    private final OnItemLongClickListener mOnLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int
                position, long id) {
            boolean result = onListItemLongClick((ListView) parent, v, position, id);
            Logger.d(LOG_TAG1, LOG_TAG2, "position:" + position + "," + "id:" + id);
            try {
                Logger.d(LOG_TAG1, LOG_TAG2, "position:" + position + "," + "appPosition:" + position);
                // The row position indexes arrayJData01 for the unit code. An out-of-range
                // position, such as on the single placeholder row, is caught and only logged.
                String text = arrayJData01[position];
                mSpinner[SPINNER_0].setSelection(mUnitClass.getPositionFromCode(UnitKind, text));
                updateDisplay(SPINNER_1);

            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
            return result;
        }
    };

    private LayoutInflater mInflater;

    /**
     * Linear search of spinnerMenuKind for the category string, returning its index. An unknown
     * category falls back to 0, the first entry.
     */
    private int getCodeFromArray(String input) {
        Logger.d(LOG_TAG1, LOG_TAG2, "getCodeFromArray() mKind : " + input);
        for (int i = 0; i < spinnerMenuKind.length; i++) {
            Logger.d(LOG_TAG1, LOG_TAG2, "getCodeFromArray() mKind " + i + " - " + "spinnerMenuKind : " + spinnerMenuKind[i]);
            if (spinnerMenuKind[i].equals(input)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads field A and converts the locale-formatted text to the internal form that
     * Double.parseDouble accepts; getPromptTextB does the same for field B.
     */
    private String getPromptTextA() {
        Editable text = mText[SPINNER_0].getText();
        return mFormatter.toInternal(text.toString());
    }

    private String getPromptTextB() {
        Editable text = mText[SPINNER_1].getText();
        return mFormatter.toInternal(text.toString());
    }

    /**
     * Hook for row long presses; always returning true marks every long press as handled.
     */
    public boolean onListItemLongClick(ListView parent, View v, int position, long id) {
        return true;
    }

    /**
     * The banner manager is created once and reused, so later calls only ask it to show the banner
     * again.
     */
    private void loadAdMobBanner() {
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * Rebuilds every row of the list from the current category and field A's number, then installs
     * a new adapter. The first loop computes the texts and the second chooses icons and builds
     * Package rows.
     */
    private void refreshList() {

        ArrayList<Package> mList = null;
        mList = new ArrayList<>();
        codes = mUnitClass.GetCodes(UnitKind);
        names = mUnitClass.GetNames(UnitKind);
        marks = mUnitClass.GetMarks(UnitKind);
        values = mUnitClass.GetValues(UnitKind);

        if (codes != null) {
            arrayJData00 = new Drawable[codes.length];
            arrayJData01 = new String[codes.length];
            arrayJData02 = new String[codes.length];
            arrayJData03 = new String[codes.length];
            arrayJData04 = new String[codes.length];
            for (int i = 0; i < codes.length; i++) {
                arrayJData00[i] = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_box_24px, null);
                arrayJData01[i] = codes[i];
                arrayJData02[i] = names[i];
                arrayJData03[i] = marks[i];

                // The rate of unit A is the same for every row; each row's value is divided by it
                // to express field A's number in that row's unit.
                double rate = mUnitClass.GetRates(UnitKind, SelectedCode[SPINNER_0]);
                double value = 0;
                double tempValue = 0;

                // An empty or unparseable field A leaves value at 0, which selects the branch that
                // shows each unit's table value instead of a conversion.
                String nsStrValue = getPromptTextA();
                try {
                    value = Double.parseDouble(nsStrValue);
                } catch (Exception e) {
                }
                if (value == 0) {
                    nsStrValue = ConverterUtils.setNumberDigits(values[i]);
                    nsStrValue = mFormatter.toLocale(nsStrValue);
                } else {
                    // Temperature rows convert from unit A to the row's code with
                    // getTempConvertDate, and fuel-economy rows with UnitsFueleconomy.convert,
                    // rather than by ratio.
                    if (UnitKind.equals("TEMPERATURE")) {
                        tempValue = ConverterUtils.getTempConvertDate(SelectedCode[SPINNER_0], arrayJData01[i], value, 0);
                    } else if (UnitKind.equals("FUELECONOMY")) {
                        tempValue = UnitsFueleconomy.convert(SelectedCode[SPINNER_0], arrayJData01[i], value);
                    } else {
                        // Ratio conversion, for example: with values[i] = 1000, rate = 1 and field
                        // A = 2.5, the row shows 1000 / 1 * 2.5 = 2500.
                        tempValue = values[i] / rate * value;
                    }
                    nsStrValue = ConverterUtils.setNumberDigits(tempValue);
                    nsStrValue = mFormatter.toLocale(nsStrValue);
                }
                arrayJData04[i] = nsStrValue;

            }

            // Only the rows matching unit A or unit B get a number icon, tinted black; every other
            // row ends up with a null icon. If A and B are the same code, only the A icon appears.
            for (int i = 0; i < codes.length; i++) {
                // only the two selected units get an icon
                Drawable iconImage = null;
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_box_24px, null);

                if (arrayJData01[i].equals(SelectedCode[SPINNER_0])) {
                    iconImage = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_looks_one_24px, null);
                } else if (arrayJData01[i].equals(SelectedCode[SPINNER_1])) {
                    iconImage = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_looks_two_24px, null);
                }
                if (iconImage != null) {
                    iconImage = DrawableCompat.wrap(iconImage);
                    DrawableCompat.setTint(iconImage, Color.BLACK);
                }
                arrayJData00[i] = iconImage;

                final Package sd = new Package(iconImage, arrayJData01[i],
                        arrayJData02[i],
                        arrayJData03[i], arrayJData04[i]);

                mList.add(sd);
            }
            Logger.d(LOG_TAG1, LOG_TAG2, "getTempConvertDate() : " + "*************************"
                    + " list ");
        }
        // With no codes for the category, a single placeholder row named "NULL" is shown, so the
        // list always gets an adapter.
        if (!mList.isEmpty()) {
            CustomAdapter customAdapter = new CustomAdapter(mContext, R.layout.fragment_unit_converter_item, mList);
            setListAdapter(customAdapter);
        } else {
            mList.add(new Package(null, "", "NULL", "", ""));
            CustomAdapter customAdapter = new CustomAdapter(mContext, R.layout.fragment_unit_converter_item, mList);
            setListAdapter(customAdapter);
        }
    }

    /**
     * Needs the fragment's view, so it runs from onViewCreated. Loading is queued on the container
     * with post, so it runs after the work already queued on the UI thread.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        adContainerView.post(this::loadAdMobBanner);
    }

    /**
     * Applies EditTextLocaleHelper's amount format to the field so typed numbers follow the
     * current locale; refreshScreen calls it for both fields.
     */
    private void setupLocaleAwareInputFilter(@NonNull EditText editText) {
        EditTextLocaleHelper.applyAmountFormat(editText, 6);
    }

    /**
     * Registers a menu provider tied to the view's lifecycle. Its items are present only while the
     * fragment is at least RESUMED, and it is removed when the view is destroyed.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                try {
                    // The remove-ads item is hidden only when the stored purchase state is exactly
                    // "0"; any other value, including the "NULL" default, shows it. The recommend
                    // item is always added.
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                    // Takes the category spinner from an item that already exists in the menu,
                    // fills it with category titles and selects the current category before
                    // attaching its listener.
                    final MenuItem spinnerMenuItem = menu.findItem(R.id.menu_spinner1);
                    spinnerMenuItem.setVisible(true);
                    View view = spinnerMenuItem.getActionView();
                    if (view instanceof Spinner) {
                        spinner = (Spinner) view;
                        spinnerMenuKind = mUnitClass.UNIT_CATEGORY;
                        spinnerMenuTitle = getResources().getStringArray(R.array.unit_category_name);
                        final ArrayAdapter<String> adapter_menu = new ArrayAdapter<>(requireActivity(), R.layout.top_spinner_item, android.R.id.text1, spinnerMenuTitle);
                        spinner.setAdapter(adapter_menu);
                        Logger.d(LOG_TAG1, LOG_TAG2, "onItemSelected()  UnitKind : " + UnitKind);
                        spinner.setSelection(getCodeFromArray(UnitKind));
                        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int arg2, long arg3) {
                                Logger.d(LOG_TAG1, LOG_TAG2, "onItemSelected() arg2, arg3 : " + arg2 + "," + arg3);
                                // Skips the first callback, caused by setting up the adapter and
                                // selection, and any repeat of the same position. Only a real
                                // change of category calls refreshScreen.
                                if (UnitConverterFragment.this.isFirstRun || (spinSelectedValue == arg2)) {
                                } else {
                                    refreshScreen(spinnerMenuKind[arg2]);
                                    Logger.d(LOG_TAG1, LOG_TAG2, "onItemSelected() here1 spinnerMenuKind[arg2] : " + spinnerMenuKind[arg2]);
                                }
                                spinSelectedValue = arg2;
                                UnitConverterFragment.this.isFirstRun = false;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                                Logger.d(LOG_TAG1, LOG_TAG2, "onNothingSelected()");
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Remove-ads opens the purchase activity and recommend opens app sharing; any
                // other item returns false so other handlers may take it.
                switch (menuItem.getItemId()) {
                    case MENU_REMOVE_ADS: {
                        Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    case MENU_RECOMMEND: {
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                    }
                }
                return false;
            }

        };

        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Recomputes one field from the other and then saves the unit codes and rebuilds the list.
     * which = SPINNER_0 writes A from B, and anything else writes B from A. Temperature and fuel
     * economy use their own converters with both unit codes; other categories scale by the ratio
     * of the two unit rates.
     */
    private void updateDisplay(char which) {
        double rate_CA, rate_CB;
        double value_CA, value_CB;
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay() :" + which);

        rate_CA = mUnitClass.GetRates(UnitKind, SelectedCode[0]);
        rate_CB = mUnitClass.GetRates(UnitKind, SelectedCode[1]);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay UnitKind:" + UnitKind);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay SelectedCode[SPINNER_0]:" + SelectedCode[0]);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay SelectedCode[SPINNER_1]:" + SelectedCode[1]);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay rate_CA:" + rate_CA);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay rate_CB:" + rate_CB);

        String str_CA, str_CB;
        str_CA = getPromptTextA();
        str_CB = getPromptTextB();
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay str_CA:" + str_CA);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay str_CB:" + str_CB);
        value_CA = 0;
        value_CB = 0;
        // Unparseable or empty text leaves the value at 0, so a conversion of nothing shows a
        // formatted zero instead of failing.
        try {
            value_CA = Double.parseDouble(str_CA);
        } catch (Exception e) {
        }

        try {
            value_CB = Double.parseDouble(str_CB);
        } catch (Exception e) {
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay CA: in = " + value_CA + " rate = " + rate_CA);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay CB: in = " + value_CB + " rate = " + rate_CB);

        String nsStrValue;
        // A rate of 0 for the source unit skips the calculation, which avoids division by zero;
        // fuel economy instead skips a zero input value. In both cases the written result is 0.
        if (which == SPINNER_0) {
            Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay if() 1");
            double a = 0;

            if (UnitKind.equals("TEMPERATURE")) {
                if (rate_CB != 0)
                    a = ConverterUtils.getTempConvertDate(SelectedCode[1], SelectedCode[0], value_CB, 0);
            } else if (UnitKind.equals("FUELECONOMY")) {
                if (value_CB != 0) a = UnitsFueleconomy.convert(SelectedCode[1], SelectedCode[0], value_CB);
            } else if (rate_CB != 0)
                a = rate_CA / rate_CB * value_CB;
            nsStrValue = ConverterUtils.setNumberDigits(a);
            mText[SPINNER_0].setText(mFormatter.toLocale(nsStrValue));

        } else {
            Logger.d(LOG_TAG1, LOG_TAG2, "updateDisplay if() 2");
            double value = 0.0;
            // Temperature goes through ConverterUtils.getTempConvertDate, and fuel economy through
            // UnitsFueleconomy.convert, with both codes instead of the rate ratio.
            if (UnitKind.equals("TEMPERATURE")) {
                if (rate_CA != 0) {
                    value = ConverterUtils.getTempConvertDate(SelectedCode[0], SelectedCode[1], value_CA, 0);
                    Logger.d(LOG_TAG1, LOG_TAG2, "getTempConvertDate() : " + "*************************"
                            + " prompt ");
                }
            } else if (UnitKind.equals("FUELECONOMY")) {
                if (value_CA != 0) value = UnitsFueleconomy.convert(SelectedCode[0], SelectedCode[1], value_CA);
            } else {
                // Example: rate_CA = 1000, rate_CB = 1 and A = 3000 gives B = 1 / 1000 * 3000 = 3.
                if (rate_CA != 0) value = rate_CB / rate_CA * value_CA;
            }

            nsStrValue = ConverterUtils.setNumberDigits(value);
            mText[SPINNER_1].setText(mFormatter.toLocale(nsStrValue));
        }

        // Font size shrinks with the length of the unformatted result. For example, 12 characters
        // fall in the "> 10" band and get size 15, 9 characters get 17, and 8 or fewer get 20.
        if (!nsStrValue.isEmpty()) {
            int size = nsStrValue.length();

            if (size > 35) {
                mText[which].setTextSize(7);
            } else if (size > 30) {
                mText[which].setTextSize(8);
            } else if (size > 25) {
                mText[which].setTextSize(9);
            } else if (size > 20) {
                mText[which].setTextSize(11);
            } else if (size > 15) {
                mText[which].setTextSize(13);
            } else if (size > 10) {
                mText[which].setTextSize(15);
            } else if (size > 8) {
                mText[which].setTextSize(17);
            } else {
                mText[which].setTextSize(20);
            }
        }

        // Both codes are saved under keys for this category's index, so each category reopens with
        // the units chosen last.
        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.putString(Common.PREFERENCE_UNIT_SPINNER_A[UnitCode], SelectedCode[0]);
        editor.putString(Common.PREFERENCE_UNIT_SPINNER_B[UnitCode], SelectedCode[1]);
        editor.apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "SharedPreferences  SelectedCode[SPINNER_0] : " + SelectedCode[0]);
        Logger.d(LOG_TAG1, LOG_TAG2, "SharedPreferences  SelectedCode[SPINNER_1] : " + SelectedCode[1]);
        // The list is rebuilt last so its values and A/B icons match the freshly written fields
        // and codes.
        refreshList();
    }

    // OnClickListener
    @Override
    public void onClick(View view) {
        // The swap button copies B's text into A, exchanges the two spinner selections by looking
        // up each side's position from the other side's code, and then asks updateDisplay to
        // recompute B.
        if (view.getId() == R.id.buttonChange) {
            mText[0].setText(mText[1].getText().toString());
            mSpinner[SPINNER_0].setSelection(mUnitClass.getPositionFromCode(UnitKind, SelectedCode[SPINNER_1]));
            mSpinner[SPINNER_1].setSelection(mUnitClass.getPositionFromCode(UnitKind, SelectedCode[SPINNER_0]));
            updateDisplay(SPINNER_1);
        }

        // copyText
        else if (view.getId() == R.id.buttonCopy) {
            // Copies a line of the form "A markA = B markB" to the clipboard. For example, with 1
            // in A as km and 1000 in B as m, the clip reads "1 km = 1000 m". Failures are logged
            // and show no toast.
            try {
                String copyText = String.valueOf(mText[SPINNER_0].getText());
                copyText = copyText + " " + mUnitClass.getMarkFromPosition(UnitKind, mUnitClass.getPositionFromCode
                        (UnitKind, SelectedCode[SPINNER_0]));
                String tmp;
                tmp = String.valueOf(mText[SPINNER_1].getText());
                copyText = copyText + " = " + tmp + " " + mUnitClass.getMarkFromPosition(UnitKind, mUnitClass
                        .getPositionFromCode(UnitKind, SelectedCode[SPINNER_1]));
                ClipboardManager clipboard;
                clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text label", copyText);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, getString(R.string.text_copy_complete), Toast.LENGTH_LONG)
                        .show();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        }

        // favorite
        else if (view.getId() == R.id.buttonFavorite) {
            // Stores the current category as the favorite; onStart opens that category the next
            // time the fragment starts.
            SharedPreferences.Editor edit = prefsDefault.edit();
            edit.putString("PREFERENCE_UNIT_FAVORITE", UnitKind);
            edit.apply();
            Toast.makeText(mContext, getString(R.string.text_copy_favorite), Toast.LENGTH_LONG)
                    .show();
        }

        // clear
        else if (view.getId() == R.id.buttonClear) {
            // Both fields are left empty; the focus listener later fills in "0" when a field loses
            // focus while empty.
            mText[SPINNER_0].setText("");
            mText[SPINNER_1].setText("");
            Toast.makeText(mContext, (CharSequence) "Cleared!", Toast.LENGTH_LONG)
                    .show();
        }

        // buttonInput
        else if (view.getId() == R.id.buttonInput) {
            // Focuses field A and asks the input method manager to show the soft keyboard for it.
            mText[0].setKeyListener(mText[0].getKeyListener());
            mText[0].requestFocus();
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mText[0], InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sets up the ad consent manager, logs its state, and takes the shared number formatter that
     * every field read and write depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());

        mFormatter = LocaleNumberFormatter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        return inflater.inflate(R.layout.fragment_unit_converter, container, false);
    }

    /**
     * Releases the sound pool and the banner. The field is nulled so a later release attempt is
     * skipped.
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");

        if (mSoundPool != null) {
            try {
                mSoundPool.release();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
            mSoundPool = null;
        }

        if (bannerAdManager != null) {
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

    // ListFragment
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        try {
            Logger.d(LOG_TAG1, LOG_TAG2, "position:" + position + "," + "appPosition:" + position);
            String text = arrayJData01[position];
            mSpinner[SPINNER_1].setSelection(mUnitClass.getPositionFromCode(UnitKind, text));
            updateDisplay(SPINNER_1);
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Pauses the banner and removes the sound watcher. onResume adds a new watcher each time, so
     * without this removal repeated resumes would stack watchers and play the sound several times.
     */
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }

        if (mSoundWatcher != null) {
            mText[0].removeTextChangedListener(mSoundWatcher);
        }

        super.onPause();
    }

    /**
     * Reloads the sound and shake preferences on each resume, so changes made in settings take
     * effect when the user comes back.
     */
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();  // Always call the superclass method first

        // reset to the default theme
        ((MainActivity) requireActivity()).resetToDefaultTheme();

        FirebaseAnalyticsManager analyticsManager = FirebaseAnalyticsManager.getInstance(requireContext());
        analyticsManager.logScreenView("CALC_UnitConverterFragment", "CALC_UnitConverterFragment");

        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_03));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_03);

        // Preference
        preferenceSound = prefsDefault.getBoolean("PREFERENCE_SOUND", false);
        preferenceShake = prefsDefault.getBoolean("PREFERENCE_SHAKE", true);
        preferenceShakeClearValue = Integer.parseInt(prefsDefault.getString("PREFERENCE_SHAKECLEAR_VALUE", "1500"));

        // Text Watcher
        mSoundWatcher = new TextWatcher() {
            final float volume = 0.2f;

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (preferenceSound)
                    mSoundPool.play(mSoundId, volume, volume, 0, 0, 1.0f);
            }
        };
        mText[0].addTextChangedListener(mSoundWatcher);

        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);  // Always call the superclass method first
    }

    /**
     * Shake detection samples at most every 100 ms. The speed is the absolute change in the sum of
     * the three axes divided by the elapsed milliseconds, times 10000. For example, a change of 20
     * over 120 ms gives about 1667, which exceeds the 1500 default and clears both fields.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currentTime = System.currentTimeMillis();
            long gabOfTime = (currentTime - lastTime);
            // Events arriving within 100 ms of the last accepted one are ignored, and the stored
            // values are not updated. On the first event lastTime is 0, so the gap is huge and the
            // speed near zero.
            if (gabOfTime > 100) {
                lastTime = currentTime;

                float x = event.values[SensorManager.DATA_X];
                float y = event.values[SensorManager.DATA_Y];
                float z = event.values[SensorManager.DATA_Z];

                float speed = Math.abs(x + y + z - lastX - lastY - lastZ)
                        / gabOfTime * 10000;

                if (speed > preferenceShakeClearValue && preferenceShake) {
                    clearEditText();
                    Toast.makeText(this.mContext, "Cleared !!!", Toast.LENGTH_SHORT).show();
                }
                // The reading is stored whether or not a clear happened, so the next comparison
                // measures only the latest movement.
                lastX = event.values[DATA_X];
                lastY = event.values[DATA_Y];
                lastZ = event.values[DATA_Z];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Registers the accelerometer listener for the started period, binds the widgets and buttons,
     * and then loads the favorite category. This depends on onViewCreated having already set
     * prefsDefault, mUnitClass and sensorManager.
     */
    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // Registered while started, to match the removal in onStop.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        mSpinner[SPINNER_0] = requireView().findViewById(R.id.SpinnerA);
        mSpinner[1] = requireView().findViewById(R.id.SpinnerB);

        mText[SPINNER_0] = requireView().findViewById(R.id.EditTextA);
        mText[1] = requireView().findViewById(R.id.EditTextB);

        buttonChange = requireView().findViewById(R.id.buttonChange);
        buttonCopy = requireView().findViewById(R.id.buttonCopy);
        buttonFavorite = requireView().findViewById(R.id.buttonFavorite);
        buttonClear = requireView().findViewById(R.id.buttonClear);

        buttonInput = requireView().findViewById(R.id.buttonInput);

        buttonChange.setOnClickListener(this);
        buttonCopy.setOnClickListener(this);
        buttonFavorite.setOnClickListener(this);
        buttonClear.setOnClickListener(this);

        buttonInput.setOnClickListener(this);
        // Field B cannot take focus from touch, so the user types only in A and B only shows
        // results.
        mText[1].setFocusableInTouchMode(false);

        preferenceUnitFavorite = prefsDefault.getString("PREFERENCE_UNIT_FAVORITE", "LENGTH");

        refreshScreen(preferenceUnitFavorite);
    }

    /**
     * Switches to a category: it records the kind and its index, syncs the toolbar spinner, gives
     * both unit spinners the category's adapter and listeners, configures both fields for decimal
     * input, and restores the stored A and B codes. Selecting those units then reaches
     * selectedListener, which recomputes and rebuilds the list.
     */
    public void refreshScreen(String input) {
        categoryCount = mUnitClass.UNIT_CATEGORY.length;

        try {
            UnitKind = input;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            UnitKind = "LENGTH";
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "onStart() UnitKind : " + UnitKind);

        // The category index defaults to 0 and is replaced by the matching index. For example,
        // "LENGTH" maps to its position in UNIT_CATEGORY, and an unknown kind keeps 0.
        UnitCode = 0;

        for (int i = 0; i < categoryCount; i++) {
            try {
                if (UnitKind.equals(mUnitClass.UNIT_CATEGORY[i])) UnitCode = i;
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
                UnitKind = "LENGTH";
                UnitCode = 0;
            }
        }
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart() UnitCode : " + UnitCode);
        try {
            // The toolbar spinner may not exist yet because onStart can run before the menu is
            // created; that failure is swallowed.
            spinner.setSelection(getCodeFromArray(UnitKind));
        } catch (Exception e) {
        }

        adapter_list = mUnitClass.getSpinnerListAdapter(UnitKind);

        // Listeners and input settings are applied again to both sides on each category switch;
        // setting them replaces the previous ones.
        for (int i = 0; i < 2; i++) {
            mSpinner[i].setAdapter(adapter_list);
            mSpinner[i].setOnItemSelectedListener(selectedListener);
            mText[i].setOnKeyListener(keyinputListener);
            mText[i].setOnFocusChangeListener(focusListener);
            mText[i].setOnEditorActionListener(editorActionListener);
            mText[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mText[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // LOCALE-AWARE DECIMAL INPUT FILTER
        setupLocaleAwareInputFilter(mText[0]);
        setupLocaleAwareInputFilter(mText[1]);

        // With nothing stored for this category, A defaults to code "0" and B to code "1".
        SelectedCode[0] = prefsDefault.getString(Common.PREFERENCE_UNIT_SPINNER_A[UnitCode], "0");
        SelectedCode[1] = prefsDefault.getString(Common.PREFERENCE_UNIT_SPINNER_B[UnitCode], "1");
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() SelectedCode[SPINNER_0]:" + SelectedCode[0]);
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() SelectedCode[SPINNER_1]:" + SelectedCode[1]);
        mSpinner[SPINNER_0].setSelection(mUnitClass.getPositionFromCode(UnitKind, SelectedCode[0]));
        mSpinner[SPINNER_1].setSelection(mUnitClass.getPositionFromCode(UnitKind, SelectedCode[1]));

        // The long-press listener goes on the ListFragment's own list view; short clicks arrive
        // through onListItemClick.
        listView = requireView().findViewById(android.R.id.list);
        listView.setOnItemLongClickListener(mOnLongClickListener);
    }

    /**
     * Unregisters the accelerometer listener, matching the registration in onStart, so shakes are
     * not tracked while the fragment is stopped.
     */
    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();

        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    /**
     * A touch-down on field B swaps the two sides, like the swap button. Touch-up calls
     * performClick. Returning true consumes every touch on the view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.EditTextB) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mText[0].setText(mText[1].getText().toString());
                mSpinner[SPINNER_0].setSelection(mUnitClass.getPositionFromCode(UnitKind, SelectedCode[SPINNER_1]));
                mSpinner[SPINNER_1].setSelection(mUnitClass.getPositionFromCode(UnitKind, SelectedCode[SPINNER_0]));
                updateDisplay(SPINNER_1);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
        }
        return true;
    }

    /**
     * Builds the state the other callbacks need, in order: the application context, the default
     * preferences, UnitClass, the menu, the sensor manager, the click sound and the banner.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // The application context is stored, not the activity, and it is used for preferences,
        // system services and UnitClass.
        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUnitClass = new UnitClass(mContext);
        // SpinnerMenu
        setupMenu();

        // Sensor
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // Any earlier pool is released before a new one is built, so re-creating the view does not
        // leave an old pool holding its sounds.
        if (mSoundPool != null) mSoundPool.release();
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(10)   // Maximum number of simultaneous streams
                .build();

        // sound Id
        mSoundId = mSoundPool.load(mContext, R.raw.click, 1);

        // The ad setup comes last because it needs the inflated view's container.
        setupAdMob();
    }

    //Adaptor
    public static class ViewHolder {
        /**
         * Caches one row's child views in the row's tag, so a recycled row skips repeated
         * findViewById calls.
         */
        ImageView icon;
        LinearLayout listBackgroundColor;
        TextView name;
        TextView value;
        TextView mark;
    }

    /**
     * Holds one list row's icon, name, mark and formatted value, which CustomAdapter.getView reads
     * through the getters.
     */
    public static class Package {
        private final Drawable icon00;

        @Getter
        private final String data02;
        @Getter
        private final String data03;
        @Getter
        private final String data04;

        public Package(Drawable aData00, String aData01, String aData02,
                       String aData03, String aData04) {
            this.icon00 = aData00;
            this.data02 = aData02;
            this.data03 = aData03;
            this.data04 = aData04;
        }

        public Drawable getData00() {
            return this.icon00;
        }

    }

    /**
     * Array adapter that fills fragment_unit_converter_item rows from Package objects and
     * alternates the row background colors.
     */
    public class CustomAdapter extends ArrayAdapter<Package> {
        private final ArrayList<Package> items;

        public CustomAdapter(Context context, int textViewResourceId, @NonNull ArrayList<Package> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;

            // Stores the inflater in the fragment's field; getView inflates new rows with it.
            mInflater = LayoutInflater.from(context);
        }

        @SuppressLint("InflateParams")
        @Override
        @NonNull
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            View v = view;
            try {
                ViewHolder holder;

                // A null view means no row is available to reuse, so a new one is inflated and its
                // holder built; otherwise the holder is read back from the tag.
                if (v == null) {
                    v = mInflater.inflate(R.layout.fragment_unit_converter_item, null);

                    holder = new ViewHolder();

                    holder.icon = v.findViewById(R.id.selectIcon);
                    holder.name = v.findViewById(R.id.textName);
                    holder.value = v.findViewById(R.id.textValue);
                    holder.mark = v.findViewById(R.id.textMark);

                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }

                Package sd = items.get(position);

                holder.icon.setImageDrawable(sd.getData00());
                if (holder.name != null) holder.name.setText(sd.getData02());
                if (holder.value != null) holder.value.setText(sd.getData04());

                if (holder.mark != null) holder.mark.setText(sd.getData03());

                // The background container is looked up on every call because the holder does not
                // cache it at creation.
                holder.listBackgroundColor = v.findViewById(R.id.listBackgroundColor);
                // Odd positions get one near-opaque background and even positions another, which
                // gives the list alternating stripes.
                if (Math.floorMod(position, 2) == 1) {
                    holder.listBackgroundColor.setBackgroundColor(0xF0FFFFFF);
                } else {
                    holder.listBackgroundColor.setBackgroundColor(0xF0F5F5F5);
                }

            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
                // On any failure the row is still returned, or a blank View if none was inflated,
                // so the list never receives null.
                return v == null ? new View(parent.getContext()) : v;
            }
            return v;
        }
    }
}
