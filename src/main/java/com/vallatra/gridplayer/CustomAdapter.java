/*
 * Binds the static video list to R.layout.row: the superclass inflates or reuses each row as a
 * TextView, and getView then swaps its text for the item's file name.
 */
package com.vallatra.gridplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The list screen's adapter: one row per video, showing its file name.
 */
public class CustomAdapter extends ArrayAdapter<Model> {

    public CustomAdapter(Context context, ArrayList<Model> songs) {
        super(context, R.layout.row, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Shows only the last path segment; the full path stays in Model.getName.
        row.setText(getItem(position).getFile().getName());
        return row;
    }
}
