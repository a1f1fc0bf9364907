package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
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

    private ActivityController<RalroVikActivity> controller;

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

    /** the last row whose title starts with the text */
    private ViewGroup row(final String pTitle) {
        ViewGroup found = null;
        for (final View view : content().getTouchables()) {
            final ViewGroup row = (ViewGroup) view.getParent();
            final TextView title = row.findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(pTitle)) {
                found = row;
            }
        }
        if (found == null) {
            throw new AssertionError("no row " + pTitle);
        }
        return found;
    }

    private Class<?> dialogOf(final int pPage, final String pTitle) {
        controller.get().showConfigModule(pPage);
        click(row(pTitle), R.id.button);
        return ShadowDialog.getLatestDialog().getClass();
    }

    private void click(final View pRow, final int pId) {
        pRow.findViewById(pId).performClick();
        AppStart.idle();
    }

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
        for (final String header : headers) {
            bar.getChildAt(1).performClick();
            assertTrue(header, shows(header));
        }
        bar.getChildAt(0).performClick();
        assertTrue(shows("Page 9/9"));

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
        click(row("Screen always on"), R.id.button);
        click(row("Font scale"), R.id.plus);
        assertEquals("1.1", ((TextView) row("Font scale").findViewById(R.id.value)).getText().toString());
        controller.get().showConfigModule(1);
        click(row("Zoom step"), R.id.plus);
        controller.get().showConfigModule(4);
        ((EditText) row("Sharing id").findViewById(R.id.text)).setText("rider7");

        controller = AppStart.restart(controller);
        final int flags = controller.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1.1f, controller.get().getResources().getConfiguration().fontScale, 0.001f);
        assertEquals("rider7", ConfigurationAndroid.getInstance().getValue("positionSharing.id"));
        MapDataAndroid.getInstance().setZoomLevel(10);
        MapDataAndroid.getInstance().zoomIn();
        assertEquals(12, MapDataAndroid.getInstance().getZoomLevel());
    }

    @Test
    public void rowsOpenTheirDialogs() {
        assertEquals(BluetoothLeSelectDialog.class, dialogOf(0, "Bluetooth LE sensors"));
        assertEquals(AtorTrackColorPickerDialog.class, dialogOf(1, "Track colour"));
        assertEquals(PoiDownloadDialog.class, dialogOf(5, "POI databases"));
        ConfigurationAndroid.getInstance().setValue("developer", true);
        assertEquals(OpenAndroMapsDownloadDialog.class, dialogOf(1, "Download maps"));
    }

    @Test
    public void resetRestoresTheDefaultsAndTheFirstStart() throws Exception {
        RalroVikApp.setShownFirstTime(false);
        click(row("Screen always on"), R.id.button);
        assertFalse(ConfigurationAndroid.getInstance().getBooleanValue("ralrovik.screenALwaysOn", true));
        click(row("Reset all settings"), R.id.button);
        assertTrue(ConfigurationAndroid.getInstance().getBooleanValue("ralrovik.screenALwaysOn", true));
        controller = AppStart.restart(controller);
        assertEquals(PreferencesDialog.class, ShadowDialog.getLatestDialog().getClass());
    }

    @Test
    public void helpShowsItsPage() {
        AppStart.openModule(controller.get(), "Help");
        final WebView web = content().findViewById(R.id.helpWebView);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void androidSettingsScreenOpensAndSaves() {
        final Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(RalroVikSettingsActivity.class.getName(), info.activityInfo.name);

        final RalroVikSettingsActivity settings = Robolectric.buildActivity(RalroVikSettingsActivity.class, intent)
                .setup().get();
        final CheckBoxPreference inet = (CheckBoxPreference) settings.findPreference("inet.allowed");
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("inet.allowed", false).commit();
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), inet);
        assertFalse(ConfigurationAndroid.getInstance().getBooleanValue("inet.allowed", true));
    }
}
