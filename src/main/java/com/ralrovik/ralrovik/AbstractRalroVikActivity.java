package com.ralrovik.ralrovik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralrovik.ble.BleSensorsService;
import com.ralrovik.ralrovik.ble.RalroVikBleSensorListener;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.PreferencesDialog;
import com.ralrovik.ralrovik.dialog.TooltipDialog;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.map.MapImageDatabaseServiceAndroid;
import com.ralrovik.ralrovik.modules.BarometerModule;
import com.ralrovik.ralrovik.modules.CompassModule;
import com.ralrovik.ralrovik.modules.ConfigModule;
import com.ralrovik.ralrovik.modules.GpxModule;
import com.ralrovik.ralrovik.modules.HeartrateModule;
import com.ralrovik.ralrovik.modules.HelpModule;
import com.ralrovik.ralrovik.modules.MainMenuModule;
import com.ralrovik.ralrovik.modules.MapModule;
import com.ralrovik.ralrovik.modules.NmeaModule;
import com.ralrovik.ralrovik.modules.PosfinderModule;
import com.ralrovik.ralrovik.modules.PositionsharingModule;
import com.ralrovik.ralrovik.modules.RalroVikModule;
import com.ralrovik.ralrovik.modules.SatelliteModule;
import com.ralrovik.ralrovik.modules.SearchModule;
import com.ralrovik.ralrovik.modules.SpeechModule;
import com.ralrovik.ralrovik.modules.SpeedoModule;
import com.ralrovik.ralrovik.modules.TemperatureModule;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik.speech.SpeechService;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.PermissionRequester;
import com.ralrovik.libator.SelectConfigDirectoryActivity;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The activity of the app. It hosts the modules, one instance each: the module's view in the
 * content area, its action buttons in the action bar, the main menu first. The menu and the module
 * bar open a module through the on...View handlers (android:onClick in the layouts).
 */
public abstract class AbstractRalroVikActivity extends Activity {
    private static final String CLASS_NAME = AbstractRalroVikActivity.class.getName();

    /** the current activity */
    private static AbstractRalroVikActivity ralroVik = null;

    /** the modules by class */
    private final Hashtable<Class<? extends RalroVikModule>, RalroVikModule> modules =
            new Hashtable<Class<? extends RalroVikModule>, RalroVikModule>();

    /** the module shown */
    private RalroVikModule actualModule = null;

    /** whether the start dialog was shown by this activity */
    private boolean startDialogShown = false;

    public static AbstractRalroVikActivity getRalroVik() {
        return ralroVik;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(CLASS_NAME, "onCreate", "start");
        ralroVik = this;
        setContentView(R.layout.main);
        actualModule = getModule(MainMenuModule.class);
    }

    /**
     * The start: storage permission, then the data folder (chosen in SelectConfigDirectoryActivity
     * when none exists), then screen settings, the module and, once, the first-start settings or a
     * tooltip.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ralroVik = this;
        if (!new PermissionRequester(this).requestStoragePermission()) {
            Logger.warn(CLASS_NAME, "onResume", "no storage permission yet");
            return;
        }
        if (Configuration.getExistingDataDirectory(getConfig().getSubdir(), this) == null) {
            Logger.warn(CLASS_NAME, "onResume", "no data directory yet");
            startActivity(new Intent(this, SelectConfigDirectoryActivity.class));
            return;
        }
        // the GPS service (fixes, NMEA, compass) runs once the data folder is known
        startService(new Intent(this, com.ralrovik.ralrovik.gps.GpsServiceAndroid.class));
        if (getConfig().getBooleanValue("ralrovik.screenALwaysOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        switch (MapDataAndroid.getInstance().getScreenOrientation()) {
            case ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
        final android.content.res.Configuration config = getResources().getConfiguration();
        config.fontScale = getConfig().getFloatValue("ator.fontScale", 1.0f);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        showModule();
        if (!startDialogShown) {
            startDialogShown = true;
            startSpeechAndGpx();
            startService(new Intent(this, MapImageDatabaseServiceAndroid.class));
            startFriendsAndBle();
            showStartDialog();
        }
    }

    @Override
    protected void onDestroy() {
        if (ralroVik == this) {
            ralroVik = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (actualModule != null && actualModule != getModule(MainMenuModule.class)) {
            showModule(MainMenuModule.class);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        PermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private ConfigurationAndroid getConfig() {
        return RalroVikFactory.getInstance().getConfig();
    }

    /**
     * the speech service and, in a new process (no GPX file known yet), the GPX files of the last
     * run
     */
    private void startSpeechAndGpx() {
        startService(new Intent(this, SpeechService.class));
        if (GpxFile.getFiles().isEmpty()) {
            GpxFile.loadGpxHistory();
        }
    }

    /**
     * in a new process (no friend known yet) the position-sharing friends of the last run, and with
     * "ble.allowed" the BLE sensor service feeding the app's listener
     */
    private void startFriendsAndBle() {
        if (PositionsharingFriend.getFriends().isEmpty()) {
            PositionsharingFriend.loadFriendsList();
        }
        if (getConfig().getBooleanValue("ble.allowed", false)) {
            startBleSensors(this);
        }
    }

    /**
     * starts the BLE sensor service feeding the app's listener; also when "ble.allowed" is switched
     * on (RalroVikConfiguration)
     */
    public static void startBleSensors(final android.content.Context pContext) {
        pContext.startService(new Intent(pContext, BleSensorsService.class)
                .putExtra(BleSensorsService.EXTRA_LISTENER_CLASSNAME, RalroVikBleSensorListener.class.getName()));
    }

    /**
     * the first time the start settings, later a tooltip while "ralrovik.tooltip.show" is set
     */
    private void showStartDialog() {
        if (RalroVikApp.isShownFirstTime()) {
            new PreferencesDialog(this).show();
        } else if (getConfig().getBooleanValue("ralrovik.tooltip.show", true)) {
            new TooltipDialog().show();
        }
    }

    /**
     * @return the module of that class, made once
     */
    private RalroVikModule getModule(final Class<? extends RalroVikModule> pClass) {
        RalroVikModule module = modules.get(pClass);
        if (module == null) {
            try {
                module = pClass.newInstance();
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            modules.put(pClass, module);
        }
        return module;
    }

    private void showModule(final Class<? extends RalroVikModule> pClass) {
        actualModule = getModule(pClass);
        showModule();
    }

    /**
     * (re)builds the current module: its view in the content area, its action buttons in the bar
     */
    public void showModule() {
        Logger.debug(CLASS_NAME, "showModule", "module: " + getActualModuleName());
        final ViewGroup content = (ViewGroup) findViewById(R.id.moduleContent);
        final LinearLayout actionMenuBar = (LinearLayout) findViewById(R.id.actionMenuBar);
        content.removeAllViews();
        actionMenuBar.removeAllViews();
        if (actualModule == null) {
            return;
        }
        final View view = actualModule.getView(this);
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        final Vector<AtorImageButton> buttons = actualModule.getActionButtons(this);
        if (buttons != null) {
            for (final AtorImageButton button : buttons) {
                actionMenuBar.addView(button);
            }
        }
    }

    /**
     * shows the settings module at the given page
     */
    public void showConfigModule(final int pPage) {
        ((ConfigModule) getModule(ConfigModule.class)).setPage(pPage);
        showModule(ConfigModule.class);
    }

    /**
     * @return the name of the module shown, null when none
     */
    public String getActualModuleName() {
        return (actualModule == null) ? null : actualModule.getModuleName();
    }

    /**
     * new data: hands on to the current module
     */
    public void onDataUpdated(final boolean pCheckTime) {
        if (actualModule != null) {
            actualModule.onDataUpdated();
        }
    }

    /**
     * @return false: this activity has no sliding menu
     */
    public boolean isSlidingMenuLeftShown() {
        return false;
    }

    /**
     * @return true when the active network is a mobile one
     */
    public boolean isMobile() {
        return RalroVikFactory.getInstance().isMobile();
    }

    // the module handlers of the main menu and the module bar

    public void onMainMenuView(final View pView) {
        showModule(MainMenuModule.class);
    }

    public void onSpeedoView(final View pView) {
        showModule(SpeedoModule.class);
    }

    public void onMapView(final View pView) {
        showModule(MapModule.class);
    }

    public void onCompassView(final View pView) {
        showModule(CompassModule.class);
    }

    public void onSatelliteView(final View pView) {
        showModule(SatelliteModule.class);
    }

    public void onNmeaView(final View pView) {
        showModule(NmeaModule.class);
    }

    public void onPosfinderView(final View pView) {
        showModule(PosfinderModule.class);
    }

    public void onBarometerView(final View pView) {
        showModule(BarometerModule.class);
    }

    public void onTemperatureView(final View pView) {
        showModule(TemperatureModule.class);
    }

    public void onHeartrateView(final View pView) {
        showModule(HeartrateModule.class);
    }

    public void onGpxView(final View pView) {
        showModule(GpxModule.class);
    }

    public void onSpeechView(final View pView) {
        showModule(SpeechModule.class);
    }

    public void onSearchView(final View pView) {
        showModule(SearchModule.class);
    }

    public void onPositionsharingView(final View pView) {
        showModule(PositionsharingModule.class);
    }

    public void onConfigView(final View pView) {
        showModule(ConfigModule.class);
    }

    public void onHelpView(final View pView) {
        showModule(HelpModule.class);
    }
}
