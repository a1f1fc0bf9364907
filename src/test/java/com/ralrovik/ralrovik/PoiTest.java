/*
 * Robolectric tests drive the app's POI features through its own UI: adding, editing and deleting
 * own POIs, loading them around the map centre and by autoload, tapping them, searching, hiding
 * them by icon, downloading databases and geonames entries. setUp starts the app, dismisses the
 * dialog shown at start, closes the POI database, clears the map's POIs and turns autoload off, so
 * each test begins from the same state. Tests usually store rows with store, open the map with
 * openMap, load with loadPois, then wait for shownNames or tap with tapShown and read the detail
 * activity that details() builds from the last started intent. The KeptCursor shadow records every
 * SQLiteCursor, so a test can count cursors left open since a mark it took.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Text;
import com.ralrovik.ralrovik.config.RalroVikText;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.geocaching.PoiGeoCache;
import com.ralrovik.ralrovik.poi.Poi;
import com.ralrovik.ralrovik.poi.PoiDatabaseAndroid;
import com.ralrovik.ralrovik.poi.PoiGeonames;
import com.ralrovik.ralrovik.poi.PoiIconAndroid;
import com.ralrovik.ralrovik.poi.PoiSearch;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PoiTest.KeptCursor.class)
public class PoiTest {
    /**
     * Replaced by AppStart.restart in the restart tests, after which activity has to be read from
     * the new controller.
     */
    private ActivityController<RalroVikActivity> controller;
    private RalroVikActivity activity;
    private MapView mapView;

    @Before
    public void setUp() throws Exception {
        controller = AppStart.start();
        activity = controller.get();
        // Assumes a dialog is showing right after start; with none, getLatestDialog returns null
        // and this line throws.
        ShadowDialog.getLatestDialog().dismiss();
        // the databases and the map's pois outlive a test in the sandbox, as they would a restart
        PoiDatabaseAndroid.getInstance().finish();
        MapDataAndroid.getInstance().clearPois();
        // an automatic load replaces the shown pois while a test reads them: only its own test has it
        ConfigurationAndroid.getInstance().setValue("poi.autoload", false);
    }

    // ----------------------------------------------------------------- helpers

    private static String text(final int pId) {
        return RalroVikApp.getStringStatic(pId);
    }

    private void openMap() {
        AppStart.openModule(activity, text(R.string.MODULE_MAP));
        // Centre and zoom are set after the module opens, so the map shows 49.81/8.51 at zoom 15
        // whatever the module restored.
        MapDataAndroid.getInstance().setCenterPosition(49.81, 8.51);
        MapDataAndroid.getInstance().setZoomLevel(15);
        mapView = (MapView) activity.findViewById(R.id.mapView);
        mapView.measure(0, 0);
        mapView.layout(0, 0, 512, 512);
    }

    private void draw() {
        // Idling first lets posted work finish before the draw computes the POI positions.
        AppStart.idle();
        mapView.draw(new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)));
    }

    private static void touch(final View pView, final int pAction, final int pX, final int pY) {
        // Each event gets a fresh down time equal to its event time, taken from the uptime clock.
        final long t = SystemClock.uptimeMillis();
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t, pAction, pX, pY, 0));
    }

    private void tap(final int pX, final int pY) {
        touch(mapView, MotionEvent.ACTION_DOWN, pX, pY);
        touch(mapView, MotionEvent.ACTION_UP, pX, pY);
        // The tap's results are posted to the main looper, so it is idled before the test reads
        // them.
        AppStart.idle();
    }

    /** holds the finger on the map until the popup opens, then picks the entries by their texts */
    private void popup(final int pX, final int pY, final String... pEntries) throws InterruptedException {
        touch(mapView, MotionEvent.ACTION_DOWN, pX, pY);
        // the map times the press with the wall clock
        Thread.sleep(1600);
        draw();
        touch(mapView, MotionEvent.ACTION_UP, pX, pY);
        // Entries are clicked in order, each looked up in the latest popup, so an entry ending in
        // " >" can open a submenu whose entry comes next; the first view holding the text is
        // touched at (1, 1).
        for (final String entry : pEntries) {
            final ArrayList<View> found = new ArrayList<View>();
            latestPopup().getContentView().findViewsWithText(found, entry, View.FIND_VIEWS_WITH_TEXT);
            touch(found.get(0), MotionEvent.ACTION_DOWN, 1, 1);
            touch(found.get(0), MotionEvent.ACTION_UP, 1, 1);
            AppStart.idle();
        }
    }

    private static PopupWindow latestPopup() {
        // Popups are tracked on the application's shadow, not on the activity's.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** the map popup's POI, Load POIs */
    private void loadPois() throws InterruptedException {
        // The long press is at (10, 10), near the top-left corner of the view.
        popup(10, 10, text(R.string.DISP_MAP_MENU_POI) + " >", text(R.string.DISP_MAP_MENU_POI_LOAD_DB));
    }

    /**
     * Keeps every cursor SQLite hands out, so that a test sees those left open (Android closes a
     * lost one when the garbage collector finds it).
     */
    @Implements(SQLiteCursor.class)
    public static class KeptCursor {
        /**
         * A copy-on-write list, so open() can walk it while cursors made on other threads are
         * added.
         */
        static final List<KeptCursor> KEPT = new CopyOnWriteArrayList<KeptCursor>();
        @RealObject
        private SQLiteCursor cursor;

        /**
         * Robolectric makes one shadow per SQLiteCursor, so this constructor runs once for each
         * cursor created.
         */
        public KeptCursor() {
            KEPT.add(this);
        }

        /** @return how many of the cursors handed out since the first pFrom are still open */
        static int open(final int pFrom) {
            // pFrom is an earlier KEPT.size(). Example: 10 cursors at the mark and 3 made since,
            // one of them still open, gives 1.
            int open = 0;
            for (final KeptCursor kept : KEPT.subList(pFrom, KEPT.size())) {
                if (!kept.cursor.isClosed()) {
                    open++;
                }
            }
            return open;
        }
    }

    /** the detail activity the app asked for last */
    private PoiDetailActivity details() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next one;
        // with none left the getComponent call throws.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoiDetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();
    }

    /** clicks the detail's action button at that index, counted from the end when negative */
    private static void action(final Activity pDetails, final int pIndex) {
        final ViewGroup bar = (ViewGroup) pDetails.findViewById(R.id.actionMenuBar);
        // A negative index counts from the end: with 5 children, -1 gives child 4 and -2 gives
        // child 3.
        bar.getChildAt(pIndex < 0 ? bar.getChildCount() + pIndex : pIndex).performClick();
        AppStart.idle();
    }

    private static PoiGeonames store(final String pId, final String pName, final double pLat, final double pLon,
            final String pType) {
        // The constructor takes latitude, longitude, name and identifier in that order.
        final PoiGeonames poi = new PoiGeonames(pLat, pLon, pName, pId);
        poi.setType(pType);
        // The URL is stored without a scheme; the link test expects the detail page to open it
        // with http added.
        poi.setExternalUrl("example.org/" + pId);
        PoiDatabaseAndroid.getInstance().insertOrUpdatePoi(poi);
        return poi;
    }

    private static Poi shown(final String pName) {
        // The list is walked under its own lock, as loads on other threads may change it
        // meanwhile.
        synchronized (MapDataAndroid.getInstance().getPois()) {
            for (final Poi poi : MapDataAndroid.getInstance().getPois()) {
                if (poi.getName().equals(pName)) {
                    return poi;
                }
            }
        }
        // Callers that chain on the result throw if the POI is not shown.
        return null;
    }

    private static TreeSet<String> shownNames() {
        // A TreeSet sorts the names and folds duplicates, so toString gives a stable list such as
        // "[Bakery, Well]".
        final TreeSet<String> names = new TreeSet<String>();
        synchronized (MapDataAndroid.getInstance().getPois()) {
            for (final Poi poi : MapDataAndroid.getInstance().getPois()) {
                names.add(poi.getName());
            }
        }
        return names;
    }

    private void tapShown(final String pName) {
        // Drawing first sets the display positions for the current view; the tap lands 5 pixels
        // right of and below the POI's display position.
        draw();
        final Poi poi = shown(pName);
        tap(poi.getDisplayPosition().x + 5, poi.getDisplayPosition().y + 5);
    }

    /** a long press, POI, Add POI; the details open to edit: name, icon, save */
    private void addOwnPoi(final int pX, final int pY, final String pName, final String pIcon) throws InterruptedException {
        popup(pX, pY, text(R.string.DISP_MAP_MENU_POI) + " >", text(R.string.DISP_MAP_MENU_POI_ADD));
        final PoiDetailActivity details = details();
        ((EditText) details.findViewById(R.id.title)).setText(pName);
        ((EditText) details.findViewById(R.id.descriptionEdit)).setText(pName + " notes");
        details.findViewById(R.id.icon).performClick();
        // The icon picker lays out one button per icon in the sorted order of the icon names, so
        // the index in this sorted list picks the button; a name not in the map gives -1 and no
        // button.
        final ArrayList<String> icons = new ArrayList<String>(PoiIconAndroid.getInstance().getIcons().keySet());
        Collections.sort(icons);
        final View iconButton = ((ViewGroup) latestPopup().getContentView().findViewById(R.id.layout))
                .getChildAt(icons.indexOf(pIcon));
        touch(iconButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(iconButton, MotionEvent.ACTION_UP, 1, 1);
        // -2 is the second to last action button, the save.
        action(details, -2);
    }

    /** the POI settings page, its download button */
    private Dialog downloadDialog() {
        activity.showConfigModule(5);
        AppStart.idle();
        final ArrayList<View> found = new ArrayList<View>();
        // The row is found by its label text, and its button through the label's parent.
        activity.findViewById(R.id.configLayout).findViewsWithText(found,
                RalroVikText.getText(RalroVikText.DISP_CONFIG_POI_DOWNLOAD), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).findViewById(R.id.button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    // ----------------------------------------------------------------- jobs

    @Test
    public void ownPoisAreAddedEditedReloadedAfterARestartAndDeleted() throws Exception {
        openMap();
        // Both POIs are added through the UI; their identifiers start with RALROVIK_, which is
        // what findPois is given here.
        addOwnPoi(200, 200, "Bakery", "shop");
        addOwnPoi(320, 300, "Well", "own");
        assertEquals(2, PoiDatabaseAndroid.getInstance().findPois("RALROVIK_").size());

        controller = AppStart.restart(controller);
        activity = controller.get();
        // As in setUp, the POI database is closed after the restart.
        PoiDatabaseAndroid.getInstance().finish();
        openMap();
        loadPois();
        AppStart.waitFor(30, () -> shownNames().size() == 2);
        assertEquals("[Bakery, Well]", shownNames().toString());
        assertEquals("shop", ((PoiGeonames) shown("Bakery")).getType());
        assertEquals("Bakery notes", ((PoiGeonames) shown("Bakery")).getDescription());

        tapShown("Bakery");
        final PoiDetailActivity details = details();
        assertEquals("Bakery", ((TextView) details.findViewById(R.id.title)).getText().toString());
        // -1 is the last action button; it deletes the POI and finishes the details.
        action(details, -1);
        assertTrue(details.isFinishing());
        final ArrayList<String> left = new ArrayList<String>();
        for (final PoiGeonames poi : PoiDatabaseAndroid.getInstance().findPois("RALROVIK_")) {
            left.add(poi.getName());
        }
        assertEquals("[Well]", left.toString());
    }

    @Test
    public void poisLoadAroundTheCentreAndAutoloadUpToTheMaximum() throws Exception {
        // Two POIs close to the centre 49.81/8.51 and one far off, which must not load.
        store("N1", "Near one", 49.811, 8.512, "parking");
        store("N2", "Near two", 49.809, 8.508, "hotel");
        store("F1", "Far away", 49.5, 8.0, "parking");
        openMap();
        // Marks how many cursors exist before the load, so only cursors made from here on are
        // counted.
        final int cursors = KeptCursor.KEPT.size();
        loadPois();
        AppStart.waitFor(30, () -> shownNames().size() == 2);
        assertEquals("[Near one, Near two]", shownNames().toString());
        // the loads of the POIs and of the caches close their cursors
        AppStart.waitFor(5, () -> KeptCursor.open(cursors) == 0);

        // the map loads again by itself after "poi.autoload.sec", keeping at most "poi.maxEntries"
        MapDataAndroid.getInstance().clearPois();
        // At most one entry, a load every second, then autoload on.
        ConfigurationAndroid.getInstance().setValue("poi.maxEntries", 1L);
        ConfigurationAndroid.getInstance().setValue("poi.autoload.sec", 1L);
        ConfigurationAndroid.getInstance().setValue("poi.autoload", true);
        // Waits longer than the 1 s autoload interval before the draw.
        Thread.sleep(1100);
        draw();
        AppStart.waitFor(30, () -> shownNames().size() == 1);
        // Still one entry 300 ms later, so later loads do not go past the maximum.
        Thread.sleep(300);
        assertEquals(1, shownNames().size());
    }

    @Test
    public void tappingPoisOpensTheirDetailsOrTheListToChooseFrom() throws Exception {
        store("A", "Alone", 49.811, 8.512, "parking");
        // B1 and B2 share a position, so one tap hits both and the selection list opens.
        store("B1", "Twin one", 49.809, 8.508, "hotel");
        store("B2", "Twin two", 49.809, 8.508, "fuel");
        openMap();
        loadPois();
        AppStart.waitFor(30, () -> shownNames().size() == 3);

        tapShown("Alone");
        PoiDetailActivity details = details();
        assertEquals("A", ((TextView) details.findViewById(R.id.id)).getText().toString());
        // internet link, then the destination
        action(details, 2);
        assertEquals("http://example.org/A", shadowOf(details).getNextStartedActivity().getDataString());
        action(details, 1);
        assertEquals(49.811, MapDataAndroid.getInstance().getDestinationPosition().getLatitude(), 1e-9);
        assertTrue(details.isFinishing());

        tapShown("Twin one");
        final Dialog select = ShadowDialog.getLatestDialog();
        // The class is matched by simple name, as the test does not import it.
        assertEquals("PoiSelectDialog", select.getClass().getSimpleName());
        final ListView list = (ListView) select.findViewById(R.id.poi_list_listview);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        AppStart.idle();
        details = details();
        assertFalse(select.isShowing());
        // The details show the name of the item clicked, whatever order the list has.
        assertEquals(((Poi) list.getItemAtPosition(1)).getName(), ((TextView) details.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void searchFindsPoisByWildcardAndOpensTheirDetails() throws Exception {
        store("RP-7", "Rescue point seven", 49.811, 8.512, "rescuepoint");
        store("X-1", "Kiosk", 49.812, 8.513, "shop");
        AppStart.openModule(activity, text(R.string.MODULE_SEARCH));
        final ListView list = (ListView) activity.findViewById(R.id.listview);

        ((EditText) activity.findViewById(R.id.search_text)).setText("res*seven");
        activity.findViewById(R.id.search_do_search).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("RP-7", ((Poi) list.getItemAtPosition(0)).getIdentifier());

        list.performItemClick(null, 0, 0);
        assertEquals("Rescue point seven", ((TextView) details().findViewById(R.id.title)).getText().toString());

        // an empty search lists every poi; the search is repeated when the module comes back
        ((EditText) activity.findViewById(R.id.search_text)).setText("");
        activity.findViewById(R.id.search_do_search).performClick();
        // Reopening the module repeats the empty search on a fresh list view, which lists both
        // stored POIs.
        AppStart.openModule(activity, text(R.string.MODULE_SEARCH));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void anIconSwitchedOffOnItsSettingsPageHidesItsPois() throws Exception {
        store("P", "Car park", 49.811, 8.512, "parking");
        store("H", "Inn", 49.809, 8.508, "hotel");
        openMap();
        loadPois();
        AppStart.waitFor(30, () -> shownNames().size() == 2);

        // a long press on the POI button opens the page with a switch per icon
        final ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionMenuBar);
        // A long click on the last button of the action bar opens the page.
        bar.getChildAt(bar.getChildCount() - 1).performLongClick();
        AppStart.idle();
        final ArrayList<String> icons = new ArrayList<String>(PoiIconAndroid.getInstance().getIcons().keySet());
        Collections.sort(icons);
        final ArrayList<View> switches = new ArrayList<View>();
        final ViewGroup page = (ViewGroup) activity.findViewById(R.id.configLayout);
        // Only rows holding an image view are icon rows; their switch is the view with id button.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i).findViewById(R.id.image) != null) {
                switches.add(page.getChildAt(i).findViewById(R.id.button));
            }
        }
        // The index into switches assumes the rows follow the sorted icon names, as in the icon
        // picker.
        assertEquals(45, switches.size());
        switches.get(icons.indexOf("parking")).performClick();
        // The default of true is what a missing key yields, so false here means the click stored
        // the switch.
        assertFalse(ConfigurationAndroid.getInstance().getBooleanValue("poi.show.parking", true));

        openMap();
        draw();
        // A hidden POI keeps a display x of -1, while a shown one gets a position on the view.
        assertEquals(-1, shown("Car park").getDisplayPosition().x);
        assertTrue(shown("Inn").getDisplayPosition().x >= 0);
    }

    @Test
    public void poiDatabaseDownloadsFromTheStandInAndItsPointsShowAfterARestart() throws Exception {
        final Dialog dialog = downloadDialog();
        assertEquals("PoiDownloadDialog", dialog.getClass().getSimpleName());
        ((ListView) dialog.findViewById(R.id.poi_download_list_listview)).performItemClick(null, 1, 1);
        final File file = new File(com.ralrovik.ralrovik.config.RalroVikConfiguration.getPoiDir(), "poi_osm.db");
        // Done once the file exists and a dialog other than the download dialog is showing.
        AppStart.waitFor(30, () -> file.isFile() && ShadowDialog.getLatestDialog() != dialog);
        assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(Text.getText(Text.LIBATOR_PLEASE_RESTART)));

        controller = AppStart.restart(controller);
        activity = controller.get();
        // After the restart the map loads the downloaded database, from which Ferry inn comes.
        PoiDatabaseAndroid.getInstance().finish();
        openMap();
        loadPois();
        AppStart.waitFor(30, () -> shown("Ferry inn") != null);
        assertEquals("restaurant", ((PoiGeonames) shown("Ferry inn")).getType());

        // a download that fails says so
        ConfigurationAndroid.getInstance().setValue("poi.download.url.rescuepoints", StubServer.baseUrl() + "/poi/none.db.gz");
        final Dialog second = downloadDialog();
        ((ListView) second.findViewById(R.id.poi_download_list_listview)).performItemClick(null, 0, 0);
        AppStart.waitFor(30, () -> ShadowDialog.getLatestDialog() != second);
        // Unlike the check above, this one matches the failure text inside the string form of all
        // the texts.
        assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
                .contains(Text.getText(Text.LIBATOR_DOWNLOAD_FAILED)));
    }

    @Test
    public void geonamesEntriesDownloadFromTheStandInAndShow() throws Exception {
        // Limits the geonames download to three entries.
        ConfigurationAndroid.getInstance().setValue("geonames.downloadEntires", 3L);
        openMap();
        popup(10, 10, text(R.string.DISP_MAP_MENU_POI) + " >", text(R.string.DISP_MAP_MENU_GEONAMES_LOAD_INET));
        AppStart.waitFor(30, () -> shownNames().size() == 3);
        // the three entries nearest to the centre, one without a feature
        assertEquals("[Eschollbruecken mill, Old Rhine, Riedstadt]", shownNames().toString());
        assertEquals("geonames", ((PoiGeonames) shown("Eschollbruecken mill")).getType());
        // Three stored rows match "wikipedia.org" in findPois.
        assertEquals(3, PoiDatabaseAndroid.getInstance().findPois("wikipedia.org").size());

        // tapShown draws first, so Riedstadt's position is computed at zoom 12.
        MapDataAndroid.getInstance().setZoomLevel(12);
        tapShown("Riedstadt");
        final PoiDetailActivity details = details();
        assertEquals("87m", ((TextView) details.findViewById(R.id.elevation)).getText().toString());
    }

    // ----------------------------------------------------------------- faults

    @Test
    public void anUnknownElevationStaysUnknownInTheDatabase() throws Exception {
        // Stored without an elevation, then read back from the database.
        store("E", "No height", 49.811, 8.512, "own");
        final PoiGeonames read = PoiDatabaseAndroid.getInstance().findPois("No height").get(0);
        assertFalse(read.hasElevation());
        // Opens the details straight from the POI instead of through a tap on the map.
        MapView.showPoiDetails(read);
        assertEquals(View.GONE, details().findViewById(R.id.elevation).getVisibility());
    }

    @Test
    public void iconsAreFoundIgnoringCaseOrFallBackAndFoundCachesFollowTheirSwitch() {
        final PoiIconAndroid icons = PoiIconAndroid.getInstance();
        // The type is matched ignoring case; an unknown type falls back to the icon named by the
        // second argument.
        assertSame(icons.getIcons().get("cacheFound"), icons.getIconByType("CACHEFOUND", "cache"));
        assertSame(icons.getIcons().get("default"), icons.getIconByType("no such icon", "default"));
        // A POI created without a type gets the default icon.
        assertSame(icons.getIcons().get("default"), new PoiGeonames(49.8, 8.5, "n", null).getIcon());

        final PoiGeoCache cache = new PoiGeoCache(49.8, 8.5, "cache", "GC1");
        cache.setFoundByUser(true);
        assertNotNull(cache.getIcon());
        // With found caches switched off, the found cache is no longer visible, though it still
        // has an icon.
        ConfigurationAndroid.getInstance().setValue("poi.show.cacheFound", false);
        assertFalse(cache.isVisible());
    }

    @Test
    public void wildcardsMatchAnywhereAndIgnoreCase() {
        store("RP-DA-101", "Rescue point DA-101", 49.81, 8.51, "rescuepoint");
        store("RP-DA-102", "Rescue point DA-102", 49.81, 8.51, "rescuepoint");
        store("OSM-1", "Ferry inn", 49.81, 8.51, "restaurant");
        // Marks the cursor count before the searches.
        final int cursors = KeptCursor.KEPT.size();
        // The stars match anywhere, so only DA-101 fits "*da*101".
        assertEquals(1, PoiSearch.findPois("*da*101").size());
        // The pattern also matches text that goes on past its end, so both rescue points fit.
        assertEquals(2, PoiSearch.findPois("rescue*DA").size());
        assertEquals(1, PoiSearch.findPois("inn").size());
        // "inn" and "101" never occur in the same entry, so the search finds nothing.
        assertEquals(0, PoiSearch.findPois("inn*101").size());
        // the searches in the POIs and in the caches close their cursors
        assertEquals(0, KeptCursor.open(cursors));
    }
}
