/*
 * Lists the POIs handed in by the caller so the user can pick one. Selecting an item passes that
 * Poi to MapView.showPoiDetails and closes the dialog. The close button dismisses it with no other
 * effect. Everything is set up in the constructor, from inflating the layout to attaching both
 * listeners.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik.widget.PoiArrayAdapter;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

public class PoiSelectDialog extends Dialog
{
    
	private static final String CLASS_NAME = PoiSelectDialog.class.getCanonicalName();
	
	View view = null;
	ListView listview = null;
	
    /**
     * pPois goes straight to the adapter, so the list shows the caller's vector itself rather than
     * a copy made here.
     */
    public PoiSelectDialog( Context pContext, Vector<Poi> pPois)
    {
        super(pContext);

        // The window is sized to wrap its content, and the inflated list is added as the dialog
        // body.
        setTitle(pContext.getText(R.string.DISP_POI_AVAILABLE_POIS));

        getWindow().setLayout (ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.poi_list, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);
        listview = (ListView) view.findViewById(R.id.poi_list_listview);
        
        PoiArrayAdapter adapter = new PoiArrayAdapter(view.getContext(), pPois);
        
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(
              	new AdapterView.OnItemClickListener( )
              	{

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int index, long id)
	            	{
						// The cast assumes every element of the vector is a Poi, which the
						// Vector<Poi> parameter type ensures.
						Poi poi = (Poi) parent.getItemAtPosition(index);
						Logger.debug(CLASS_NAME, "onItemClick", "show clicked");
						// showPoiDetails is static, so the dialog needs no reference to a map view
						// instance.
						MapView.showPoiDetails(poi);
						PoiSelectDialog.this.dismiss();
					}
              	}
        );

    		AtorImageButton close = (AtorImageButton) view.findViewById(R.id.poi_list_closeButton);
    		close.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                	Logger.debug(CLASS_NAME, "onClick",  "close clicked");
                	PoiSelectDialog.this.dismiss();
               }
             });

    }
}
