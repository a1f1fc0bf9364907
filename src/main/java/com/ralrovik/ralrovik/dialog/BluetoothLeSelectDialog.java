/*
 * Lists the Bluetooth LE devices reported by BleSensorsService and lets the user switch each one
 * in or out of the service's active list. The constructor fills the adapter with the devices
 * available at that moment, adds rescan and cancel buttons, and schedules updateDevices, which
 * reconciles the adapter with the service every second while the dialog shows. Tapping a row only
 * logs the device and closes the dialog.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.ble.BleSensorsService;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to configure external Bluetooth LE devices
 * 
 */
public class BluetoothLeSelectDialog extends Dialog implements RalroVikConfigKeys, BleConfigKeys {
	private static final String CLASS_NAME=BluetoothLeSelectDialog.class.getName();

	View view=null;
	LinearLayout actionMenuBar=null;
	ListView listview=null;
	Handler handler=new Handler();
	/**
	 * Stays null when the list view or service instance is missing or setup throws; updateDevices
	 * then skips its work and does not reschedule.
	 */
	BluetoothLeDeviceAdapter adapter=null;

	public BluetoothLeSelectDialog(final Context pContext) {
		super(pContext);

		// create view
		setTitle(getContext().getText(R.string.DISP_CONFIG_BLUETOOTH_LE));
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// inflate content
		view=getLayoutInflater().inflate(R.layout.bluetoothle_select, null);
		if (view != null) {
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			addContentView(view, lp);
			
			// get device listview
			listview=(ListView) view.findViewById(R.id.bluetoothle_listview);
			
			if (listview != null) {
				try {
					BleSensorsService sensors = BleSensorsService.getInstance();
					if (sensors != null) {
						// The adapter keeps this list as its backing store, so later add and
						// remove calls in updateDevices change the same list the click listener
						// indexes.
						final List<BluetoothDevice> devices = sensors.getAvailableDevices();
						
						// define my list adapter
						adapter = new BluetoothLeDeviceAdapter(view.getContext(), devices);
						
						listview.setAdapter(adapter);
					
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							// A row's position indexes that shared list, so the third row,
							// position 2, maps to element 2; no connection is made, the choice is
							// only logged before closing.
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// handle click on item
								BluetoothDevice device = (BluetoothDevice) devices.toArray()[position];
	
								Logger.info(CLASS_NAME, "onItemClick", "try to connect to device: "+device.getName());
								dismiss();
							}
						});
					}
				}
				catch (Throwable e) {
					// Any failure in the service lookup or list setup is logged; the dialog still
					// gets its buttons and the polling job.
					Logger.warn(CLASS_NAME, "BluetoothLeSelectDialog", e);
				}
			}
			actionMenuBar=(LinearLayout)view.findViewById(R.id.actionMenuBar);

			if (actionMenuBar != null) {
				// add rescan action button
				AtorImageButton button = ModuleHelper.getActionButton(getContext(), "b_search96");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// enable scanning
						try {
							// Only starts scanning; the list changes only through the polling in
							// updateDevices.
							BleSensorsService.getInstance().startScanner();
						}
						catch (Throwable e) {
							Logger.warn(CLASS_NAME, "BluetoothLeSelectDialog", e);
						}
					}
				});
				actionMenuBar.addView(button);

				// add cancel button
				button = ModuleHelper.getActionButton(getContext(), "b_no96");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismiss();
					}
				});
				actionMenuBar.addView(button);
			}
		}
		// start background job to update devices
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The first update runs 1000 ms after construction; if the dialog is not showing
				// by then, polling never starts.
				updateDevices();
			}
		}, 1000);
	}

    /**
     * Each row shows the device name and address plus a button that toggles the device in the
     * service's active list.
     */
    private class BluetoothLeDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
        private final Context context;
        private final List<BluetoothDevice> values;

        public BluetoothLeDeviceAdapter(Context pContext, List<BluetoothDevice> pValues) {
            super(pContext, R.layout.bluetoothle_device_list, pValues);
            context = pContext;
            values = pValues;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, convertView is not reused, and the listener
            // below captures this row's address.
            View rowView = inflater.inflate(R.layout.bluetoothle_device_list, parent, false);
            BluetoothDevice device = values.get(position);
            
			((TextView) rowView.findViewById(R.id.bluetoothle_title)).setText(device.getName());
			final String address = device.getAddress(); 
			((TextView) rowView.findViewById(R.id.bluetoothle_address)).setText(address); 

			final AtorImageButton visibleButton = ((AtorImageButton) rowView.findViewById(R.id.bluetoothle_visibleButton));
			visibleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Logger.debug(CLASS_NAME, "onClick", "active clicked");
					if (BleSensorsService.isDeviceInActiveList(address))
						BleSensorsService.removeDeviceFromActiveList(address);
					else
						BleSensorsService.addDeviceToActiveList(address);
					// The icon follows the service's membership state read after the toggle, not
					// the click itself.
					if (BleSensorsService.isDeviceInActiveList(address))
						visibleButton.setIconName("b_on96");
					else
						visibleButton.setIconName("b_off96");
				}	
			});
			if (BleSensorsService.isDeviceInActiveList(address))
				visibleButton.setIconName("b_on96");
			else
				visibleButton.setIconName("b_off96");
		return rowView;
        }
    }

    /**
     * Reconciles the adapter with the service's current devices: with rows A, B and available B,
     * C, A is removed and C added, giving B, C. Removals are collected first so the index loop is
     * not shifted by deletions.
     */
    protected void updateDevices() {
    	// Any Throwable is swallowed without logging and, because rescheduling sits inside the
    	// try, ends the polling.
    	try {
    		BleSensorsService service=BleSensorsService.getInstance();
    		final List<BluetoothDevice> devices=service.getAvailableDevices();
    		// Once the dialog is dismissed, this run returns without posting another, so the
    		// one-second loop stops.
    		if (isShowing() && adapter != null) {
    			Logger.info(CLASS_NAME, "updateDevices", "devices: "+devices.size());

    			// check all devices in adapter
    			List<BluetoothDevice> deleteList=new ArrayList<BluetoothDevice>();
    			for (int i=0; i<adapter.getCount(); i++) {
    				BluetoothDevice check=adapter.getItem(i);
    				if (devices.contains(check) == false)
    					deleteList.add(check);
    			}

    			// delete all entries disappeared
    			for (BluetoothDevice delete: deleteList)
    				adapter.remove(delete);
    			
    			// add new devices to adapter
    			for (BluetoothDevice check: devices) {
    				if (adapter.getPosition(check) < 0)
    					adapter.add(check);
    			}

    			view.invalidate();
    			handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					updateDevices();
    				}
    			}, 1000);
    		}
    	}
    	catch (Throwable e) {
    	}
    }
}
