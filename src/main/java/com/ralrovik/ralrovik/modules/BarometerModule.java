/*
 * Shows barometric pressure from the shared MapDataAndroid singleton as a gauge and a history plot
 * in an inflated layout. getView inflates the layout and sets up whichever of the gauge and plot
 * the layout contains. When the plot exists, it then calls onDataUpdated once so both show current
 * values. Later onDataUpdated calls refresh them from the same singleton. The plot series is a
 * field that outlives each inflated view, so every new view reattaches the same series.
 * getActionButtons returns null rather than an empty vector.
 */
package com.ralrovik.ralrovik.modules;

import android.graphics.Color;
import android.view.View;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.data.HistoryData;
import com.ralrovik.ralrovik.data.HistoryValue;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.widget.ValueGaugeView;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.text.DecimalFormat;
import java.util.Vector;

public class BarometerModule implements RalroVikModule {
	
	private final static String CLASS_NAME = BarometerModule.class.getCanonicalName();

	private ValueGaugeView gaugeView = null;
	
	private XYPlot pressurePlot = null;
	/**
	 * One series object is kept across views. onDataUpdated empties and refills it in place, so
	 * the plot it was added to in getView sees the new points.
	 */
	private final SimpleXYSeries pressurePlotSeries = new SimpleXYSeries("hPa");  
		
	@Override
	public View getView(AbstractRalroVikActivity pActivity) {
		Logger.trace(CLASS_NAME, "getView", "start");
		
		View currentView = pActivity.getLayoutInflater().inflate(R.layout.barometer, null);

		gaugeView = (ValueGaugeView) currentView.findViewById(R.id.pressureGaugeView);
		if (gaugeView != null) {
			// One decimal place, e.g. a reading of 1013.27 is shown as 1013.3.
			DecimalFormat format = new DecimalFormat("0.0");
			gaugeView.setFormat(format);
		}
		pressurePlot = (XYPlot) currentView.findViewById(R.id.pressurePlot);
		if (pressurePlot != null) {
			LineAndPointFormatter pressurePlotFormatter =
			new LineAndPointFormatter(
					Color.rgb(0, 0, 200), // line color
					Color.rgb(0, 0, 100), // point color
					Color.argb(150, 0, 0, 255), // fill color
					null);
			
			// The fourth formatter argument is null, so no point-label formatter is given. Blank
			// labels and hidden titles below leave the plot area to the data.
			pressurePlot.addSeries(pressurePlotSeries, pressurePlotFormatter);
			pressurePlot.setDomainLabel("");
			pressurePlot.setRangeLabel("");
			pressurePlot.setTitle("");
			
			// get rid of legend:
			pressurePlot.getLegend().setVisible(false);
			
			pressurePlot.getDomainTitle().setVisible(false);
			pressurePlot.getRangeTitle().setVisible(false);
			pressurePlot.getTitle().setVisible(false);
			
			// This is reached only when the plot exists. With a gauge but no plot, the gauge is
			// first filled by the next outside call to onDataUpdated.
			onDataUpdated();
		}

		return currentView;
	}

	@Override
	public void onDataUpdated() {
		Logger.trace(CLASS_NAME, "onDataUpdated", "start");
		if (gaugeView != null) {
			// Max, min and value are fetched from the singleton on every update. The gauge shows
			// the filtered pressure getter's value.
			gaugeView.setMaxValue(MapDataAndroid.getInstance().getPressureMax());
			gaugeView.setMinValue(MapDataAndroid.getInstance().getPressureMin());
			gaugeView.setValue(MapDataAndroid.getInstance().getPressureFiltered());
		}

		if (pressurePlot != null) {
			// set plot data:
			HistoryData hd = MapDataAndroid.getInstance()
					.getPressureHistory();

			Logger.trace(CLASS_NAME, "onDataUpdated", "data size: "
					+ hd.size());

			// rebuilt unless the history holds fewer entries than the plot, as with one entry
			// and its workaround point
			if (hd.size() >= pressurePlotSeries.size()) {
				// clear old:
				while (pressurePlotSeries.size() > 0) {
					// Removes entries from the front until the series is empty, keeping the same
					// series object.
					pressurePlotSeries.removeFirst();
				}

				Vector<HistoryValue> hv = hd.getValuesClone();
				HistoryValue h = null;
				for (int i = 0; i < hv.size(); i++) {
					h = hv.elementAt(i);
					// x is minutes since the first entry: index times sampling interval in ms
					// divided by 60000. For example, index 3 at 20000 ms gives 60000 / 60000 =
					// 1.0.
					pressurePlotSeries.addLast(
							(double) (i * hd.getIntervallMsec()) / 60.0e3, h.getValue());
				}
				// workaround for just one entry:
				if (hv.size() == 1) {
					// After one point the series size is 1, so the extra point sits at x = 1.001
					// with a value 0.001 higher. A lone reading of 1000.0 thus plots (0, 1000.0)
					// and (1.001, 1000.001).
					pressurePlotSeries.addLast(pressurePlotSeries.size() + 0.001, h.getValue() + 0.001);
				}

				Logger.trace(CLASS_NAME, "onDataUpdated", "plot size: "
						+ pressurePlotSeries.size());
			}

			// Redraws even when the rebuild was skipped.
			pressurePlot.invalidate();
		}
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_BAROMETER);
	}

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity) {
		return null;
	}


}
