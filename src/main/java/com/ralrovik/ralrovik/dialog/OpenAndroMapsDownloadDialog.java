/*
 * Shows a list of five fixed map regions and starts a download for the one the user taps. The
 * constructor does all the work in order. It inflates the layout, adds it as content, fills an
 * adapter with the region entries, and then attaches the item and close listeners. Picking a
 * region passes its name to OpenAndroMapsDownloader.downloadMap and then dismisses the dialog. The
 * close button dismisses the dialog without downloading anything.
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

import com.ralrovik.ralrovik.data.OpenAndroMapsEntry;
import com.ralrovik.ralrovik.map.OpenAndroMapsDownloader;
import com.ralrovik.ralrovik.widget.OpenAndroMapsAdapter;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.List;

public class OpenAndroMapsDownloadDialog extends Dialog
{
    
	private static final String CLASS_NAME = OpenAndroMapsDownloadDialog.class.getCanonicalName();
	
	View view = null;
	ListView listview = null;
	
    public OpenAndroMapsDownloadDialog( Context pContext)
    {
        super(pContext);

        setTitle(pContext.getText(R.string.DISP_POI_AVAILABLE_POIS));

        // Wrap-content sizing in both directions lets the window shrink or grow to fit the list
        // rather than fill the screen.
        getWindow().setLayout (ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.open_andro_maps_list, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);
        
        // The region list is fixed in code. Each entry is built from a path-like string such as
        // "europe/Alps", and the name the entry reports is what is later handed to the downloader.
        List<OpenAndroMapsEntry> list = new ArrayList<OpenAndroMapsEntry>();
        list.add(new OpenAndroMapsEntry("europe/Alps"));
        list.add(new OpenAndroMapsEntry("europe/Belarus"));
        list.add(new OpenAndroMapsEntry("europe/Germany"));
        list.add(new OpenAndroMapsEntry("europe/Madeira"));
        list.add(new OpenAndroMapsEntry("europe/Sweden"));
      
        listview = (ListView) view.findViewById(R.id.open_andro_maps_list_listview);
        
        OpenAndroMapsAdapter adapter = new OpenAndroMapsAdapter(view.getContext(), list);
        
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(
              	new AdapterView.OnItemClickListener( )
              	{

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int index, long id)
	            	{
						// The cast only holds while the adapter set below holds OpenAndroMapsEntry
						// objects.
						OpenAndroMapsEntry map = (OpenAndroMapsEntry) parent.getItemAtPosition(index);
						Logger.warn(CLASS_NAME, "onItemClick", "show clicked: " + map.getName());
						
						OpenAndroMapsDownloader.downloadMap(map.getName());
						OpenAndroMapsDownloadDialog.this.dismiss();
					}
              	}
        );

    		// The layout must declare an AtorImageButton with this id, otherwise the cast or the
    		// listener call fails at runtime.
    		AtorImageButton close = (AtorImageButton) view.findViewById(R.id.open_andro_maps_list_closeButton);
    		close.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                	Logger.debug(CLASS_NAME, "onClick",  "close clicked");

                	OpenAndroMapsDownloadDialog.this.dismiss();
               }
             });

    }
}
