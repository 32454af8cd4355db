/*
 * Backs a Spinner of categories with ArrayAdapter rows from the shared spinner_item layout. Each
 * row's text becomes the category's name, and the drop-down reuses the same row, so the open and
 * closed Spinner look alike.
 */
package com.zalsadex.paywastnews.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.domain.Category;

import java.util.List;

/**
 * Spinner rows showing each category's name; getItem gives back the Category.
 */
public class CategoriesSpinnerAdapter extends ArrayAdapter<Category> {

    public CategoriesSpinnerAdapter(Context context, List<Category> categories) {
        super(context, R.layout.spinner_item, R.id.spinner_item_text, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Set after the superclass call, because ArrayAdapter has just filled the TextView with
        // the Category's toString.
        view.setText(getItem(position).name);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
