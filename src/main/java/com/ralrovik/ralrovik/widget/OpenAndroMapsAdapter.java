/*
 * Supplies list rows for OpenAndroMapsEntry items. For each position, getView inflates a new
 * open_andro_maps_list_entry row and puts the name of the entry at that index, read from the list
 * given to the constructor, into the row's name view.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrovik.ralrovik.data.OpenAndroMapsEntry;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

import java.util.List;

public class OpenAndroMapsAdapter extends ArrayAdapter<OpenAndroMapsEntry> {
    private static final String CLASS_NAME = OpenAndroMapsAdapter.class.getName();

    private final Context context;
    /**
     * The list given to the constructor; getView reads it by row position.
     */
    private final List<OpenAndroMapsEntry> values;

    public OpenAndroMapsAdapter(final Context context, final List<OpenAndroMapsEntry> values) {
        super(context, R.layout.poi_list_entry, values);
        this.context = context;
        // A null list fails here with a NullPointerException.
        Logger.debug(CLASS_NAME, "PoiArrayAdapter", "objects: " + values.size());
        this.values = values;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Logger.debug(CLASS_NAME, "getView", "pos: " + position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row. Passing false leaves attaching
        // the row to the list.
        View rowView = inflater.inflate(R.layout.open_andro_maps_list_entry, parent, false);

        // position must be a valid index into values, or get throws IndexOutOfBoundsException.
        OpenAndroMapsEntry entry = values.get(position);
        Logger.debug(CLASS_NAME, "getView", "name: " + entry.getName());

        TextView textView = (TextView) rowView.findViewById(R.id.open_andro_maps_list_entry_name);
        textView.setText(entry.getName());

        textView = (TextView) rowView.findViewById(R.id.open_andro_maps_list_entry_details);
        textView.setText("TODO");

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        // the inherited ids are row positions
        return false;
    }
}
