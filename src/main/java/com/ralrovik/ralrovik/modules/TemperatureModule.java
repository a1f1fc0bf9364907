/*
 * Shows the current temperature on a gauge bounded by the recorded minimum and maximum, and plots
 * the temperature history from MapDataAndroid as a line over minutes. getView inflates the layout,
 * sets up the gauge format and plot style, attaches the single series, and calls onDataUpdated for
 * the initial values. Later calls to onDataUpdated refresh both widgets, but only when made on the
 * main thread. The module offers no action buttons.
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

/**
 * (Sub)Module temperature information.
 */
public class TemperatureModule implements RalroVikModule, RalroVikConfigKeys {
    private static final String CLASS_NAME = TemperatureModule.class.getName();
    
    private ValueGaugeView gaugeView = null;
    private XYPlot temperaturePlot = null;
    /**
     * One series per module instance, attached to the plot in getView and rebuilt in place by
     * onDataUpdated rather than recreated.
     */
    private final SimpleXYSeries temperaturePlotSeries = new SimpleXYSeries("°C");

    public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
        return new Vector<AtorImageButton>();
    }

    public View getView(final AbstractRalroVikActivity pActivity) {
        // inflate view from XML
        final View view = pActivity.getLayoutInflater().inflate(R.layout.module_temperature, null);

        gaugeView = (ValueGaugeView) view.findViewById(R.id.temperatureGaugeView);
        if (gaugeView != null) {
            // The gauge displays two decimals.
            gaugeView.setFormat(new DecimalFormat("0.00"));
        }
        
        temperaturePlot = (XYPlot) view.findViewById(R.id.temperaturePlot);
        if (temperaturePlot != null) {
            // add data, create line formatter
            LineAndPointFormatter temperaturePlotFormatter = new LineAndPointFormatter(
                                Color.rgb(0, 0, 200),                   // line color
                                Color.rgb(0, 0, 100),                   // point color
                                Color.argb(150, 0, 0, 255), null);    // fill color
            
            temperaturePlot.addSeries(temperaturePlotSeries, temperaturePlotFormatter);
            // Labels are blanked and the legend and titles hidden, so the plot area holds only the
            // curve.
            temperaturePlot.setDomainLabel("");
            temperaturePlot.setRangeLabel("");
            temperaturePlot.setTitle("");
            temperaturePlot.getLegend().setVisible(false);
            temperaturePlot.getDomainTitle().setVisible(false);
            temperaturePlot.getRangeTitle().setVisible(false);
            temperaturePlot.getTitle().setVisible(false);
        
            // get initial data
            onDataUpdated();
        }
        
        return view;
    }
    
    public void onDataUpdated() {
        // Off the main thread the call returns without changes, since Android views may only be
        // touched from the UI thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) return;
        if (gaugeView != null) {
            gaugeView.setMaxValue(MapDataAndroid.getInstance().getTemperatureMax());
            gaugeView.setMinValue(MapDataAndroid.getInstance().getTemperatureMin());
            gaugeView.setValue(MapDataAndroid.getInstance().getTemperature());
        }
    
        if (temperaturePlot != null) {
            final HistoryData temperatureHistory = MapDataAndroid.getInstance().getTemperatureHistory();
            // debug
            Logger.trace(CLASS_NAME, "onDataUpdated", "data size: " + temperatureHistory.size());

            // The series is rebuilt unless the history holds fewer entries than the plot, as
            // with one entry and its workaround point.
            if (temperatureHistory.size() >= temperaturePlotSeries.size()) {
                // Empties the series before refilling it from the history.
                while (temperaturePlotSeries.size() > 0) {
                    temperaturePlotSeries.removeFirst();
                }
                // add internal data
                HistoryValue last = null;
                // Iterates over a clone of the history values.
                Vector<HistoryValue> values = temperatureHistory.getValuesClone();
                for (int i=0; i < values.size(); ++i) {
                    last = values.elementAt(i);
                    // x is the sample index times the interval, in minutes. With a 30000 ms
                    // interval, index 4 gives 2.0; y is the stored value.
                    temperaturePlotSeries.addLast((temperatureHistory.getIntervallMsec()*i)/(1000*60.0), last.getValue());
                }
                // With one value, a second point is added at x = 2 (size 1 plus 1) with y one
                // higher, so the series holds two points.
                if (values.size() == 1) {
                    // workaround a first value to display in series
                    temperaturePlotSeries.addLast(temperaturePlotSeries.size()+1, last.getValue()+1);
                }
                Logger.trace(CLASS_NAME, "onDataUpdated", "plot size: " + temperaturePlotSeries.size());
            }
            // The plot is redrawn even when the series was not rebuilt.
            temperaturePlot.invalidate();
        }
    }
    
    public String getModuleName() {
        return RalroVikApp.getStringStatic(R.string.MODULE_TEMPERATURE);
    }

}
