package com.ralrovik.ralrovik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Starts the app inside a Robolectric test the way the launcher does: permissions granted, a data
 * folder in the test's external storage, the stand-in server running with the settings pointing at
 * it, RalroVikActivity launched through an ActivityController. Not a test itself.
 */
public final class AppStart {

    private AppStart() {
    }

    /** mounts the external storage and grants the storage and location permissions the app asks for */
    public static void grantPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** @return the data folder the start finds: ator/ralrovik in the test's external storage */
    public static File dataDir() {
        return new File(Environment.getExternalStorageDirectory(), "ator" + File.separator + "ralrovik");
    }

    /**
     * Makes the data folder and gives the app fresh settings in it: the configuration outlives a
     * test in Robolectric's sandbox, so it is pointed at the folder (as the folder choice does) and
     * reset with the app's own reset command.
     */
    public static File prepareDataDir() {
        final File dir = dataDir();
        dir.mkdirs();
        Configuration.setDataDir(dir.getPath());
        ConfigurationAndroid.getInstance().setValue("!ralrovik.reset", true);
        return dir;
    }

    /**
     * starts the stand-in server once and points the settings at it
     *
     * @return its base URL
     */
    public static String startStubServer() throws IOException {
        final String base = StubServer.start(0);
        pointSettingsAt(base);
        return base;
    }

    /** the settings that name outside servers, on the stand-in; each area adds its keys, one line each */
    public static void pointSettingsAt(final String pBase) {
        final Configuration config = ConfigurationAndroid.getInstance();
        config.setValue("geocaching.com.oauthUrl", pBase + "/geocaching.com/oauth");
        config.setValue("geocaching.com.searchUrl", pBase + "/geocaching.com/api/SearchForGeocaches");
        config.setValue("geocaching.com.waypointLogUrl", pBase + "/geocaching.com/api/CreateFieldNoteAndPublish");
        config.setValue("opencaching.de.url", pBase + "/okapi/");
        config.setValue("poi.download.url.rescuepoints", pBase + "/poi/poi_rettungspunkte.db.gz");
        config.setValue("poi.download.url.osm", pBase + "/poi/poi_osm.db.gz");
        config.setValue("geonames.url", pBase + "/findNearbyWikipediaJSON");
        config.setValue("map.openandromaps.url", pBase + "/map/openandromaps/");
        config.setValue("positionSharing.url", pBase + "/positionsharing/api/sendposition.php");
        com.ralrovik.stubs.MapStub.useStandIn(pBase);
    }

    /** launches the launcher activity and lets the main looper run */
    public static ActivityController<RalroVikActivity> launch() {
        final ActivityController<RalroVikActivity> controller = Robolectric.buildActivity(RalroVikActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * the whole start on fresh settings: permissions, data folder, stand-in server, launcher (the
     * first-start dialog is left open)
     */
    public static ActivityController<RalroVikActivity> start() throws IOException {
        grantPermissions();
        com.ralrovik.stubs.BleDeviceStub.install(RuntimeEnvironment.getApplication());
        prepareDataDir();
        startStubServer();
        return launch();
    }

    /** ends the activity and starts it again as a new process would */
    public static ActivityController<RalroVikActivity> restart(final ActivityController<RalroVikActivity> pController)
            throws ReflectiveOperationException {
        pController.pause().stop().destroy();
        idle();
        newProcess();
        return launch();
    }

    /**
     * drops what a process ends with: the configuration is made anew from its file and the data
     * folder is looked up again
     */
    public static void newProcess() throws ReflectiveOperationException {
        setStatic(ConfigurationAndroid.class, "instance", null);
        setStatic(Configuration.class, "dataDir", null);
    }

    private static void setStatic(final Class<?> pClass, final String pName, final Object pValue)
            throws ReflectiveOperationException {
        final Field field = pClass.getDeclaredField(pName);
        field.setAccessible(true);
        field.set(null, pValue);
    }

    /** runs what is posted to the main looper */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** lets the main looper and the app's threads run until the condition holds, at most pSeconds */
    public static void waitFor(final int pSeconds, final java.util.concurrent.Callable<Boolean> pCondition)
            throws Exception {
        final long end = System.currentTimeMillis() + pSeconds * 1000L;
        while (!pCondition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + pSeconds + " s");
            }
            idle();
            Thread.sleep(50);
        }
    }

    /**
     * opens a module by its name as the main menu shows it (the button's description)
     */
    public static void openModule(final AbstractRalroVikActivity pActivity, final String pName) {
        pActivity.onMainMenuView(null);
        final ArrayList<View> found = new ArrayList<View>();
        pActivity.findViewById(R.id.moduleContent).findViewsWithText(found, pName, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (final View view : found) {
            if (pName.contentEquals(view.getContentDescription())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no module in the menu: " + pName);
    }

    /** @return the last settings row below the view whose title starts with the text */
    public static android.view.ViewGroup row(final View pView, final String pTitle) {
        android.view.ViewGroup found = null;
        for (final View view : pView.getTouchables()) {
            final android.view.ViewGroup row = (android.view.ViewGroup) view.getParent();
            final android.widget.TextView title = row.findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(pTitle)) {
                found = row;
            }
        }
        if (found == null) {
            throw new AssertionError("no row " + pTitle);
        }
        return found;
    }

    /** @return the texts and button descriptions shown below the view, in order */
    public static ArrayList<String> texts(final View pView) {
        final ArrayList<String> texts = new ArrayList<String>();
        collectTexts(pView, texts);
        return texts;
    }

    private static void collectTexts(final View pView, final ArrayList<String> pTexts) {
        if (pView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (pView instanceof android.widget.TextView && ((android.widget.TextView) pView).getText().length() > 0) {
            pTexts.add(((android.widget.TextView) pView).getText().toString());
        } else if (pView.getContentDescription() != null) {
            pTexts.add(pView.getContentDescription().toString());
        }
        if (pView instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) pView;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), pTexts);
            }
        }
    }

    /** @return the texts of the activity's window */
    public static ArrayList<String> texts(final Activity pActivity) {
        return texts(pActivity.getWindow().getDecorView());
    }
}
