// Stand-in for the community module's country list adapter: one row a country, with one activated country.
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.CountryItem;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {
    private final Context context;
    private final List<CountryItem> items;
    private int activated = -1;

    public CountryAdapter(Context context, List<CountryItem> items, String activatedCode) {
        this.context = context;
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
        setActivatedCode(activatedCode);
    }

    public void setActivatedCode(String code) {
        activated = -1;
        if (code != null) {
            for (int i = 0; i < items.size(); i++) {
                if (code.equalsIgnoreCase(items.get(i).getCode()) || code.equalsIgnoreCase(items.get(i).getCountryCode())) {
                    activated = i;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setActivated(int position) {
        activated = position;
        notifyDataSetChanged();
    }

    public int getActivated() {
        return activated;
    }

    public CountryItem getActivatedItem() {
        return activated >= 0 && activated < items.size() ? items.get(activated) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CountryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setText(items.get(position).getName());
        row.setTextColor(position == activated ? Color.BLACK : Color.DKGRAY);
        row.setBackgroundColor(position == activated ? 0xFFE0E0E0 : Color.TRANSPARENT);
        return row;
    }
}
