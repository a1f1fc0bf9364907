/*
 * Robolectric tests drive the GPX module through its real UI: they start the activity, open the
 * module, press action-bar buttons, pick files in the chooser dialog, and check toasts, list rows,
 * map tracks and the files written under the data directory. GpxFile's static file list, the
 * GpxLogger singleton and MapDataAndroid's tracks outlive a single test, so setUp empties them
 * first. Fixes are fed through GpsData.setLastLocation, and the logger turns them into track
 * points. Files load in the background, so tests call waitLoaded before asserting, and written
 * files are parsed with the DOM parser to prove they are well-formed.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.Track;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.gpx.GpxFile;
import com.ralrovik.ralrovik.gpx.GpxLogger;
import com.ralrovik.ralrovik.poi.PoiWithTypeDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {
    /**
     * The sample holds one waypoint, one track with two points and one route with two points, and
     * uses &amp; entities so the tests can check unescaping. Later tests count the track and the
     * route as two map tracks.
     */
    private static final String GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"hand\">\n"
            + "<wpt lat=\"49.8\" lon=\"8.5\"><name>Hut &amp; bench</name><desc>Rain &amp; sun</desc><sym>shelter</sym></wpt>\n"
            + "<trk><name>Ride &amp; rest</name><trkseg><trkpt lat=\"49.80\" lon=\"8.50\"/><trkpt lat=\"49.81\" lon=\"8.52\"/>"
            + "</trkseg></trk>\n<rte><rtept lat=\"50.0\" lon=\"9.0\"/><rtept lat=\"50.1\" lon=\"9.1\"/></rte>\n</gpx>\n";

    private ActivityController<RalroVikActivity> controller;

    private RalroVikActivity activity;

    @Before
    public void setUp() {
        // Without these resets, files, logger state and tracks left by an earlier test would
        // change the counts asserted here.
        GpxFile.getFiles().clear();
        GpxLogger.getInstance().reset();
        MapDataAndroid.getInstance().getTracks().clear();
    }

    // ----------------------------------------------------------------- helpers

    private void start() throws IOException {
        controller = AppStart.start();
        activity = controller.get();
    }

    private void openGpx() {
        AppStart.openModule(activity, RalroVikApp.getStringStatic(R.string.MODULE_GPX));
    }

    private static void idle() {
        AppStart.idle();
    }

    /**
     * Index 0 is the button that toggles recording and index 1 opens the file chooser, as the
     * tests use them.
     */
    private View actionButton(final int pIndex) {
        return ((LinearLayout) activity.findViewById(R.id.actionMenuBar)).getChildAt(pIndex);
    }

    private ListView fileList() {
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // Measuring and laying out the list makes it create its row views; getChildCount and
        // getChildAt in the tests depend on this.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static Location fix(final double pLat, final double pLon, final double pAlt) {
        final Location location = new Location("gps");
        location.setLatitude(pLat);
        location.setLongitude(pLon);
        location.setAltitude(pAlt);
        return location;
    }

    /**
     * Files go into the gpx subdirectory of the data directory, which mkdirs creates on first use,
     * so the chooser and the history can find them.
     */
    private static File write(final String pName, final String pText) throws IOException {
        final File file = new File(Configuration.getDataDir() + "/gpx", pName);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(pText);
        }
        return file;
    }

    /** pick the file in the chooser the load button opens */
    private void loadThroughChooser(final File pFile) {
        actionButton(1).performClick();
        final Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's content view holds the option list as its first child.
        final ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Options are matched by file name, and every entry with that name is clicked.
            if (pFile.getName().equals(((com.ralrovik.libator.filechooser.Option) list.getAdapter().getItem(i)).getName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        idle();
    }

    /** wait for the background load of every visible file (hidden ones are not loaded) */
    private static void waitLoaded() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and never fails on its own; on
        // timeout the assertions that follow report it. Hidden files count as done because they
        // are not loaded.
        for (int i = 0; i < 100; i++) {
            boolean loaded = true;
            for (final GpxFile file : GpxFile.getFiles()) {
                loaded &= file.isLoaded() || !file.isVisible();
            }
            if (loaded) {
                break;
            }
            Thread.sleep(50);
        }
        idle();
    }

    private static NodeList trackPoints(final String pFilename) throws Exception {
        // Parsing throws on malformed XML, so a file that was not closed properly fails here
        // before any point is counted.
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pFilename));
        assertEquals("gpx", doc.getDocumentElement().getTagName());
        return doc.getElementsByTagName("trkpt");
    }

    // ----------------------------------------------------------------- jobs

    @Test
    public void recordingWritesEachFixIntoAValidGpxFile() throws Exception {
        start();
        openGpx();
        // The first click turns recording on, which the test reads back from the gpx.allowed
        // setting.
        actionButton(0).performClick();
        assertTrue(Configuration.getInstance().getBooleanValue("gpx.allowed", false));
        GpsData.getInstance().setLastLocation(fix(49.8, 8.5, 100));
        GpsData.getInstance().setLastLocation(fix(49.801, 8.501, 105.5));
        idle();
        // A toast announces the start of writing once fixes arrive.
        assertEquals(RalroVikApp.getStringStatic(R.string.GPX_START_WRITING), ShadowToast.getTextOfLatestToast());
        // Refreshes the module's labels, so the filename and the entry count of 2 fixes are shown.
        activity.onDataUpdated(false);
        final String filename = GpxLogger.getInstance().getFilename();
        assertEquals(filename, ((TextView) activity.findViewById(R.id.gpx_filename)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.gpx_entries)).getText().toString());
        assertTrue(filename.startsWith(Configuration.getDataDir() + "/gpx/"));

        // The second click turns recording off, and the file must then parse with both points.
        actionButton(0).performClick();
        assertFalse(Configuration.getInstance().getBooleanValue("gpx.allowed", true));
        final NodeList points = trackPoints(filename);
        assertEquals(2, points.getLength());
        final Element second = (Element) points.item(1);
        assertEquals(49.801, Double.parseDouble(second.getAttribute("lat")), 1e-9);
        assertEquals(8.501, Double.parseDouble(second.getAttribute("lon")), 1e-9);
        assertEquals("105.5", second.getElementsByTagName("ele").item(0).getTextContent());
        // Timestamps must have the UTC form yyyy-MM-ddTHH:mm:ssZ.
        assertTrue(second.getElementsByTagName("time").item(0).getTextContent().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    }

    @Test
    public void recordedAndHandMadeFilesLoadThroughTheChooserOntoTheMap() throws Exception {
        start();
        // Enables recording directly in the configuration instead of through the button.
        Configuration.getInstance().setValue("gpx.allowed", true);
        GpsData.getInstance().setLastLocation(fix(49.8, 8.5, 100));
        GpsData.getInstance().setLastLocation(fix(49.802, 8.503, 101));
        // Closes the recorded file, so it is valid GPX before it is loaded.
        GpxLogger.getInstance().writeFooter();
        final File recorded = new File(GpxLogger.getInstance().getFilename());
        final File handMade = write("hand.gpx", GPX);
        openGpx();

        loadThroughChooser(recorded);
        waitLoaded();
        assertEquals(RalroVikApp.getStringStatic(R.string.DISP_GPX_TRACKS_LOADED).replace("%d", "1"),
                ShadowToast.getTextOfLatestToast());
        loadThroughChooser(handMade);
        waitLoaded();
        assertEquals(RalroVikApp.getStringStatic(R.string.DISP_GPX_TRACKS_LOADED).replace("%d", "2"),
                ShadowToast.getTextOfLatestToast());

        assertEquals(2, GpxFile.getFiles().size());
        // Three tracks: one from the recorded file, plus the track and the route of the hand-made
        // file.
        assertEquals(3, MapDataAndroid.getInstance().getTracks().size());
        final Track ride = GpxFile.getFiles().get(1).getTracks().get(0);
        assertEquals("Ride & rest", ride.getName());
        assertEquals(2, ride.getTrackSize());
        // the waypoint and the start and finish markers
        assertEquals(3, ride.getPois().size());
        final PoiWithTypeDescription hut = (PoiWithTypeDescription) ride.getPois().get(0);
        assertEquals("Hut & bench", hut.getName());
        assertEquals("Rain & sun", hut.getDescription());
        assertEquals(2, fileList().getChildCount());
        // Rows keep the order in which files were loaded, so the hand-made file is second.
        assertEquals("hand.gpx", ((TextView) fileList().getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void colourPickedInTheListIsKeptOnTheFileAndItsTracks() throws Exception {
        start();
        final File handMade = write("hand.gpx", GPX);
        openGpx();
        loadThroughChooser(handMade);
        waitLoaded();
        fileList().getChildAt(0).findViewById(R.id.colorButton).performClick();
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Children 1 to 3 of the dialog view are the red, green and blue sliders. For example, 0,
        // 128 and 255 give 0xFF0080FF: alpha FF, red 00, green 80, blue FF.
        final LinearLayout sliders = (LinearLayout) shadowOf(picker).getView();
        ((SeekBar) sliders.getChildAt(1)).setProgress(0);
        ((SeekBar) sliders.getChildAt(2)).setProgress(128);
        ((SeekBar) sliders.getChildAt(3)).setProgress(255);
        // Confirming must store the colour on the file and pass it on to its tracks.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final GpxFile file = GpxFile.getFiles().get(0);
        assertEquals(0xFF0080FF, file.getColor());
        assertEquals(0xFF0080FF, file.getTracks().get(0).getColor());
        assertFalse(picker.isShowing());
    }

    @Test
    public void theListSurvivesARestart() throws Exception {
        start();
        final File one = write("one.gpx", GPX);
        final File two = write("two.gpx", GPX);
        openGpx();
        loadThroughChooser(one);
        loadThroughChooser(two);
        waitLoaded();
        // Hides the first file; the restart must keep this flag.
        fileList().getChildAt(0).findViewById(R.id.visibleButton).performClick();
        GpxFile.getFiles().get(1).setColor(0xFF00FF00);

        // a new process: no file known
        GpxFile.getFiles().clear();
        MapDataAndroid.getInstance().getTracks().clear();
        controller = AppStart.restart(controller);
        waitLoaded();
        assertEquals(2, GpxFile.getFiles().size());
        assertEquals(one.getPath(), GpxFile.getFiles().get(0).getFilename());
        assertFalse(GpxFile.getFiles().get(0).isVisible());
        assertEquals(0xFF00FF00, GpxFile.getFiles().get(1).getColor());
        // Only the visible second file contributes tracks, its track and its route, giving 2.
        assertEquals(2, MapDataAndroid.getInstance().getTracks().size());
    }

    // ----------------------------------------------------------------- faults

    @Test
    public void aFileThatIsNotGpxIsReportedAndShowsNoTrack() throws Exception {
        start();
        final File text = write("notes.gpx", "just some notes, no xml");
        openGpx();
        loadThroughChooser(text);
        waitLoaded();
        // the load task reports after the file counts as loaded
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Error loading GPX-File", ShadowToast.getTextOfLatestToast());
        // A failed parse must leave no partial track on the map.
        assertEquals(0, MapDataAndroid.getInstance().getTracks().size());
    }

    @Test
    public void afterStopTheNextFixStartsANewValidFile() throws Exception {
        start();
        Configuration.getInstance().setValue("gpx.allowed", true);
        GpsData.getInstance().setLastLocation(fix(49.8, 8.5, 100));
        // Writing the footer ends the first file, so the next fix must open a second file rather
        // than append after the footer.
        GpxLogger.getInstance().writeFooter();
        final String first = GpxLogger.getInstance().getFilename();
        GpsData.getInstance().setLastLocation(fix(49.9, 8.6, 100));
        // Resetting closes the second file, so it parses too; each of the two files then holds
        // exactly one point.
        GpxLogger.getInstance().reset();
        assertEquals(1, trackPoints(first).getLength());
        final File[] files = new File(Configuration.getDataDir() + "/gpx").listFiles();
        assertEquals(2, files.length);
        for (final File file : files) {
            assertEquals(1, trackPoints(file.getPath()).getLength());
        }
    }

    @Test
    public void withoutSyncWritesFixesWaitInTheBufferWithItTheyAreWrittenAtOnce() throws Exception {
        start();
        Configuration.getInstance().setValue("gpx.allowed", true);
        GpsData.getInstance().setLastLocation(fix(49.8, 8.5, 100));
        final GpxLogger logger = GpxLogger.getInstance();
        // Without gpx.syncWrites, the first fix stays in the buffer and the file does not exist
        // yet.
        assertTrue(logger.getBufferSize() > 0);
        assertFalse(new File(logger.getFilename()).exists());
        Configuration.getInstance().setValue("gpx.syncWrites", true);
        // With sync writes on, this fix flushes the buffer, so the file holds both points and the
        // buffer is empty.
        GpsData.getInstance().setLastLocation(fix(49.81, 8.5, 100));
        assertEquals(0, logger.getBufferSize());
        final String text = new String(Files.readAllBytes(new File(logger.getFilename()).toPath()), "UTF-8");
        // Splitting on "<trkpt" gives one more piece than there are occurrences, hence the minus
        // one.
        assertEquals(2, text.split("<trkpt").length - 1);
    }

    @Test
    public void aMissingFileInTheHistoryDoesNotDropTheOthers() throws Exception {
        start();
        final File one = write("one.gpx", GPX);
        final File three = write("three.gpx", GPX);
        GpxFile.getFiles().clear();
        // The history stores entries as path|visible|colour separated by " | "; the middle entry
        // names a file that does not exist.
        Configuration.getInstance().setValue("gpx.lastFiles", one.getPath() + "|true|-256 | /gone.gpx|true|-256 | "
                + three.getPath() + "|false|-16711936");
        // Reloading must skip the missing entry, keep the order and the stored colour of the
        // others, and save the history again without it.
        GpxFile.loadGpxHistory();
        waitLoaded();
        assertEquals(2, GpxFile.getFiles().size());
        assertEquals(three.getPath(), GpxFile.getFiles().get(1).getFilename());
        assertEquals(-16711936, GpxFile.getFiles().get(1).getColor());
        assertEquals(one.getPath() + "|true|-256 | " + three.getPath() + "|false|-16711936",
                Configuration.getInstance().getValue("gpx.lastFiles"));
    }

    @Test
    public void chooserGoesUpToTheRootAndStaysThere() throws Exception {
        start();
        openGpx();
        actionButton(1).performClick();
        final Dialog chooser = ShadowDialog.getLatestDialog();
        final ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // the second entry is ".."; it is tapped until it leads to the root, then at the root itself
        while (!"/".equals(((com.ralrovik.libator.filechooser.Option) list.getAdapter().getItem(1)).getPath())) {
            shadowOf(list).performItemClick(1);
        }
        // Two more taps at the root must neither close the dialog nor leave the root.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(1);
        assertTrue(chooser.isShowing());
        assertEquals("/", ((com.ralrovik.libator.filechooser.Option) list.getAdapter().getItem(1)).getPath());
    }
}
