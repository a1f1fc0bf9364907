/*
 * Offers two POI database downloads, rescue points and OSM POIs, as a list. Each entry carries a
 * label, a detail text, a source URL and a local target path. The constructor inflates the layout
 * and fills in the optional info text. It then builds both entries, installs the adapter and wires
 * the listeners. Choosing an entry hands its URL and file path to a new Downloader and closes the
 * dialog. The close button only dismisses it.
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
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfiguration;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.PoiDownloadEntry;
import com.ralrovik.ralrovik.widget.PoiDownloadAdapter;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.net.Downloader;
import com.ralrovik.libator.widget.AtorImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PoiDownloadDialog extends Dialog
{
    
	private static final String CLASS_NAME = PoiDownloadDialog.class.getCanonicalName();
	
	View view = null;
	ListView listview = null;

    public PoiDownloadDialog( Context pContext)
    {
        super(pContext);
        Logger.warn(CLASS_NAME, "PoiDownloadDialog", "start");
        
        setTitle(Text.getText(Text.DISP_POI_DOWNLOAD_HEADER));

        getWindow().setLayout (ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.poi_download_list, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        addContentView(view, params);   
        
        // The info text view is optional, so layouts without it still build the dialog.
        TextView tv = (TextView) view.findViewById(R.id.poi_download_list_info);
        if (tv!=null)
        {
        	tv.setText(Text.getText(Text.DISP_POI_DOWNLOAD_INFO));
        }
        
        List<PoiDownloadEntry> list = new ArrayList<PoiDownloadEntry>();
        
        // The URL comes from the configuration key "poi.download.url.rescuepoints", and the
        // literal URL here is used when that key has no value. The target file sits directly in
        // the POI directory. Its name drops the ".gz" ending that the default URL carries.
        list.add(new PoiDownloadEntry(Text.getText(Text.DISP_POI_DOWNLOAD_RESCUEPOINTS),
           Text.getText(Text.DISP_POI_DOWNLOAD_RESCUEPOINTS_DETAIL), RalroVikConfiguration.getInstance().getValue("poi.download.url.rescuepoints", "https://downloads.example/public/poi_rettungspunkte.db.gz"), RalroVikConfiguration.getPoiDir() + File.separatorChar + "poi_rettungspunkte.db"));
        
        // This entry follows the same pattern as the rescue points entry, using the key
        // "poi.download.url.osm" and the local file "poi_osm.db".
        list.add(new PoiDownloadEntry(Text.getText(Text.DISP_POI_DOWNLOAD_OSMPOI),
           Text.getText(Text.DISP_POI_DOWNLOAD_OSMPOI_DETAIL), RalroVikConfiguration.getInstance().getValue("poi.download.url.osm", "https://downloads.example/public/poi_osm.db.gz"), RalroVikConfiguration.getPoiDir() + File.separatorChar + "poi_osm.db"));
        
      
        listview = (ListView) view.findViewById(R.id.poi_download_list_listview);
        
        PoiDownloadAdapter adapter = new PoiDownloadAdapter(view.getContext(), list);
        
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(
              	new AdapterView.OnItemClickListener( )
              	{

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int index, long id)
	            	{
						Logger.warn(CLASS_NAME, "onItemClick", "start: " + index);
						// The cast relies on the adapter holding only PoiDownloadEntry objects.
						PoiDownloadEntry entry = (PoiDownloadEntry) parent.getItemAtPosition(index);
						Logger.warn(CLASS_NAME, "onItemClick", "show clicked: " + entry.getName());
						
						// The Downloader instance is not kept anywhere; this dialog uses only its
						// construction. The dialog is dismissed right after, whatever the download
						// later does.
						new Downloader(entry.getUrl(), entry.getFilename(), true, true);
						PoiDownloadDialog.this.dismiss();
					}
              	}
        );

    		AtorImageButton close = (AtorImageButton) view.findViewById(R.id.poi_download_list_closeButton);
    		close.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                	Logger.debug(CLASS_NAME, "onClick",  "close clicked");
                	PoiDownloadDialog.this.dismiss();
               }
             });

    }
}
