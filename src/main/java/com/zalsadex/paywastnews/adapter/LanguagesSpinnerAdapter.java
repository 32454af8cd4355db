/*
 * Backs a Spinner of languages the same way: ArrayAdapter rows from the shared spinner_item
 * layout, text replaced by the language's name, and the same row used in the drop-down list.
 */
package com.zalsadex.paywastnews.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.domain.Language;

import java.util.List;

/**
 * Spinner rows showing each language's name; getItem gives back the Language.
 */
public class LanguagesSpinnerAdapter extends ArrayAdapter<Language> {

    public LanguagesSpinnerAdapter(Context context, List<Language> languages) {
        super(context, R.layout.spinner_item, R.id.spinner_item_text, languages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Overrides the text ArrayAdapter wrote from the Language's toString, so the name is what
        // shows.
        view.setText(getItem(position).name);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
