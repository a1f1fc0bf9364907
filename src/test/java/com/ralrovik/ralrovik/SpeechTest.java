/*
 * Tests for spoken output, using Robolectric's ShadowTextToSpeech. start() starts the app, allows
 * speech, finds the start intent for SpeechService among the started services, creates the
 * service, and makes its engine ready by calling the init listener with SUCCESS. After that,
 * spoken() idles and returns every text the engine has spoken. Speedometer announcements are
 * triggered by GPS fixes and by ridden(), which moves SpeedoData's private startTime back. Timed
 * announcements are triggered by advancing the main looper with seconds().
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.config.Text;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.data.SpeedoData;
import com.ralrovik.ralrovik.gps.Location;
import com.ralrovik.ralrovik.speech.Speech;
import com.ralrovik.ralrovik.speech.SpeechAndroid;
import com.ralrovik.ralrovik.speech.SpeechService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Each test must call start() first, because tts and service are set only there.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private RalroVikActivity activity;

    private TextToSpeech tts;

    private ServiceController<SpeechService> service;

    /**
     * Destroys the service only when start() created one.
     */
    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** the app's start with speech on; the service the app started is created and its engine ready */
    private void start() throws Exception {
        activity = AppStart.start().get();
        Configuration.getInstance().setValue("tts.allowed", true);
        Intent started;
        // The app may start other services first, so started services are taken one by one until
        // the speech service's intent is found.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SpeechService.class.getName().equals(started.getComponent().getClassName()));
        // Creates the service from the app's own intent and delivers one start command with flags
        // 0 and start id 1.
        service = Robolectric.buildService(SpeechService.class, started).create().startCommand(0, 1);
        // The engine that the service just created is the most recent TextToSpeech instance.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppStart.idle();
    }

    /**
     * Idles first so that speech posted to the main looper has reached the engine.
     */
    private List<String> spoken() {
        AppStart.idle();
        return shadowOf(tts).getSpokenTextList();
    }

    private static void seconds(final int pSeconds) {
        // Runs the main looper while moving its clock forward, so timers due within pSeconds fire.
        ShadowLooper.idleMainLooper(pSeconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void fix(final double pLat, final double pLon) {
        final Location location = new Location("gps");
        location.setLatitude(pLat);
        location.setLongitude(pLon);
        location.setAltitude(100);
        GpsData.getInstance().setLastLocation(location);
    }

    /** the speedometer has run that much longer */
    private static void ridden(final long pMillis) throws ReflectiveOperationException {
        // Moving the start time back by pMillis makes the speedometer count that much more riding
        // time without waiting. For example, 300000 ms counts as 5 minutes.
        final Field startTime = SpeedoData.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(SpeedoData.getInstance(), startTime.getLong(SpeedoData.getInstance()) - pMillis);
    }

    @Test
    public void aTypedTextIsSpoken() throws Exception {
        start();
        AppStart.openModule(activity, RalroVikApp.getStringStatic(R.string.MODULE_SPEECH));
        ((EditText) activity.findViewById(R.id.speech_text)).setText("Hello rider");
        ((LinearLayout) activity.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
        // The list prints as "[Hello rider]" when exactly one text was spoken.
        assertEquals("[Hello rider]", spoken().toString());

        // Once speech is switched off, the same button does not speak the typed text.
        Configuration.getInstance().setValue("tts.allowed", false);
        ((EditText) activity.findViewById(R.id.speech_text)).setText("not now");
        ((LinearLayout) activity.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
        assertFalse(spoken().contains("not now"));
    }

    @Test
    public void eachKilometreAndEachMinuteTheChosenValuesAreSaid() throws Exception {
        start();
        MapDataAndroid.getInstance().setHeartrate(120);
        SpeedoData.getInstance().start();
        fix(49.8, 8.5);
        ridden(300000);
        // Going 0.0098° north is about 1090 m, which the check bounds between 1000 and 1100. This
        // single fix after 5 minutes triggers both the kilometre and the 5-minute announcement.
        fix(49.8098, 8.5);
        final long meters = (long) SpeedoData.getInstance().getDistanceMeter();
        assertTrue(meters > 1000 && meters < 1100);
        final String distance = "1 kilometres " + (meters - 1000) + " metres";
        final List<String> said = spoken();
        // The average time is perKm seconds per kilometre, spoken as 4 minutes and perKm - 240
        // seconds. For example, 300 s over 1.09 km is about 275 s/km, spoken as 4 minutes 35
        // seconds.
        final long perKm = (long) SpeedoData.getInstance().getAverageSpeedSecKm();
        assertTrue(said.toString(), said.contains("1 kilometres, time 5 minutes 0 seconds, average time 4 minutes "
                + (perKm - 240) + " seconds, total time 5 minutes 0 seconds, heart rate 120"));
        // The speed is the metres times 3.6 over the 300 s ridden, rounded. For example, 1090 m
        // gives about 13.08, spoken as 13 kilometres per hour.
        assertTrue(said.toString(), said.contains("5 minutes, distance " + distance + ", speed "
                + Math.round(meters * 3.6 / 300) + " kilometres per hour, total distance " + distance + ", heart rate 120"));
    }

    @Test
    public void theKilometreTimeWordIsInTheSpeechLanguage() throws Exception {
        start();
        // The first kilometre is said in German. After switching to English, another 5 minutes and
        // a fix at about 2 km produce the English kilometre text.
        Configuration.getInstance().setValue("tts.language", "de");
        SpeedoData.getInstance().start();
        fix(49.8, 8.5);
        ridden(300000);
        fix(49.8098, 8.5);
        assertTrue(spoken().toString(), spoken().toString().startsWith("[1 Kilometer, Zeit 5 Minuten 0 Sekunden, "));
        Configuration.getInstance().setValue("tts.language", "en");
        ridden(300000);
        fix(49.8188, 8.5);
        assertTrue(spoken().toString(), spoken().toString().contains(", 2 kilometres, time 5 minutes 0 seconds, "));
    }

    @Test
    public void gpsLostAndFoundAreSaidInTheSpeechLanguage() throws Exception {
        start();
        // GPS counts as lost after 3 s without a fix. German is chosen after the fix, so the
        // message at the third second is German.
        Configuration.getInstance().setValue("speedo.say.gpslost.time", 3L);
        SpeedoData.getInstance().start();
        fix(49.8, 8.5);
        Configuration.getInstance().setValue("tts.language", "de");
        seconds(2);
        assertFalse(spoken().contains("GPS verloren"));
        seconds(1);
        assertTrue(spoken().contains("GPS verloren"));
        // a language the resources do not hold: the default texts
        Configuration.getInstance().setValue("tts.language", "fr");
        fix(49.8001, 8.5);
        assertEquals("[GPS verloren, GPS found]", spoken().toString());
    }

    @Test
    public void crossingAHeartRateLevelIsSaidAtMostOnceInItsTime() throws Exception {
        start();
        final Configuration config = Configuration.getInstance();
        // The levels are 100 and 140. GPS-lost speech is off, so only heart rate messages are
        // spoken.
        config.setValue("speedo.say.heartrate.lvl0", 100L);
        config.setValue("speedo.say.heartrate.lvl1", 140L);
        config.setValue("speedo.say.heartrate.time", 5L);
        config.setValue("speedo.say.gpslost", false);
        MapDataAndroid.getInstance().setHeartrate(90);
        SpeedoData.getInstance().start();
        seconds(1);
        // Going from 90 to 150 crosses both levels, but only "above 140" is said.
        MapDataAndroid.getInstance().setHeartrate(150);
        seconds(1);
        assertEquals("[Heart rate above 140]", spoken().toString());
        // Dropping to 120 crosses 140 again. The message is held back while 3 s pass and is said
        // within 2 more, which keeps 5 s since the first message.
        MapDataAndroid.getInstance().setHeartrate(120);
        seconds(3);
        assertEquals("[Heart rate above 140]", spoken().toString());
        seconds(2);
        assertEquals("[Heart rate above 140, Heart rate below 140]", spoken().toString());
    }

    @Test
    public void aWholeMinuteAndAWholeKilometreAreSaidAsSuch() throws Exception {
        start();
        // Exactly 60 s and 1000 m still show the zero part. This is checked for both the
        // resource-based Android texts and the plain Speech texts.
        assertEquals("total time 1 minutes 0 seconds", SpeechAndroid.getTimeString(R.string.SAY_SPEEDO_TIME_ALL, 60));
        assertEquals("distance 1 kilometres 0 metres", SpeechAndroid.getDistanceString(R.string.SAY_SPEEDO_DISTANCE, 1000));
        assertEquals("time 1 minutes 0 seconds", Speech.getTimeString(60));
        assertEquals("distance 1 kilometres 0 metres", Speech.getDistanceString(Text.SAY_SPEEDO_DISTANCE, 1000));
    }
}
