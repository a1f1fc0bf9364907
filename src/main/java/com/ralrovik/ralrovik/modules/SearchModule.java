/*
 * Lets the user search points of interest and open one on the map. getView restores the last
 * search text and results, then a search button runs PoiSearch.findPois on the entered text and
 * replaces the list adapter with the results. Tapping a result opens its details through MapView.
 */
package com.ralrovik.ralrovik.modules;

import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiSearch;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik.widget.PoiArrayAdapter;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

/**
 * search input module
 * 
 * 
 */
public class SearchModule implements RalroVikModule {
	private static final String CLASS_NAME = SearchModule.class.getName();

	EditText text = null;

	ListView listview = null;

	/**
	 * Static, so the last query survives each rebuild of the module's view.
	 */
	static String lastSearch = null;

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity) {
		return new Vector<AtorImageButton>();
	}	

	@Override
	public View getView(final AbstractRalroVikActivity pActivity) {
		View view = pActivity.getLayoutInflater().inflate(R.layout.search_poi, null);
		text = (EditText) view.findViewById(R.id.search_text);
		Vector<Poi> values = new Vector<Poi>();
		
		// start last search if set
		if(lastSearch!=null){
			text.setText(lastSearch);
			values = PoiSearch.findPois(lastSearch);
		}
		
		listview = (ListView) view.findViewById(R.id.listview);
		final PoiArrayAdapter adapter = new PoiArrayAdapter(view.getContext(), values);
		listview.setAdapter(adapter);

		// Item clicks read the Poi from the adapter currently attached, so they keep working after
		// a new search swaps the adapter.
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get the Item from ListView
				Poi poi = (Poi) parent.getItemAtPosition(position);

				Logger.debug(CLASS_NAME, "onItemClick", "show clicked");

				MapView.showPoiDetails(poi);
			}
		});

		AtorImageButton button = (AtorImageButton) view
				.findViewById(R.id.search_do_search);
		// Stores the query before searching, so the next getView reruns it; a new adapter replaces
		// the old one rather than updating it.
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				lastSearch = text.getText().toString();
				Vector<Poi> values = PoiSearch.findPois(lastSearch);
				final PoiArrayAdapter adapter = new PoiArrayAdapter(v.getContext(),
						values);

				listview.setAdapter(adapter);
			}
		});

		return view;
	}

	@Override
	public void onDataUpdated() {

		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
		}
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_SEARCH);
	}
}
