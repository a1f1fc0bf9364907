/*
 * Shows heart rate from MapDataAndroid as a whole-number gauge and a history plot. getView
 * inflates the layout and sets up whichever of gauge and plot exist. When the plot exists, it
 * fills both once through onDataUpdated. onDataUpdated refreshes both from the singleton but
 * returns at once when called off the main thread. The plot series field persists across views and
 * is rebuilt in place, and getActionButtons returns an empty vector.
 */
package com.ralrovik.ralrovik.modules;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.HistoryData;
import com.ralrovik.ralrovik.data.HistoryValue;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.widget.ValueGaugeView;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.text.DecimalFormat;
import java.util.Vector;

public class HeartrateModule implements RalroVikModule, RalroVikConfigKeys {
	private final static String CLASS_NAME = HeartrateModule.class.getCanonicalName();
	
	private ValueGaugeView gaugeView = null;
	
	private XYPlot heartratePlot = null;
	/**
	 * One series object is kept across views. onDataUpdated empties and refills it, so each plot
	 * it is added to sees the current points.
	 */
	private final SimpleXYSeries heartratePlotSeries = new SimpleXYSeries(
			"bpm");
	
	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity pActivity) {
		return new Vector<AtorImageButton>();
	}

	@Override
	public View getView(AbstractRalroVikActivity pActivity) {
		View currentView = pActivity.getLayoutInflater().inflate(R.layout.module_heartrate, null);
		
		gaugeView = (ValueGaugeView) currentView.findViewById(R.id.heartrateGaugeView);
		if (gaugeView != null) {
			// No decimals, e.g. 72.6 bpm is shown as 73.
			DecimalFormat format = new DecimalFormat("0");
			gaugeView.setFormat(format);
		}
		heartratePlot = (XYPlot) currentView.findViewById(R.id.heartratePlot);
		if (heartratePlot != null) {
			LineAndPointFormatter heartratePlotFormatter =
			new LineAndPointFormatter(
					Color.rgb(0, 0, 200), // line color
					Color.rgb(0, 0, 100), // point color
					Color.argb(150, 0, 0, 255), // fill color
					null);
			
			// The fourth formatter argument is null, so no point-label formatter is given. Empty
			// labels and hidden titles leave the area to the data.
			heartratePlot.addSeries(heartratePlotSeries, heartratePlotFormatter);
			heartratePlot.setDomainLabel("");
			heartratePlot.setRangeLabel("");
			heartratePlot.setTitle("");
			
			// get rid of legend:
			heartratePlot.getLegend().setVisible(false);
			
			heartratePlot.getDomainTitle().setVisible(false);
			heartratePlot.getRangeTitle().setVisible(false);
			heartratePlot.getTitle().setVisible(false);
			
			// getView runs on the main thread, so this first fill passes the thread check.
			onDataUpdated();
		}

		return currentView;
	}

	@Override
	public void onDataUpdated() {
		// views may only be touched from the main thread
		if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
			return;
		}

		if (gaugeView != null) {
			// Max, min and current heart rate are fetched again on every update.
			gaugeView.setMaxValue(MapDataAndroid.getInstance().getHeartrateMax());
			gaugeView.setMinValue(MapDataAndroid.getInstance().getHeartrateMin());
			gaugeView.setValue(MapDataAndroid.getInstance().getHeartrate());
		}

		if (heartratePlot != null) {
			// set plot data:
			HistoryData hd = MapDataAndroid.getInstance()
					.getHeartrateHistory();

			Logger.trace(CLASS_NAME, "onDataUpdated", "data size: "
					+ hd.size());

			// The series is rebuilt unless the history holds fewer entries than the plot, as
			// with one entry and its workaround point.
			if (hd.size() >= heartratePlotSeries.size()) {
				// clear old:
				while (heartratePlotSeries.size() > 0) {
					// Empties the same series object from the front rather than replacing it.
					heartratePlotSeries.removeFirst();
				}

				Vector<HistoryValue> hv = hd.getValuesClone();
				HistoryValue h = null;
				for (int i = 0; i < hv.size(); i++) {
					h = hv.elementAt(i);
					// x is minutes since the first entry. For example, at 5000 ms per entry, index
					// 12 gives 60000 / 60000 = 1.0.
					heartratePlotSeries.addLast(
							(double) (i * hd.getIntervallMsec()) / 60.0e3, h.getValue());
				}
				// workaround for just one entry:
				if (hv.size() == 1) {
					// After one point the series size is 1, so the extra point sits at x = 2 and
					// one bpm higher. A lone 80 plots (0, 80) and (2, 81).
					heartratePlotSeries.addLast(heartratePlotSeries.size() + 1, h.getValue() + 1);
				}

				Logger.trace(CLASS_NAME, "onDataUpdated", "plot size: "
						+ heartratePlotSeries.size());
			}

			// Redraws even when the rebuild was skipped.
			heartratePlot.invalidate();
		}

	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_HEARTRATE);
	}
	
}
