/*
 * Stand-in for com.rilixtech.widget.countrycodepicker.CountryCodePicker (CountryCodePicker by
 * rilixtech, which no registry here serves), with the members the app calls and the library's
 * behaviour as the callers use it: it shows the selected country's flag and "(IN) +91"; a tap
 * opens the list, and picking a country selects it and calls the listener.
 * setDefaultCountryUsingNameCode selects the country it names, as the callers' "Defaults to India"
 * expects. The list is a few countries, not the library's full table.
 */
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends LinearLayout {
    private static final Country[] COUNTRIES = {
            new Country("in", "91", "India"),
            new Country("ee", "372", "Estonia"),
            new Country("id", "62", "Indonesia"),
            new Country("ae", "971", "United Arab Emirates"),
            new Country("gb", "44", "United Kingdom"),
            new Country("us", "1", "United States"),
    };

    private final TextView flagView;
    private final TextView codeView;
    private Country selectedCountry;
    private OnCountryChangeListener onCountryChangeListener;

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        flagView = new TextView(context);
        codeView = new TextView(context);
        flagView.setPadding(0, 0, 8, 0);
        addView(flagView);
        addView(codeView);
        setOnClickListener(v -> showSelectionDialog());
        setSelectedCountry(COUNTRIES[0]);
    }

    private static Country byNameCode(String iso) {
        for (Country country : COUNTRIES) {
            if (country.getIso().equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    private void setSelectedCountry(Country country) {
        selectedCountry = country;
        String iso = country.getIso().toUpperCase(Locale.ROOT);
        flagView.setText(new StringBuilder().appendCodePoint(0x1F1E6 + iso.charAt(0) - 'A')
                .appendCodePoint(0x1F1E6 + iso.charAt(1) - 'A'));
        codeView.setText("(" + iso + ") +" + country.getPhoneCode());
        if (onCountryChangeListener != null) {
            onCountryChangeListener.onCountrySelected(country);
        }
    }

    private void showSelectionDialog() {
        String[] items = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            items[i] = COUNTRIES[i].getName() + " (" + COUNTRIES[i].getIso().toUpperCase(Locale.ROOT)
                    + ") +" + COUNTRIES[i].getPhoneCode();
        }
        new AlertDialog.Builder(getContext())
                .setItems(items, (dialog, which) -> setSelectedCountry(COUNTRIES[which]))
                .show();
    }

    public void setDefaultCountryUsingNameCode(String countryIso) {
        Country country = byNameCode(countryIso);
        if (country != null) {
            setSelectedCountry(country);
        }
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + selectedCountry.getPhoneCode();
    }

    public void showFlag(boolean showFlag) {
        flagView.setVisibility(showFlag ? VISIBLE : GONE);
    }

    public void setOnCountryChangeListener(OnCountryChangeListener onCountryChangeListener) {
        this.onCountryChangeListener = onCountryChangeListener;
    }
}
