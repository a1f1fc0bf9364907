/*
 * Lets the user choose how the compass heading is obtained, through a spinner in the compass
 * layout. getView fills the spinner with the text of five CompassMethod values in a fixed order.
 * It preselects the entry at the current method's ordinal and writes each later selection back to
 * MapDataAndroid as an integer. The spinner order has to match the enum ordinals for the
 * preselected entry and the stored value to agree. onDataUpdated does nothing, and the button list
 * is empty.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CompassModule implements RalroVikModule {
	
	final static private String CLASS_NAME = CompassModule.class.getCanonicalName();
	
	Spinner compassMethodSpinner = null;
	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity) {
		return new Vector<AtorImageButton>();
	}

	@Override
	public View getView(AbstractRalroVikActivity pActivity) {
		View currentView = pActivity.getLayoutInflater().inflate(R.layout.module_compass, null);
		
		compassMethodSpinner =  (Spinner) currentView.findViewById(R.id.compassMethod);
		if (compassMethodSpinner != null) {
				
			List<String> spinnerText = new ArrayList<String>();
				
			// Read once, before the listener and adapter are attached, and used both for the debug
			// log and for the initial selection.
			MapData.CompassMethod method = MapDataAndroid.getInstance().getCompassMethod();		
			Logger.debug(CLASS_NAME, "getView", "method: " + method.ordinal());
			
			spinnerText.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_GPS));
			spinnerText.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR));
			spinnerText.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_FILTERED));	
			spinnerText.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_SENSOR_OLD));
			spinnerText.add(MapData.getCompassMethodText(MapData.CompassMethod.COMPASS_AUTO));

			// ArrayAdapter uses the position as the item id, so pId is the list index. For
			// example, picking the third entry passes 2 to setCompassMethod.
			compassMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			        @Override
			        public void onItemSelected(AdapterView<?> parent, View view, int pPosition, long pId) {
			            Logger.debug(CLASS_NAME, "onItemSelected", "id: " + pId);
			            MapDataAndroid.getInstance().setCompassMethod((int) pId);
			        }

			        @Override
			        public void onNothingSelected(AdapterView<?> parent) {
			        	Logger.info(CLASS_NAME, "onNothingSelected", "start");
			        }
			    });

			
			// Built on the application context, with separate layouts for the closed spinner and
			// its dropdown rows.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(RalroVikApp.getContext(), R.layout.spinner_item, spinnerText); 
			spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			compassMethodSpinner.setAdapter(spinnerArrayAdapter);
			// The listener is attached before this call, so the spinner may report this initial
			// selection through onItemSelected, writing back the method it just read.
			compassMethodSpinner.setSelection(method.ordinal());
			
			compassMethodSpinner.setVisibility(View.VISIBLE);
		}
		
		return currentView;
	}

	@Override
	public void onDataUpdated() {
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_COMPASS);
	}

}
