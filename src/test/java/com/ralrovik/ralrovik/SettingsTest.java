/*
 * Robolectric tests that start the app through AppStart with the settings module open and then
 * drive it the way a user would, by clicking views found by their row title, by swiping, and by
 * opening dialogs. They check the results in the singletons ConfigurationAndroid and
 * MapDataAndroid, or in the activity's window and resources. Several tests call AppStart.restart,
 * which replaces controller, so that values written in one activity can be checked in a new one.
 * Every click goes through click(), which idles the main looper so that posted work has run before
 * the next assertion.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.ralrovik.data.MapData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.AtorTrackColorPickerDialog;
import com.ralrovik.ralrovik.dialog.BluetoothLeSelectDialog;
import com.ralrovik.ralrovik.dialog.OpenAndroMapsDownloadDialog;
import com.ralrovik.ralrovik.dialog.PoiDownloadDialog;
import com.ralrovik.ralrovik.dialog.PreferencesDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings module's pages and rows, the reset, the help module and Android's settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reassigned by the tests that restart, so content(), row() and dialogOf() always look at the
     * current activity.
     */
    private ActivityController<RalroVikActivity> controller;

    /**
     * Every test begins on the settings module's page 1, which is the General page, as the first
     * test shows.
     */
    @Before
    public void startApp() throws Exception {
        controller = AppStart.start();
        AppStart.openModule(controller.get(), "Settings");
    }

    private View content() {
        return controller.get().findViewById(R.id.moduleContent);
    }

    private boolean shows(final String pText) {
        return AppStart.texts(content()).contains(pText);
    }

    private ViewGroup row(final String pTitle) {
        return AppStart.row(content(), pTitle);
    }

    /**
     * Page numbers here are zero-based: showConfigModule(3) shows "Page 4/9". The page is rebuilt
     * before the row's button is clicked, and ShadowDialog reports the dialog that this click
     * opened last.
     */
    private Class<?> dialogOf(final int pPage, final String pTitle) {
        controller.get().showConfigModule(pPage);
        click(row(pTitle), R.id.button);
        return ShadowDialog.getLatestDialog().getClass();
    }

    /**
     * Idling after the click runs listeners and dialogs the click only posted.
     */
    private void click(final View pRow, final int pId) {
        pRow.findViewById(pId).performClick();
        AppStart.idle();
    }

    /**
     * Sends a bare down and up event 100 ms apart at height 5 with no move events in between. The
     * direction comes only from the two x values: 300 to 50 is a leftward swipe, and 50 to 300 is
     * a rightward one.
     */
    private void swipe(final View pView, final float pFromX, final float pToX) {
        final long t = SystemClock.uptimeMillis();
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pFromX, 5, 0));
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pToX, 5, 0));
    }

    @Test
    public void pagesOpenByButtonsAndBySwipes() {
        assertTrue(shows("Page 1/9"));
        final ViewGroup bar = controller.get().findViewById(R.id.actionMenuBar);
        final String[] headers = {"Map", "Speedometer", "Speech", "Position sharing", "Points of interest",
            "Page 7/9", "Geocaching", "Developer", "General"};
        // Button 1 moves forward one page on each click. Starting on page 1, the nine clicks show
        // pages 2 to 9 and then wrap back to page 1, whose header is "General". Page 7 is checked
        // by its counter text instead of a header.
        for (final String header : headers) {
            bar.getChildAt(1).performClick();
            assertTrue(header, shows(header));
        }
        // Button 0 goes back one page, wrapping from page 1 to page 9.
        bar.getChildAt(0).performClick();
        assertTrue(shows("Page 9/9"));

        // The touches go to the parent of configLayout. From page 9, a leftward swipe wraps
        // forward to page 1 and a rightward swipe wraps back to page 9.
        final View page = (View) content().findViewById(R.id.configLayout).getParent();
        swipe(page, 300, 50);
        assertTrue(shows("Page 1/9"));
        swipe(page, 50, 300);
        assertTrue(shows("Page 9/9"));

        controller.get().showConfigModule(3);
        assertTrue(shows("Page 4/9"));
    }

    @Test
    public void rowsWriteSettingsThatTakeEffectAfterARestart() throws Exception {
        // These rows are on page 1: Screen always on is switched off here, since the window lacks
        // the flag after the restart. One plus on Font scale shows 1.1.
        click(row("Screen always on"), R.id.button);
        click(row("Font scale"), R.id.plus);
        assertEquals("1.1", ((TextView) row("Font scale").findViewById(R.id.value)).getText().toString());
        controller.get().showConfigModule(1);
        // Zoom step is on page 2 and Sharing id is on page 5. The id is only typed in, without
        // pressing any button, and it still reaches positionSharing.id.
        click(row("Zoom step"), R.id.plus);
        controller.get().showConfigModule(4);
        ((EditText) row("Sharing id").findViewById(R.id.text)).setText("rider7");

        // The checks after this line only pass if the new activity applied the stored values when
        // it started.
        controller = AppStart.restart(controller);
        final int flags = controller.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1.1f, controller.get().getResources().getConfiguration().fontScale, 0.001f);
        assertEquals("rider7", ConfigurationAndroid.getInstance().getValue("positionSharing.id"));
        // One plus on Zoom step makes each zoomIn step two levels, so a zoomIn from level 10 gives
        // 12.
        MapDataAndroid.getInstance().setZoomLevel(10);
        MapDataAndroid.getInstance().zoomIn();
        assertEquals(12, MapDataAndroid.getInstance().getZoomLevel());
    }

    @Test
    public void rowsOpenTheirDialogs() {
        assertEquals(BluetoothLeSelectDialog.class, dialogOf(0, "Bluetooth LE sensors"));
        assertEquals(AtorTrackColorPickerDialog.class, dialogOf(1, "Track colour"));
        assertEquals(PoiDownloadDialog.class, dialogOf(5, "POI databases"));
        // This flag is written before dialogOf rebuilds page 2, the Map page, where the Download
        // maps row is then clicked.
        ConfigurationAndroid.getInstance().setValue("developer", true);
        assertEquals(OpenAndroMapsDownloadDialog.class, dialogOf(1, "Download maps"));
    }

    @Test
    public void resetRestoresTheDefaultsAndTheFirstStart() throws Exception {
        // With the first start marked as done, seeing PreferencesDialog after the final restart
        // proves that the reset brought the first start back.
        RalroVikApp.setShownFirstTime(false);
        ConfigurationAndroid.getInstance().setValue("sensor.compasss", true);
        controller.get().showConfigModule(0);
        click(row("Screen always on"), R.id.button);
        // The default passed here is true, so false can only come from the stored value written by
        // the click.
        assertFalse(ConfigurationAndroid.getInstance().getBooleanValue("ralrovik.screenALwaysOn", true));
        ((Spinner) row("Screen orientation").findViewById(R.id.spinner)).setSelection(2);
        ((Spinner) row("Compass").findViewById(R.id.spinner)).setSelection(1);
        // Spinner selections reach their listeners only through the looper, so the two settings
        // change here and not at setSelection. Position 2 is landscape and position 1 is the
        // compass sensor.
        AppStart.idle();
        assertEquals(MapData.ScreenOrientation.ORIENTATION_LANDSCAPE, MapDataAndroid.getInstance().getScreenOrientation());
        assertEquals(MapData.CompassMethod.COMPASS_SENSOR, MapDataAndroid.getInstance().getCompassMethod());
        click(row("Reset all settings"), R.id.button);
        assertTrue(ConfigurationAndroid.getInstance().getBooleanValue("ralrovik.screenALwaysOn", true));
        // After the reset, the compass method is back to GPS and the screen setting is back to
        // true.
        assertEquals(MapData.CompassMethod.COMPASS_GPS, MapDataAndroid.getInstance().getCompassMethod());
        // The page is rebuilt so the spinner shows the value after the reset, not the selection
        // made before it.
        controller.get().showConfigModule(0);
        assertEquals(0, ((Spinner) row("Screen orientation").findViewById(R.id.spinner)).getSelectedItemPosition());
        controller = AppStart.restart(controller);
        // After the restart, the reset orientation has no requested orientation, and the
        // first-start dialog opens again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().getRequestedOrientation());
        assertEquals(PreferencesDialog.class, ShadowDialog.getLatestDialog().getClass());
    }

    @Test
    public void helpShowsItsPage() {
        AppStart.openModule(controller.get(), "Help");
        final WebView web = content().findViewById(R.id.helpWebView);
        // The help module loads its page from the app's assets.
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void androidSettingsScreenShowsAndKeepsTheAppsValues() {
        // Android resolves the app-preferences action, limited to this package, to the app's own
        // settings activity.
        final Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(RalroVikSettingsActivity.class.getName(), info.activityInfo.name);
        final ConfigurationAndroid config = ConfigurationAndroid.getInstance();
        // The app's configuration holds true while the default SharedPreferences hold false. The
        // checked box shows that the screen reads the configuration, and the click writes the
        // toggled value back to it.
        config.setValue("inet.allowed", true);
        config.setValue("positionSharing.id", "kept");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("inet.allowed", false).commit();

        final RalroVikSettingsActivity settings = Robolectric.buildActivity(RalroVikSettingsActivity.class, intent)
                .setup().get();
        final PreferenceScreen screen = settings.getPreferenceScreen();
        final CheckBoxPreference inet = (CheckBoxPreference) settings.findPreference("inet.allowed");
        assertTrue(inet.isChecked());
        inet.performClick(screen);
        assertFalse(config.getBooleanValue("inet.allowed", true));

        final EditTextPreference id = (EditTextPreference) settings.findPreference("positionSharing.id");
        // Cancel runs first, so the second pass still finds "kept". Only the positive button then
        // stores the typed id.
        for (final int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            id.performClick(screen);
            assertEquals("kept", config.getValue("positionSharing.id"));
            id.getEditText().setText("fromAndroidSettings");
            ((AlertDialog) id.getDialog()).getButton(button).performClick();
            AppStart.idle();
        }
        assertEquals("fromAndroidSettings", config.getValue("positionSharing.id"));

        // Tapping the list item at index 2 stores 96. The read uses 72 as its default, so a
        // missing value would fail the check.
        final ListPreference size = (ListPreference) settings.findPreference("ator.iconSize");
        size.performClick(screen);
        final ListView sizes = ((AlertDialog) size.getDialog()).getListView();
        sizes.performItemClick(null, 2, 2);
        size.getDialog().dismiss(); // as the tap on an item posts it
        AppStart.idle();
        assertEquals(96, config.getLongValue("ator.iconSize", 72));
    }
}
