/*
 * Supplies list rows for Poi items. For each position, getView inflates a new poi_list_entry row
 * and fills it from the Poi at that index: identifier as title, name, and icon. The icon is set
 * only when it is a BitmapAndroid, whose wrapped Android bitmap goes into the ImageView; any other
 * Bitmap type is logged at fatal level and the image view keeps its inflated content.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovik.ralrovik.graphics.Bitmap;
import com.ralrovik.ralrovik.graphics.BitmapAndroid;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;

import java.util.List;

public class PoiArrayAdapter extends ArrayAdapter<Poi> {
    private static final String CLASS_NAME = PoiArrayAdapter.class.getName();

    private final Context context;
    /**
     * The list given to the constructor; getView reads it by row position.
     */
    private final List<Poi> values;

    public PoiArrayAdapter(final Context context, final List<Poi> values) {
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
        // convertView is ignored, so a new row is inflated on every call; false leaves attaching
        // the row to the list.
        View rowView = inflater.inflate(R.layout.poi_list_entry, parent, false);

        Poi poi = values.get(position);
        Logger.debug(CLASS_NAME, "getView", "poi: " + poi.getIdentifier());

        TextView textView = (TextView) rowView.findViewById(R.id.poi_list_entry_title);
        textView.setText(poi.getIdentifier());

        textView = (TextView) rowView.findViewById(R.id.poi_list_entry_poiname);
        textView.setText(poi.getName());

        ImageView imageView = (ImageView) rowView.findViewById(R.id.poi_list_entry_image);
        Bitmap icon = poi.getIcon();
        // Only the Android implementation can hand out an android.graphics.Bitmap for the
        // ImageView.
        if (icon instanceof BitmapAndroid) {
            imageView.setImageBitmap(((BitmapAndroid) icon).getAndroidBitmap());
        } else {
            Logger.fatal(CLASS_NAME, "getView", "Bitmap is no BitmapAndroid");
        }
        // TODO: maybe distance

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
