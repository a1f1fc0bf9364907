/*
 * Supplies list rows for PoiDownloadEntry items. For each position, getView inflates a new
 * poi_download_list_entry row and shows the entry's name and its info text, taken from the list
 * given to the constructor at that index.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrovik.ralrovik.data.PoiDownloadEntry;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

import java.util.List;

public class PoiDownloadAdapter extends ArrayAdapter<PoiDownloadEntry> {
    private static final String CLASS_NAME = PoiDownloadAdapter.class.getName();

    private final Context context;
    /**
     * The list given to the constructor; getView reads it by row position.
     */
    private final List<PoiDownloadEntry> values;

    public PoiDownloadAdapter(final Context context, final List<PoiDownloadEntry> values) {
        super(context, R.layout.poi_list_entry, values);
        this.context = context;
        // A null list fails here with a NullPointerException.
        Logger.debug(CLASS_NAME, "PoiDownloadAdapter", "objects: " + values.size());
        this.values = values;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Logger.debug(CLASS_NAME, "getView", "pos: " + position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row; false leaves attaching the row
        // to the list.
        View rowView = inflater.inflate(R.layout.poi_download_list_entry, parent, false);

        PoiDownloadEntry entry = values.get(position);
        Logger.debug(CLASS_NAME, "getView", "name: " + entry.getName());

        TextView textView = (TextView) rowView.findViewById(R.id.poi_download_list_entry_name);
        textView.setText(entry.getName());

        textView = (TextView) rowView.findViewById(R.id.poi_download_list_entry_details);
        textView.setText(entry.getInfo());

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
