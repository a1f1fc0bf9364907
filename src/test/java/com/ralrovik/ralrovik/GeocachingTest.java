/*
 * Exercises cache loading, sign-in, cache details and log sending for two geocaching services
 * under Robolectric, against servers started by AppStart.startStubServer whose received logs
 * GeocachingComStub.LOGS and OkapiStub.LOGS expose. Each test starts on the map module centred on
 * a fixed point with every access token set to NONE_VALUE, then acts as a user: a long press opens
 * the map popup, its entries open a service's config dialog, and sign-in runs the OAuth page
 * through a real HTTP request whose redirect goes to the WebView client. Loaded caches are found
 * by code in MapDataAndroid, tapped on the map to open PoiDetailActivity, and checked through its
 * action buttons and WebView content. Helpers search view trees depth first by text, class or icon
 * name.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.geocaching.GcDatabaseAndroid;
import com.ralrovik.ralrovik.geocaching.GeocachingComAddLogDialog;
import com.ralrovik.ralrovik.geocaching.GeocachingComConfigDialog;
import com.ralrovik.ralrovik.geocaching.GeocachingComOauthDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeAddLogDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeConfigDialog;
import com.ralrovik.ralrovik.geocaching.OpencachingDeOauthDialog;
import com.ralrovik.ralrovik.geocaching.PoiGeoCache;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.stubs.GeocachingComStub;
import com.ralrovik.stubs.OkapiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GeocachingTest {
    /**
     * Captured when the class loads so tearDown can put back the zone that one test replaces.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private RalroVikActivity activity;
    private MapView mapView;

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
    }

    // ----------------------------------------------------------------- helpers

    /** the app's start on fresh settings, then the map module centred where the stand-ins keep caches */
    private void startOnMap() throws Exception {
        AppStart.grantPermissions();
        AppStart.prepareDataDir();
        AppStart.startStubServer();
        RalroVikApp.setShownFirstTime(false);
        final ConfigurationAndroid config = ConfigurationAndroid.getInstance();
        config.setValue("ralrovik.tooltip.show", false);
        // no tiles: this test is about the caches
        config.setValue("inet.allowed", false);
        config.setValue("poi.autoload", false);
        // NONE_VALUE in all three token settings is the value signInAndLoad waits to see replaced,
        // so each test begins signed out.
        config.setValue("geocaching.com.accessToken", "NONE_VALUE");
        config.setValue("opencaching.de.accessToken", "NONE_VALUE");
        config.setValue("opencaching.de.accessTokenSecret", "NONE_VALUE");
        activity = AppStart.launch().get();
        AppStart.openModule(activity, activity.getString(R.string.MODULE_MAP));
        mapView = (MapView) activity.findViewById(R.id.mapView);
        // Measuring and then laying out at 480 by 640 gives the map its size, so the touches at
        // 240, 320 hit its centre.
        mapView.measure(0, 0);
        mapView.layout(0, 0, 480, 640);
        // Emptying the POI list and setting the centre after the launch keeps caches of earlier
        // tests out of the checks and makes loads search around this point.
        MapDataAndroid.getInstance().clearPois();
        MapDataAndroid.getInstance().setCenterPosition(50.11, 8.68);
    }

    private void draw() {
        // Draws into an off-screen bitmap of the map's laid-out size; tapCache relies on drawing
        // to place the POIs.
        mapView.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
    }

    private static void touch(final View pView, final int pAction, final float pX, final float pY) {
        // Each event gets the current uptime as both its down time and its event time, with meta
        // state 0.
        final long t = SystemClock.uptimeMillis();
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t, pAction, pX, pY, 0));
    }

    /** long press on the map, then the popup's entries in turn */
    private void popup(final String... pEntries) throws Exception {
        touch(mapView, MotionEvent.ACTION_DOWN, 240, 320);
        // The press is held for 1600 ms of real time, which the map must read as a long press for
        // the popup to appear.
        Thread.sleep(1600);
        draw();
        touch(mapView, MotionEvent.ACTION_UP, 240, 320);
        for (final String entry : pEntries) {
            // Each entry is found by its exact text in the popup that is latest at that moment, so
            // an entry ending in " >" opens the popup in which the following entry is searched.
            final View button = find(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                    entry);
            // A down and up at (1, 1) in the button's own coordinates lands inside it as a tap.
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            touch(button, MotionEvent.ACTION_UP, 1, 1);
            // Idling lets the popup or dialog the entry opens appear before the next entry is
            // searched.
            AppStart.idle();
        }
    }

    /** the view showing the text */
    private static View find(final View pRoot, final String pText) {
        // contentEquals compares the text as a CharSequence, so styled text still matches by its
        // characters.
        if (pRoot instanceof TextView && pText.contentEquals(((TextView) pRoot).getText())) {
            return pRoot;
        }
        // Depth first in child order: the first match wins, null means no view in the tree shows
        // the text, and the loop condition ends at once for a view that is not a group.
        for (int i = 0; pRoot instanceof ViewGroup && i < ((ViewGroup) pRoot).getChildCount(); i++) {
            final View found = find(((ViewGroup) pRoot).getChildAt(i), pText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T> T first(final View pRoot, final Class<T> pClass) {
        // Same depth-first search as find, matching by class instead of text, so the outermost and
        // earliest match is returned.
        if (pClass.isInstance(pRoot)) {
            return pClass.cast(pRoot);
        }
        for (int i = 0; pRoot instanceof ViewGroup && i < ((ViewGroup) pRoot).getChildCount(); i++) {
            final T found = first(((ViewGroup) pRoot).getChildAt(i), pClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** the comment field of a log dialog, below the name, the log type and the date */
    private static EditText comment(final View pLog) {
        final ViewGroup layout = (ViewGroup) pLog.findViewById(R.id.geocachingLayout);
        // The comment field is taken as the last child of geocachingLayout, so a view added after
        // it would be returned instead.
        return (EditText) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** the action button with the icon */
    private static View button(final View pRoot, final String pIcon) throws Exception {
        final ViewGroup bar = (ViewGroup) pRoot.findViewById(R.id.actionMenuBar);
        // The icon name is a private field of AtorImageButton, read by reflection; when no button
        // carries the icon the method returns null and the caller's performClick throws.
        final java.lang.reflect.Field name = com.ralrovik.libator.widget.AtorImageButton.class.getDeclaredField("iconName");
        name.setAccessible(true);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (pIcon.equals(name.get(bar.getChildAt(i)))) {
                return bar.getChildAt(i);
            }
        }
        return null;
    }

    private static Dialog dialog(final Class<?> pClass) throws Exception {
        // Waits until the latest dialog is of the class and showing, then returns that dialog.
        AppStart.waitFor(10, () -> pClass.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** the sign-in page as the user's browser goes through it: it sends the browser on to the callback */
    private static void signIn(final Class<?> pDialogClass) throws Exception {
        final WebView web = first(dialog(pDialogClass).getWindow().getDecorView(), WebView.class);
        // The page the OAuth dialog's WebView was told to load is fetched over a real HTTP
        // connection to the server started in startOnMap.
        final HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 status and its Location header stay visible.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The redirect target goes to the WebView client's shouldOverrideUrlLoading, as the
        // WebView would pass it on when navigating.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
    }

    private static Poi loaded(final String pCode) {
        // Holds the list's monitor while iterating, so code that locks the same list cannot change
        // it during the search.
        synchronized (MapDataAndroid.getInstance().getPois()) {
            for (final Poi poi : MapDataAndroid.getInstance().getPois()) {
                if (pCode.equals(poi.getIdentifier())) {
                    return poi;
                }
            }
        }
        return null;
    }

    /** both sign-ins through the map popup and the config dialogs, then both loads */
    private void signInAndLoad(final int pEntry, final Class<?> pConfig, final Class<?> pSignIn,
            final String pToken, final String pCode) throws Exception {
        // With no token stored, this first round through the popup and the config dialog's yes
        // button leads to the sign-in dialog.
        popup(activity.getString(R.string.DISP_MAP_MENU_POI) + " >", activity.getString(pEntry));
        button(dialog(pConfig).getWindow().getDecorView(), "b_yes96").performClick();
        signIn(pSignIn);
        // The default NONE_VALUE passed to getValue also covers a missing key, so the wait ends
        // only once a real token value is stored.
        AppStart.waitFor(10, () -> !"NONE_VALUE".equals(ConfigurationAndroid.getInstance().getValue(pToken, "NONE_VALUE")));
        // With the token stored, the same entry and yes button now start the load, and the wait
        // ends once the given code is among the loaded POIs.
        popup(activity.getString(R.string.DISP_MAP_MENU_POI) + " >", activity.getString(pEntry));
        button(dialog(pConfig).getWindow().getDecorView(), "b_yes96").performClick();
        AppStart.waitFor(10, () -> loaded(pCode) != null);
    }

    /** how many dialogs shown so far hold the text in one of theirs */
    private static int shownDialogs(final String pText) {
        int count = 0;
        // Counts every dialog shown since the test began, not only those still showing, so a count
        // of 1 means the message appeared once.
        for (final Dialog shown : ShadowDialog.getShownDialogs()) {
            if (AppStart.texts(shown.getWindow().getDecorView()).toString().contains(pText)) {
                count++;
            }
        }
        return count;
    }

    /** taps the cache on the map and returns the detail view it opens */
    private PoiDetailActivity tapCache(final String pCode) throws Exception {
        final Poi poi = loaded(pCode);
        // Centring on the cache at zoom 18 puts it under the tap at the map's middle.
        MapDataAndroid.getInstance().setCenterPosition(poi.getLatitude(), poi.getLongitude());
        MapDataAndroid.getInstance().setZoomLevel(18);
        Intent intent = null;
        // the map places its POIs when it draws them
        for (int i = 0; i < 5 && intent == null; i++) {
            draw();
            touch(mapView, MotionEvent.ACTION_DOWN, 240, 320);
            touch(mapView, MotionEvent.ACTION_UP, 240, 320);
            AppStart.idle();
            // Up to five rounds of draw and tap, ending as soon as a started activity is recorded;
            // after five empty rounds the intent stays null and the next line throws.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(PoiDetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the detail activity through its lifecycle up to resumed, with the intent the
        // tap produced.
        return Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();
    }

    // ----------------------------------------------------------------- jobs

    @Test
    public void geocachingComSignsInAndLoadsTheCachesAroundTheCentre() throws Exception {
        startOnMap();
        signInAndLoad(R.string.DISP_MAP_MENU_GEOCACHING_COM_LOAD_INET, GeocachingComConfigDialog.class,
                GeocachingComOauthDialog.class, "geocaching.com.accessToken", "GC3PALM");
        // GC3PALM ended the wait; GC1MAIN and GC2ROEM must also be loaded, GC4KASS must not, and
        // the database must hold exactly three GC codes.
        assertNotNull(loaded("GC1MAIN"));
        assertEquals("cacheMysti", ((PoiGeoCache) loaded("GC2ROEM")).getType());
        assertEquals(null, loaded("GC4KASS"));
        assertEquals(3, GcDatabaseAndroid.getInstance().findPois("GC*").size());
    }

    @Test
    public void geocachingComShowsTheCachesWhereNoDataFolderIsSet() throws Exception {
        startOnMap();
        // a new process that finds no data folder: the caches are shown, not stored
        final java.lang.reflect.Field instance = GcDatabaseAndroid.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        ConfigurationAndroid.getInstance().setValue("ator.dataDir", (String) null);
        signInAndLoad(R.string.DISP_MAP_MENU_GEOCACHING_COM_LOAD_INET, GeocachingComConfigDialog.class,
                GeocachingComOauthDialog.class, "geocaching.com.accessToken", "GC3PALM");
        assertNotNull(loaded("GC1MAIN"));
    }

    @Test
    public void opencachingDeSignsInAndLoadsTheCachesAroundTheCentre() throws Exception {
        startOnMap();
        signInAndLoad(R.string.DISP_MAP_MENU_OPENCACHING_DE_LOAD_INET, OpencachingDeConfigDialog.class,
                OpencachingDeOauthDialog.class, "opencaching.de.accessTokenSecret", "OC3C4D");
        // For this service the wait is on the token secret setting, which the sign-in also
        // replaces.
        assertEquals("Stadtwald-Dose", loaded("OC1A2B").getName());
        // getState gives the text "false" for this cache.
        assertEquals("false", ((PoiGeoCache) loaded("OC5E6F")).getState());
        assertEquals(null, loaded("OC7G8H"));
        assertEquals(3, GcDatabaseAndroid.getInstance().findPois("OC*").size());
    }

    @Test
    public void cacheDetailsShowLogsLeftAndRightTheHintAndTheLink() throws Exception {
        startOnMap();
        signInAndLoad(R.string.DISP_MAP_MENU_GEOCACHING_COM_LOAD_INET, GeocachingComConfigDialog.class,
                GeocachingComOauthDialog.class, "geocaching.com.accessToken", "GC1MAIN");
        // GC1MAIN is chosen because its description and logs are what the assertions below look
        // for.
        final PoiDetailActivity details = tapCache("GC1MAIN");
        final View root = details.getWindow().getDecorView();
        final WebView description = (WebView) details.findViewById(R.id.description);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Eine Dose am Fluss."));
        // The description WebView shows the cache text first; the right button steps forward
        // through the logs and the left button steps back.
        button(root, "b_right96").performClick();
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Schnell gefunden"));
        button(root, "b_right96").performClick();
        button(root, "b_right96").performClick();
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Zu viele Muggel."));
        button(root, "b_left96").performClick();
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Schnell gefunden"));

        // The help button must open a dialog holding the hint text.
        button(root, "b_help96").performClick();
        AppStart.idle();
        assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("unter der Bank"));
        button(root, "b_internet96").performClick();
        // The internet button must start an activity viewing the cache's short link built from its
        // code.
        assertEquals("https://coord.info/GC1MAIN", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(shadows = PoiTest.KeptCursor.class)
    public void cachesLoadAgainFromTheLocalDatabaseWithTheirLogs() throws Exception {
        // PoiTest.KeptCursor records the cursors the database opens; the count taken after the
        // first load marks where this test's reads begin.
        startOnMap();
        signInAndLoad(R.string.DISP_MAP_MENU_GEOCACHING_COM_LOAD_INET, GeocachingComConfigDialog.class,
                GeocachingComOauthDialog.class, "geocaching.com.accessToken", "GC1MAIN");
        final int cursors = PoiTest.KeptCursor.KEPT.size();
        // Clearing the POIs and loading through the database entry makes the caches come back from
        // local storage, logs included.
        MapDataAndroid.getInstance().clearPois();
        popup(activity.getString(R.string.DISP_MAP_MENU_POI) + " >", activity.getString(R.string.DISP_MAP_MENU_POI_LOAD_DB));
        AppStart.waitFor(10, () -> loaded("GC1MAIN") != null);
        final PoiDetailActivity details = tapCache("GC1MAIN");
        button(details.getWindow().getDecorView(), "b_right96").performClick();
        assertTrue(shadowOf((WebView) details.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data
                .contains("Schnell gefunden"));
        // the load and the read of the logs close their cursors
        AppStart.waitFor(5, () -> PoiTest.KeptCursor.open(cursors) == 0);
    }

    @Test
    public void geocachingComLogArrivesWithItsLettersAndTheChosenDay() throws Exception {
        // east of UTC, local midnight is the day before in UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The zone is set before the start so the app reads dates in it from the beginning.
        startOnMap();
        signInAndLoad(R.string.DISP_MAP_MENU_GEOCACHING_COM_LOAD_INET, GeocachingComConfigDialog.class,
                GeocachingComOauthDialog.class, "geocaching.com.accessToken", "GC2ROEM");
        final PoiDetailActivity details = tapCache("GC2ROEM");
        button(details.getWindow().getDecorView(), "b_edit96").performClick();
        final View log = dialog(GeocachingComAddLogDialog.class).getWindow().getDecorView();
        // DatePicker months count from 0, so 4 picks the fifth month.
        first(log, DatePicker.class).updateDate(2024, 4, 17);
        // The comment mixes umlauts, ß and an en dash, which must arrive unchanged at the server.
        comment(log).setText("Grüße vom Römer – schön!");
        // The size before sending is the index the new log will have in LOGS.
        final int before = GeocachingComStub.LOGS.size();
        button(log, "b_yes96").performClick();
        AppStart.waitFor(10, () -> GeocachingComStub.LOGS.size() > before);

        final JSONObject sent = GeocachingComStub.LOGS.get(before);
        assertEquals("GC2ROEM", sent.getString("CacheCode"));
        // WptLogTypeId 2 is what must be sent when the dialog's log type is left as it opens.
        assertEquals(2, sent.getInt("WptLogTypeId"));
        assertEquals("Grüße vom Römer – schön!", sent.getString("Note"));
        // 2024-05-17T00:00Z
        assertEquals("/Date(1715904000000)/", sent.getString("UTCDateLogged"));
        final String saved = activity.getString(R.string.DISP_GEOCACHING_COM_LOG_SAVED);
        // The saved message must be shown exactly once.
        AppStart.waitFor(10, () -> shownDialogs(saved) == 1);

        // a sign-in the server no longer knows: the log is refused and not reported saved
        ConfigurationAndroid.getInstance().setValue("geocaching.com.accessToken", "expired");
        button(details.getWindow().getDecorView(), "b_edit96").performClick();
        final View again = dialog(GeocachingComAddLogDialog.class).getWindow().getDecorView();
        comment(again).setText("Noch einmal");
        button(again, "b_yes96").performClick();
        // The refusal is reported in a dialog whose text holds 401, the HTTP status for a rejected
        // authorization.
        AppStart.waitFor(10, () -> shownDialogs("401") == 1);
        // Half a second of real time and an idle give a late saved message the chance to show
        // before it is counted again.
        Thread.sleep(500);
        AppStart.idle();
        assertEquals(1, shownDialogs(saved));
        // LOGS holds only the first log, so the server kept nothing from the refused one.
        assertEquals(before + 1, GeocachingComStub.LOGS.size());
    }

    @Test
    public void opencachingDeLogArrivesWithItsLetters() throws Exception {
        startOnMap();
        signInAndLoad(R.string.DISP_MAP_MENU_OPENCACHING_DE_LOAD_INET, OpencachingDeConfigDialog.class,
                OpencachingDeOauthDialog.class, "opencaching.de.accessTokenSecret", "OC1A2B");
        final PoiDetailActivity details = tapCache("OC1A2B");
        button(details.getWindow().getDecorView(), "b_edit96").performClick();
        final View log = dialog(OpencachingDeAddLogDialog.class).getWindow().getDecorView();
        // Same picked day as in the other log test, the month again counted from 0.
        first(log, DatePicker.class).updateDate(2024, 4, 17);
        comment(log).setText("Grüße aus dem Stadtwald");
        final int before = OkapiStub.LOGS.size();
        button(log, "b_yes96").performClick();
        AppStart.waitFor(10, () -> OkapiStub.LOGS.size() > before);

        final Map<String, String> sent = OkapiStub.LOGS.get(before);
        assertEquals("OC1A2B", sent.get("cache_code"));
        // "Found it" must be sent when the log type is left as the dialog opens.
        assertEquals("Found it", sent.get("logtype"));
        // This service gets the day as plain year-month-day text rather than a timestamp.
        assertEquals("2024-05-17", sent.get("when"));
        assertEquals("Grüße aus dem Stadtwald", sent.get("comment"));
    }

    @Test
    public void settingsRemoveTheSignInAndOfferStagingInDeveloperMode() throws Exception {
        startOnMap();
        ConfigurationAndroid.getInstance().setValue("geocaching.com.accessToken", "kept");
        ConfigurationAndroid.getInstance().setValue("developer", true);
        // Config page 7 holds the geocaching rows; with developer mode on it must also show the
        // staging row.
        activity.showConfigModule(7);
        AppStart.idle();
        final View page = activity.getWindow().getDecorView();
        assertNotNull(find(page, activity.getString(R.string.DISP_CONFIG_GEOCACHING_STAGING) + ": "));
        // The remove row is the TableRow around its label; its last child is the control whose
        // click clears the token back to NONE_VALUE.
        final TableRow remove = (TableRow) find(page,
                activity.getString(R.string.DISP_CONFIG_GEOCACHING_REMOVE_TOKEN) + ": ").getParent();
        remove.getChildAt(remove.getChildCount() - 1).performClick();
        assertEquals("NONE_VALUE", ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken"));

        ConfigurationAndroid.getInstance().setValue("developer", false);
        activity.showConfigModule(7);
        AppStart.idle();
        // AppStart.texts collects the texts the page shows; with developer mode off the staging
        // label with its ": " must be absent.
        final ArrayList<String> texts = AppStart.texts(activity);
        assertFalse(texts.contains(activity.getString(R.string.DISP_CONFIG_GEOCACHING_STAGING) + ": "));
    }
}
