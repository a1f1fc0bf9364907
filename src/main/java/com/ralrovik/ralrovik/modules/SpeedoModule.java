/*
 * Builds the speedometer screen: three action buttons that drive the shared SpeedoData session,
 * and an inflated layout whose text fields and gauge are filled from SpeedoData, GpsData and the
 * configuration. getView must run before onDataUpdated can show anything, because it looks up and
 * stores the view references that onDataUpdated checks for null. getView also calls onDataUpdated
 * once to show the initial values. Most button handlers change the session and then ask the
 * current activity, when there is one, to redraw the module through showModule. Altitude values
 * follow the "unit" setting, where 0 means meters and any other value means feet.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.dialog.YesNoDialog;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.widget.ValueGaugeView;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * (Sub)Module Speedo
 */
public class SpeedoModule implements RalroVikModule, RalroVikConfigKeys {
    private static final String CLASS_NAME = SpeedoModule.class.getName();
            
    /**
     * Minutes followed by zero-padded seconds, so 4 and 5 give "4:05".
     */
    private static final String FORMAT_MIN_SEC = "%d:%02d";
    
    private final TextView speedView = null;
    private final TextView distanceView = null;
    private TextView kmHAvgView = null;
    private TextView minKmAvgView = null;
    private TextView maxKmHView = null;
    private TextView timeView  = null;
    private TextView altView = null;
    private TextView altMaxView = null;
    private TextView altMinView = null;
    private TextView altDiffView = null;
    private TextView altDiffPressureView = null;
    private TableRow altDiffPressureViewRow = null;
    
    private ValueGaugeView gaugeView = null;

    /**
     * The icons are chosen from the started flag read once here, while every click handler reads
     * the state again. A button drawn before a state change therefore still performs the action
     * that matches the current session.
     */
    public Vector<AtorImageButton> getActionButtons(final AbstractRalroVikActivity pActivity) {
        final Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();
        final boolean started = SpeedoData.getInstance().isStarted();
        Logger.info(CLASS_NAME, "getActionButtons", "started: " + started);
        AtorImageButton speedoStartStop;
        if (started) {
            speedoStartStop = ModuleHelper.getActionButton(pActivity, "b_stop96");
        } else {
            speedoStartStop = ModuleHelper.getActionButton(pActivity, "b_go96");
        }
        speedoStartStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Clicking while running stops the session. Clicking while stopped with elapsed
                // time recorded asks for confirmation before starting, and the yes listener starts
                // and redraws. Clicking with no elapsed time starts straight away.
                if (SpeedoData.getInstance().isStarted()) {
                    SpeedoData.getInstance().stop();
                } else if (SpeedoData.getInstance().getElapsedTime() > 0) {
                    YesNoDialog dialog = new YesNoDialog(RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_ASK_RESET));
                    dialog.setYesListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            SpeedoData.getInstance().start();
                            if (AbstractRalroVikActivity.getRalroVik() != null) AbstractRalroVikActivity.getRalroVik().showModule(); // TODO better listener
                        }
                    });
                    dialog.showNegativeButton();
                    dialog.show();
                } else {
                    SpeedoData.getInstance().start();
                }
                // This redraw runs right after the click. In the dialog case it happens before the
                // user answers, and the yes listener redraws again after starting.
                if (AbstractRalroVikActivity.getRalroVik() != null) AbstractRalroVikActivity.getRalroVik().showModule(); // TODO better listener
            }
        });
        buttons.add(speedoStartStop);
        
        AtorImageButton speedoPauseResume;
        // The pause/resume icon uses the same started flag as the start/stop icon.
        if (started) {
            speedoPauseResume = ModuleHelper.getActionButton(pActivity, "b_pause96");
        } else {
            speedoPauseResume = ModuleHelper.getActionButton(pActivity, "b_play96");
        }
        speedoPauseResume.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Pauses when running and resumes otherwise.
                if (SpeedoData.getInstance().isStarted()) {
                    SpeedoData.getInstance().pause();
                } else {
                    SpeedoData.getInstance().resume();                    
                }
                if (AbstractRalroVikActivity.getRalroVik() != null) AbstractRalroVikActivity.getRalroVik().showModule(); // TODO better listener
            }
        });
        buttons.add(speedoPauseResume);
        
        final AtorImageButton speedoReset = ModuleHelper.getActionButton(pActivity, "b_reset96");
        // After confirmation this clears GPS, map, GPX log and speedo data, then starts a new
        // session at once. Unlike the other buttons, it makes no showModule call.
        speedoReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                YesNoDialog dialog = new YesNoDialog(RalroVikApp.getStringStatic(R.string.DISP_SPEEDO_ASK_RESET));
                dialog.setYesListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        GpsData.getInstance().reset();
                        MapDataAndroid.getInstance().reset();
                        GpxLogger.getInstance().reset();
                        SpeedoData.getInstance().reset();
                        // start follows reset, so the session is running again as soon as the
                        // reset completes.
                        SpeedoData.getInstance().start(); // restart!
                    }
                });
                dialog.showNegativeButton();
                dialog.show();
            }
        });
        buttons.add(speedoReset);
        
        return buttons;
    }

    /**
     * Gets information View
     */
    public View getView(final AbstractRalroVikActivity pActivity) {
        // inflate view from XML
        final View view = pActivity.getLayoutInflater().inflate(R.layout.speedo, null);

        // get and set initial data
        gaugeView = (ValueGaugeView) view.findViewById(R.id.gaugeView);
        // findViewById returns null when the layout has no such id, and onDataUpdated skips any
        // field left null.
        kmHAvgView = (TextView) view.findViewById(R.id.avgspeedkmh);
        minKmAvgView = (TextView) view.findViewById(R.id.avgspeedminkm);
        maxKmHView = (TextView) view.findViewById(R.id.speedmaxkmh);
        timeView  = (TextView) view.findViewById(R.id.time);
        altView = (TextView) view.findViewById(R.id.altitude);
        altMaxView = (TextView) view.findViewById(R.id.altitudeMax);
        altMinView = (TextView) view.findViewById(R.id.altitudeMin);
        altDiffView = (TextView) view.findViewById(R.id.altitudeDiff);
        altDiffPressureView = (TextView) view.findViewById(R.id.altitudeDiffPressure);
        altDiffPressureViewRow = (TableRow) view.findViewById(R.id.altitudeDiffPressureRow);
        // Fills the freshly bound views at once instead of waiting for the next data update.
        onDataUpdated();
        return view;
    }
    
    /**
     * Every bound view is refreshed from the singletons; each block formats one value, sets the
     * text and invalidates the view. Any exception thrown while doing so is caught and logged at
     * the end.
     */
    public void onDataUpdated() {
        try {
            Logger.trace(CLASS_NAME, "onDataUpdated", "start");
            // Missing configuration falls back to 0, which means meters.
            final int unit = RalroVikFactory.getInstance().getConfig().getIntValue("unit", 0);
            if (speedView != null) {
                String formatedSpeed = new DecimalFormat("0.00").format(GpsData.getInstance().getSpeedKmh());
                speedView.setText(formatedSpeed);
                speedView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "speed invalidated");
            }
            
            if (kmHAvgView != null) {
                // Two decimals, so an average of 23.456 km/h shows as "23.46".
                String formatedSpeed = new DecimalFormat("0.00").format(SpeedoData.getInstance().getAverageSpeedKmH());
                kmHAvgView.setText(formatedSpeed);
                kmHAvgView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "kmHAvgView invalidated");
            }

            if (minKmAvgView != null) {
                // Average pace in seconds per kilometer is split by truncation into minutes and
                // seconds, so 245.7 becomes 4 and 5 and shows as "4:05".
                double dAvg = SpeedoData.getInstance().getAverageSpeedSecKm();
                String formatedSpeed = String.format(FORMAT_MIN_SEC, (int) (dAvg/60), (int) (dAvg%60));
                minKmAvgView.setText(formatedSpeed);
                minKmAvgView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "minKmAvgView invalidated");
            }
            
            if (maxKmHView != null) {
                String formatedSpeed = new DecimalFormat("0.00").format(SpeedoData.getInstance().getSpeedKmhMax());
                maxKmHView.setText(formatedSpeed);
                maxKmHView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "max speed invalidated");
            }
            
            if (distanceView != null) {
                String formatedDistance = new DecimalFormat("0").format(SpeedoData.getInstance().getDistanceMeter());
                distanceView.setText(formatedDistance);
                distanceView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "distance invalidated");
            }
            if (timeView != null) {
                DecimalFormat formatTime = new DecimalFormat("00");
                // Elapsed milliseconds become whole seconds and are then split. For example,
                // 3725000 ms gives 3725 s, which is 5 seconds, 2 minutes and 1 hour, shown as
                // "01:02:05".
                int time = (int) SpeedoData.getInstance().getElapsedTime() / 1000;
                int secs = time % 60;
                int mins = (time / 60) % 60;
                int hours = (time / 60) / 60;
                StringBuffer timeText = new StringBuffer();
                // The hours field appears only when it is non-zero, so 125 s shows as "02:05".
                if (hours > 0) timeText.append(formatTime.format(hours)).append(':');
                timeText.append(formatTime.format(mins)).append(':').append(formatTime.format(secs));
                timeView.setText(timeText);
                timeView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "time invalidated");
            }
            if (altView != null) {
                DecimalFormat format = new DecimalFormat("0.0");
                String alt;
                // With unit 0 the filtered altitude is shown in meters. Otherwise it is multiplied
                // by 3.2808399 feet per meter, so 100 m shows as "328.1".
                if (unit == 0) {
                    alt = format.format(SpeedoData.getInstance().getAltitudeMeterFiltered());
                } else {
                    alt = format.format(SpeedoData.getInstance().getAltitudeMeterFiltered()*3.2808399);
                }
                altView.setText(alt);
                altView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "altitude invalidated");
            }
            if (altMaxView != null) {
                DecimalFormat format = new DecimalFormat("0.0");
                String alt;
                if (unit == 0) {
                    // Maximum and minimum use SpeedoData's own feet getters instead of converting
                    // here.
                    alt = format.format(SpeedoData.getInstance().getAltitudeMeterMax());
                } else {
                    alt = format.format(SpeedoData.getInstance().getAltitudeFeetMax());
                }
                altMaxView.setText(alt);
                altMaxView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeMax invalidated");
            }
            if (altMinView != null) {
                DecimalFormat format = new DecimalFormat("0.0");
                String alt;
                if (unit == 0) {
                    alt = format.format(SpeedoData.getInstance().getAltitudeMeterMin());
                } else {
                    alt = format.format(SpeedoData.getInstance().getAltitudeFeetMin());
                }
                altMinView.setText(alt);
                altMinView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeMin invalidated");
            }
            // The text is total/up/down, each value with one decimal, and a NaN part is replaced
            // by "0.0". For example, NaN, 12.34 and 5 give "0.0/12.3/5.0".
            if (altDiffView != null) {
                DecimalFormat format = new DecimalFormat("0.0");
                String alt;
                if (unit == 0) {
                    alt = "";
                    if (!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiff())) { 
                        alt += format.format(SpeedoData.getInstance().getAltitudeMeterDiff());
                    } else {
                        alt += "0.0";
                    }
                    if (!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffUp())) { 
                        alt += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffUp());
                    } else {
                        alt += "/0.0";
                    }
                    if (!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffDown())) { 
                        alt += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffDown());
                    } else {
                        alt += "/0.0";
                    }
                } else {
                    alt = "";
                    if (!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiff())) { 
                        alt += format.format(SpeedoData.getInstance().getAltitudeFeetDiff());
                    } else {
                        alt += "0.0";
                    }
                    if (!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffUp())) { 
                        alt += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffUp());
                    } else {
                        alt += "/0.0";
                    }
                    if (!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffDown())) { 
                        alt += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffDown());
                    } else {
                        alt += "/0.0";
                    }
                }
                altDiffView.setText(alt);
                altDiffView.invalidate();
                Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeDiff invalidated");
            }
            if (altDiffPressureView != null) {
                // The pressure-based difference is filled only when the barometer setting is on;
                // otherwise its whole table row is hidden.
                if (ConfigurationAndroid.getInstance().getBooleanValue("sensor.barometer", false)) {
                    DecimalFormat format = new DecimalFormat("0.0");
                    String alt;
                    if (unit == 0) {
                        alt = "";
                        if (!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffPressure())) { 
                            alt += format.format(SpeedoData.getInstance().getAltitudeMeterDiffPressure());
                        } else {
                            alt += "0.0";
                        }
                        if (!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffPressureUp())) { 
                            alt += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffPressureUp());
                        } else {
                            alt += "/0.0";
                        }
                        if (!Float.isNaN(SpeedoData.getInstance().getAltitudeMeterDiffPressureDown())) { 
                            alt += "/" + format.format(SpeedoData.getInstance().getAltitudeMeterDiffPressureDown());
                        } else {
                            alt += "/0.0";
                        }
                    } else {
                        alt = "";
                        if (!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffPressure())) { 
                            alt += format.format(SpeedoData.getInstance().getAltitudeFeetDiffPressure());
                        } else {
                            alt += "0.0";
                        }
                        if (!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffPressureUp())) { 
                            alt += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffPressureUp());
                        } else {
                            alt += "/0.0";
                        }
                        if (!Float.isNaN(SpeedoData.getInstance().getAltitudeFeetDiffPressureDown())) { 
                            alt += "/" + format.format(SpeedoData.getInstance().getAltitudeFeetDiffPressureDown());
                        } else {
                            alt += "/0.0";
                        }
                    }
                    altDiffPressureView.setText(alt);
                    altDiffPressureView.invalidate();
                    Logger.trace(CLASS_NAME, "onDataUpdated", "altitudeDiffPressure invalidated");
                } else {
                    // hide row
                    if (altDiffPressureViewRow != null) {
                        altDiffPressureViewRow.setVisibility(View.GONE);
                    }
                }
            }
            // The gauge scale ends at the session's maximum speed. The marker shows the average
            // speed, the needle shows the current GPS speed, and the caption shows the distance in
            // whole meters.
            if (gaugeView != null) {
                gaugeView.setMaxValue((float) SpeedoData.getInstance().getSpeedKmhMax());
                gaugeView.setMarkerValue((float) SpeedoData.getInstance().getAverageSpeedKmH());
                gaugeView.setValue((float) GpsData.getInstance().getSpeedKmh());
                String formatedDistance = new DecimalFormat("0").format(SpeedoData.getInstance().getDistanceMeter());
                gaugeView.setInformation(formatedDistance);
            }
        } catch (Exception e) {
            // A failure is logged as a warning and is not rethrown to the caller.
            Logger.warn(CLASS_NAME, "onDataUpdated", e);
        }
    }
    
    public String getModuleName() {
        return RalroVikApp.getStringStatic(R.string.MODULE_SPEEDO);
    }

}
