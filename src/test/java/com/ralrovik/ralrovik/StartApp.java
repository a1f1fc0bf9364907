package com.ralrovik.ralrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command (not part of the test suite): launches the app as AppStart does, lets the
 * main looper run, prints which module shows and the texts on screen, and writes a PNG of the
 * screen to the file given as argument. It runs itself through JUnit with Robolectric's runner, so
 * the Android sandbox exists, in native graphics mode, so the picture has real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** the test runs in Robolectric's class loader, so the file name is handed on as a property */
    private static final String SCREEN_FILE = "ralrovik.screenFile";

    public static void main(final String[] args) {
        System.setProperty(SCREEN_FILE, args.length > 0 ? args[0] : "screen.png");
        final Result result = JUnitCore.runClasses(StartApp.class);
        for (final Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        StubServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final RalroVikActivity activity = AppStart.start().get();
        // Robolectric records the services the app starts: run them as Android would
        Intent service;
        while ((service = shadowOf(activity).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
        AppStart.idle();
        System.out.println("module: " + activity.getActualModuleName());
        System.out.println("texts: " + AppStart.texts(activity));

        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final View window = dialog.getWindow().getDecorView();
            System.out.println("dialog: " + AppStart.texts(window));
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            draw(window, canvas);
        }
        final String screenFile = System.getProperty(SCREEN_FILE, "screen.png");
        try (OutputStream out = new FileOutputStream(screenFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screenFile);
    }

    /** draws twice: the app's image buttons make their picture in their first draw */
    private static void draw(final View pView, final Canvas pCanvas) {
        pView.draw(new Canvas(Bitmap.createBitmap(pView.getWidth(), pView.getHeight(), Bitmap.Config.ARGB_8888)));
        pView.draw(pCanvas);
    }
}
