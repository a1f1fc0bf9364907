package com.ralrovik.ralrovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralrovik.ralrovik.modules.RalroVikModule;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.PermissionRequester;
import com.ralrovik.libator.SelectConfigDirectoryActivity;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The activity of the app. It hosts the modules, one instance each: the module's view in the
 * content area, its action buttons in the action bar, the main menu first. The menu and the module
 * bar open a module through the on...View handlers (android:onClick in the layouts). Modules and
 * the start dialogs are created by class name, so the activity has no compile-time link to them.
 */
public abstract class AbstractRalroVikActivity extends Activity {
    private static final String CLASS_NAME = AbstractRalroVikActivity.class.getName();

    private static final String MODULE_PACKAGE = "com.ralrovik.ralrovik.modules.";
    private static final String DIALOG_PACKAGE = "com.ralrovik.ralrovik.dialog.";

    /** the current activity */
    private static AbstractRalroVikActivity ralroVik = null;

    /** the modules by class name */
    private final Hashtable<String, RalroVikModule> modules = new Hashtable<String, RalroVikModule>();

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
        actualModule = getModule("MainMenuModule");
    }

    /**
     * The start: storage permission, then the data folder (chosen in SelectConfigDirectoryActivity
     * when none exists), then the module and, once, the first-start settings or a tooltip.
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
        if (getConfig().getBooleanValue("ralrovik.screenALwaysOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        final android.content.res.Configuration config = getResources().getConfiguration();
        config.fontScale = getConfig().getFloatValue("ator.fontScale", 1.0f);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        showModule();
        if (!startDialogShown) {
            startDialogShown = true;
            startSpeechAndGpx();
            startService(new Intent().setClassName(this, "com.ralrovik.ralrovik.map.MapImageDatabaseServiceAndroid"));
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
        if (actualModule != null && actualModule != getModule("MainMenuModule")) {
            showModule("MainMenuModule");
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
     * run (both by class name, see above)
     */
    private void startSpeechAndGpx() {
        startService(new Intent().setClassName(this, "com.ralrovik.ralrovik.speech.SpeechService"));
        try {
            final Class<?> gpxFile = Class.forName("com.ralrovik.ralrovik.gpx.GpxFile");
            if (((java.util.List<?>) gpxFile.getMethod("getFiles").invoke(null)).isEmpty()) {
                gpxFile.getMethod("loadGpXHistory").invoke(null);
            }
        } catch (final Throwable e) {
            Logger.warn(CLASS_NAME, "startSpeechAndGpx", e);
        }
    }

    /**
     * in a new process (no friend known yet) the position-sharing friends of the last run, and with
     * "ble.allowed" the BLE sensor service feeding the app's listener (both by class name, see above)
     */
    private void startFriendsAndBle() {
        try {
            final Class<?> friend = Class.forName("com.ralrovik.ralrovik.positionsharing.PositionsharingFriend");
            if (((java.util.List<?>) friend.getMethod("getFriends").invoke(null)).isEmpty()) {
                friend.getMethod("loadFriendsList").invoke(null);
            }
        } catch (final Throwable e) {
            Logger.warn(CLASS_NAME, "startFriendsAndBle", e);
        }
        if (getConfig().getBooleanValue("ble.allowed", false)) {
            startService(new Intent().setClassName(this, "com.ralrovik.ble.BleSensorsService")
                    .putExtra("listener", "com.ralrovik.ralrovik.ble.RalroVikBleSensorListener"));
        }
    }

    /**
     * the first time the start settings, later a tooltip while "ralrovik.tooltip.show" is set
     */
    private void showStartDialog() {
        try {
            if (RalroVikApp.isShownFirstTime()) {
                ((Dialog) Class.forName(DIALOG_PACKAGE + "PreferencesDialog").getConstructor(Context.class)
                        .newInstance(this)).show();
            } else if (getConfig().getBooleanValue("ralrovik.tooltip.show", true)) {
                ((InformationDialog) Class.forName(DIALOG_PACKAGE + "TooltipDialog").newInstance()).show();
            }
        } catch (final Throwable e) {
            Logger.warn(CLASS_NAME, "showStartDialog", e);
        }
    }

    /**
     * @return the module of that class in the modules package, made once; null when it is absent
     */
    private RalroVikModule getModule(final String pClassName) {
        RalroVikModule module = modules.get(pClassName);
        if (module == null) {
            try {
                module = (RalroVikModule) Class.forName(MODULE_PACKAGE + pClassName).newInstance();
                modules.put(pClassName, module);
            } catch (final Throwable e) {
                Logger.warn(CLASS_NAME, "getModule", e);
            }
        }
        return module;
    }

    private void showModule(final String pClassName) {
        final RalroVikModule module = getModule(pClassName);
        if (module != null) {
            actualModule = module;
            showModule();
        }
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
        final RalroVikModule module = getModule("ConfigModule");
        if (module != null) {
            try {
                module.getClass().getMethod("setPage", int.class).invoke(module, pPage);
            } catch (final Throwable e) {
                Logger.warn(CLASS_NAME, "showConfigModule", e);
            }
            actualModule = module;
            showModule();
        }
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
        showModule("MainMenuModule");
    }

    public void onSpeedoView(final View pView) {
        showModule("SpeedoModule");
    }

    public void onMapView(final View pView) {
        showModule("MapModule");
    }

    public void onCompassView(final View pView) {
        showModule("CompassModule");
    }

    public void onSatelliteView(final View pView) {
        showModule("SatelliteModule");
    }

    public void onNmeaView(final View pView) {
        showModule("NmeaModule");
    }

    public void onPosfinderView(final View pView) {
        showModule("PosfinderModule");
    }

    public void onBarometerView(final View pView) {
        showModule("BarometerModule");
    }

    public void onTemperatureView(final View pView) {
        showModule("TemperatureModule");
    }

    public void onHeartrateView(final View pView) {
        showModule("HeartrateModule");
    }

    public void onGpxView(final View pView) {
        showModule("GpxModule");
    }

    public void onSpeechView(final View pView) {
        showModule("SpeechModule");
    }

    public void onSearchView(final View pView) {
        showModule("SearchModule");
    }

    public void onPositionsharingView(final View pView) {
        showModule("PositionsharingModule");
    }

    public void onConfigView(final View pView) {
        showModule("ConfigModule");
    }

    public void onHelpView(final View pView) {
        showModule("HelpModule");
    }
}
