/*
 * Tests for position sharing: the app shares against a local stub server at StubServer.baseUrl,
 * and the tests check the answers through the PositionSharer singleton. That singleton and its
 * share count outlive each test, so every test reads getSharedEntries first and then checks
 * relative to it. Shares run off the main thread, so awaitShares polls the count and then idles
 * the main looper. The Configuration singleton is also shared: the tests set the sharing id,
 * permission, interval and internet flag directly, and stop() switches sharing off after each
 * test.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.positionsharing.PoiFriend;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik.widget.MapView;
import com.ralrovik.ralrovik.widget.PoiDetailActivity;
import com.ralrovik.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Each test moves the Robolectric clock forward explicitly with ShadowSystemClock, so the sharer's
 * time-based interval can be crossed on purpose.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Counts the tests run in this process, so test n moves its new clock forward by n days. For
     * example, test 2 moves 2 days ahead, which is past test 1's clock of 1 day plus a few
     * minutes.
     */
    private static int runs = 0;
    private ActivityController<RalroVikActivity> controller;
    private RalroVikActivity activity;
    private String base;

    @Before
    public void start() throws Exception {
        // a new process knows no friends yet; the sharer outlives a test while each test's clock
        // starts anew: its last try is put behind this test's clock
        PositionsharingFriend.getFriends().clear();
        ShadowSystemClock.advanceBy(Duration.ofDays(++runs));
        controller = AppStart.start();
        activity = controller.get();
        base = StubServer.baseUrl();
    }

    @After
    public void stop() {
        // Without this, fixes set by a later test in the same process could share positions and
        // change its count.
        Configuration.getInstance().setValue("positionSharing.allowed", false);
    }

    private static void idle() {
        AppStart.idle();
    }

    /**
     * Builds a fix with a fixed altitude of 120 and a speed of 4, so only the position differs
     * between calls.
     */
    private static Location fix(final double pLat, final double pLon) {
        final Location location = new Location("gps");
        location.setLatitude(pLat);
        location.setLongitude(pLon);
        location.setAltitude(120);
        location.setSpeed(4);
        return location;
    }

    /** waits until the sharer has the given number of answered shares */
    private static void awaitShares(final int pEntries) throws InterruptedException {
        // Waits at most 100 × 50 ms, which is 5 s. The exact assertEquals after idling also fails
        // when more shares were answered than expected.
        for (int i = 0; i < 100 && PositionSharer.getInstance().getSharedEntries() < pEntries; i++) {
            Thread.sleep(50);
        }
        idle();
        assertEquals(pEntries, PositionSharer.getInstance().getSharedEntries());
    }

    /**
     * Returns the action bar button at that position. Its meaning depends on the module that is
     * open.
     */
    private View actionButton(final int pIndex) {
        return ((LinearLayout) activity.findViewById(R.id.actionMenuBar)).getChildAt(pIndex);
    }

    /** the yes (0) or no (last) button of the latest dialog */
    private static void answer(final boolean pYes) {
        final LinearLayout bar = ShadowDialog.getLatestDialog().findViewById(R.id.actionMenuBar);
        bar.getChildAt(pYes ? 0 : bar.getChildCount() - 1).performClick();
        idle();
    }

    @Test
    public void moduleSwitchesSharingWithPolicySendsNowAndShowsCountersAndLink() throws Exception {
        // The baseline count, because earlier tests in this process have already shared.
        final int entries = PositionSharer.getInstance().getSharedEntries();
        Configuration.getInstance().setValue("positionSharing.id", "anna");
        GpsData.getInstance().setLastLocation(fix(49.8, 8.5));
        AppStart.openModule(activity, activity.getString(R.string.MODULE_POSITIONSHARING));
        assertEquals("anna", ((EditText) activity.findViewById(R.id.positionsharing_id)).getText().toString());

        // switching on shows the policy; its no switches sharing off again
        actionButton(0).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(false);
        assertFalse(Configuration.getInstance().getBooleanValue("positionSharing.allowed", false));

        // Button 1 shares at once, although the policy was just declined, and so adds exactly one
        // answered share.
        actionButton(1).performClick();
        awaitShares(entries + 1);
        // The counters are only refreshed when data is updated, so this call is needed before
        // reading them.
        activity.onDataUpdated(false);
        idle();
        assertEquals("" + (entries + 1), ((TextView) activity.findViewById(R.id.positionsharing_entries)).getText().toString());
        final String since = ((TextView) activity.findViewById(R.id.positionsharing_lastsubmission)).getText().toString();
        // The time since the last share is shown as minutes:seconds, and the share happened less
        // than 10 seconds ago.
        assertTrue(since, since.matches("0:0\\d"));

        // the SMS carries the viewer link next to the configured sharing URL
        actionButton(2).performClick();
        // The SMS body ends with a newline and the viewer link, which is built from the stub
        // server URL and the id "anna".
        final Intent sms = shadowOf(activity).getNextStartedActivity();
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body")
                .endsWith("\n" + base + "/positionsharing/api/showposition.php?id=anna"));
    }

    @Test
    public void twoIdsShareThroughTheServerAndSeeEachOtherWithTheirAge() throws Exception {
        final int entries = PositionSharer.getInstance().getSharedEntries();
        Configuration.getInstance().setValue("positionSharing.id", "anna");
        Configuration.getInstance().setValue("positionSharing.allowed", true);
        // Accepts the latest dialog with its first button before any fix is set.
        answer(true);
        final GpsData gps = GpsData.getInstance();
        // The first fix shares. A fix with no time passed adds no share, and a fix one minute
        // later does, so anna's last shared latitude is 49.802.
        gps.setLastLocation(fix(49.80, 8.50));
        awaitShares(entries + 1);
        gps.setLastLocation(fix(49.801, 8.50));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        gps.setLastLocation(fix(49.802, 8.50));
        awaitShares(entries + 2);

        // bert adds anna as a friend and learns her latest position from the server's answer
        Configuration.getInstance().setValue("positionSharing.id", "bert");
        // Creating the friend puts it into getFriends(), at index 0. Anna's position is only
        // checked after bert's second share.
        new PositionsharingFriend("anna", "Anna", true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        gps.setLastLocation(fix(49.90, 8.60));
        awaitShares(entries + 3);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        gps.setLastLocation(fix(49.91, 8.60));
        awaitShares(entries + 4);
        final PoiFriend anna = PositionsharingFriend.getFriends().get(0).getPosition();
        assertEquals(49.802, anna.getLatitude(), 1e-9);
        // The time of the friend's position lies within 10 s of the current clock.
        assertTrue(Math.abs(System.currentTimeMillis() - anna.getTime()) < 10000);

        Configuration.getInstance().setValue("positionSharing.id", "anna");
        // Bert becomes friend index 1 on anna's side, and anna's next share returns bert's last
        // latitude, 49.91.
        new PositionsharingFriend("bert", "Bert", true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        gps.setLastLocation(fix(49.803, 8.50));
        awaitShares(entries + 5);
        assertEquals(49.91, PositionsharingFriend.getFriends().get(1).getPosition().getLatitude(), 1e-9);

        // the map draws the friend where it was
        MapDataAndroid.getInstance().setCenterPosition(49.802, 8.50);
        activity.onMapView(null);
        idle();
        final MapView map = activity.findViewById(R.id.mapView);
        map.measure(0, 0);
        map.layout(0, 0, 512, 512);
        map.draw(new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)));
        assertTrue(anna.getDisplayPosition().x >= 0 && anna.getDisplayPosition().y >= 0);

        // the details of a friend on the map tell since when it was last seen
        final PoiDetailActivity details = Robolectric.buildActivity(PoiDetailActivity.class,
                new Intent(activity, PoiDetailActivity.class).putExtra(PoiDetailActivity.BROADCAST_ACTION_POI, anna)
                        .putExtra(PoiDetailActivity.BROADCAST_ACTION_EDITABLE, false)).setup().get();
        final String seen = ((TextView) details.findViewById(R.id.type)).getText().toString();
        assertTrue(seen, seen.matches("Last seen: 0days 00:00:0\\d"));
    }

    @Test
    public void friendsAreAddedWithAnIdOnlyAndComeBackAtTheNextStart() throws Exception {
        // Button 4 opens the add dialog. The first confirm, with empty fields, keeps the dialog
        // open and adds no friend.
        AppStart.openModule(activity, activity.getString(R.string.MODULE_POSITIONSHARING));
        actionButton(4).performClick();
        idle();
        final Dialog add = ShadowDialog.getLatestDialog();
        final LinearLayout bar = add.findViewById(R.id.actionMenuBar);
        bar.getChildAt(0).performClick();
        assertTrue(add.isShowing());
        assertTrue(PositionsharingFriend.getFriends().isEmpty());
        ((EditText) add.findViewById(R.id.positionsharing_add_id)).setText("carla");
        ((EditText) add.findViewById(R.id.positionsharing_add_name)).setText("Carla");
        bar.getChildAt(0).performClick();
        assertFalse(add.isShowing());

        final ListView list = activity.findViewById(R.id.positionsharing_friends_listview);
        // Row 0 of the list holds the friend just added. Its visible button switches that friend
        // to hidden.
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("carla", ((TextView) row.findViewById(R.id.positionssharing_friends_id)).getText().toString());
        row.findViewById(R.id.visibleButton).performClick();
        assertFalse(PositionsharingFriend.getFriends().get(0).isVisible());

        // a new process reads the friends back at the start
        PositionsharingFriend.getFriends().clear();
        AppStart.restart(controller);
        assertEquals(1, PositionsharingFriend.getFriends().size());
        assertEquals("Carla", PositionsharingFriend.getFriends().get(0).getName());
        assertFalse(PositionsharingFriend.getFriends().get(0).isVisible());
    }

    @Test
    public void sharingWaitsItsIntervalAndNeedsPermissionInternetAndConnection() throws Exception {
        final int entries = PositionSharer.getInstance().getSharedEntries();
        Configuration.getInstance().setValue("positionSharing.id", "dora");
        // The interval is 2 minutes. Sharing is not yet allowed on the first call, and internet is
        // off on the second, so neither call adds a share within 300 ms.
        Configuration.getInstance().setValue("positionSharing.minutes", 2L);
        final PositionSharer sharer = PositionSharer.getInstance();
        sharer.sharePosition(49.8, 8.5, 10, 100);
        Configuration.getInstance().setValue("positionSharing.allowed", true);
        Configuration.getInstance().setValue("inet.allowed", false);
        sharer.sharePosition(49.8, 8.5, 10, 100);
        Thread.sleep(300);
        assertEquals(entries, sharer.getSharedEntries());

        Configuration.getInstance().setValue("inet.allowed", true);
        // Two minutes on, the share goes through. 119 s later it is still inside the interval, so
        // that call adds nothing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        sharer.sharePosition(49.8, 8.5, 10, 100);
        awaitShares(entries + 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        sharer.sharePosition(49.8, 8.5, 10, 100);
        Thread.sleep(300);
        assertEquals(entries + 1, sharer.getSharedEntries());

        // without a connection the share is refused with a toast
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.DISCONNECTED));
        // One more second makes 120 s since the last share, so the interval is over and only the
        // missing connection blocks it. The toast appears and the count stays the same.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        sharer.sharePosition(49.8, 8.5, 10, 100);
        idle();
        assertEquals(activity.getString(R.string.DISP_POSITION_SHARING_NO_INET), ShadowToast.getTextOfLatestToast());
        assertEquals(entries + 1, sharer.getSharedEntries());
    }
}
