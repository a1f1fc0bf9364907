/*
 * Fills list rows for file options. getView reuses a recycled row when given one, else inflates
 * the layout passed to the constructor, then writes the option's name and describing text into it.
 * That layout must contain views with ids title and text.
 */
package com.ralrovik.libator.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrovik.libator.R;

import java.util.List;

/**
 * shows the name and the describing text of each Option in the given layout
 */
public class FileArrayAdapter extends ArrayAdapter<Option> {
    private final int layoutId;

    public FileArrayAdapter(final Context pContext, final int pLayoutId, final List<Option> pOptions) {
        super(pContext, pLayoutId, pOptions);
        layoutId = pLayoutId;
    }

    @Override
    public View getView(final int pPosition, final View pConvertView, final ViewGroup pParent) {
        View view = pConvertView;
        if (view == null) {
            // Inflating with attachToRoot false lets the list add the row itself while the
            // parent's layout parameters still apply.
            view = LayoutInflater.from(getContext()).inflate(layoutId, pParent, false);
        }
        final Option option = getItem(pPosition);
        if (option != null) {
            ((TextView) view.findViewById(R.id.title)).setText(option.getName());
            ((TextView) view.findViewById(R.id.text)).setText(option.getData());
        }
        return view;
    }
}
