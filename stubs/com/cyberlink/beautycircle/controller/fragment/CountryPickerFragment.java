// Stand-in for the community module's country picker: a list of countries; a tap activates one and is passed on.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.model.CountryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPickerFragment extends Fragment {
    public static final String ARG_PRE_ACTIVATED_COUNTRY_CODE = "BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE";

    protected CountryAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private int initialActivated = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initAdapter();
        if (adapter == null) {
            adapter = new CountryAdapter(inflater.getContext(), allCountries(),
                    getArguments() != null ? getArguments().getString(ARG_PRE_ACTIVATED_COUNTRY_CODE) : null);
        }
        initialActivated = adapter.getActivated();
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setActivated(position);
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(parent, view, position, id);
            }
        });
        return list;
    }

    /** Creates {@link #adapter}; the default leaves it to the list of all countries. */
    protected void initAdapter() {
    }

    private static List<CountryItem> allCountries() {
        List<CountryItem> items = new ArrayList<>();
        Locale display = Locale.getDefault();
        for (String country : Locale.getISOCountries()) {
            items.add(new CountryItem(new Locale(display.getLanguage(), country), display));
        }
        Collections.sort(items, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return items;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** The country the user tapped last, or the one activated at the start. */
    public CountryItem getActivatedCountry() {
        return adapter != null ? adapter.getActivatedItem() : null;
    }

    /** Goes back to the country activated at the start. */
    public void resetActivatedCountry() {
        if (adapter != null) {
            adapter.setActivated(initialActivated);
        }
    }
}
