/*
 * Robolectric tests that drive the app through AppStart's helpers and check what the user would
 * see. The tests cover the main menu and its modules, choosing the data folder, keeping a setting
 * across a restart, and showing a message sent from another thread. Expected texts come from the
 * app's own string resources, and dialogs are found through ShadowDialog's latest dialog. After an
 * action, AppStart.idle is called before anything is asserted.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralrovik.bikeatorlib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.SelectConfigDirectoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Looks up the app's text for a string resource, so expectations follow the app's resources
     * instead of fixed strings.
     */
    private static String text(final int pId) {
        return RalroVikApp.getStringStatic(pId);
    }

    /** clicks the button of the dialog's action bar at the index (0 = yes) */
    private static void clickAction(final Dialog pDialog, final int pIndex) {
        ((ViewGroup) pDialog.findViewById(R.id.actionMenuBar)).getChildAt(pIndex).performClick();
        // Lets the work the click set off run before the caller checks whether the dialog is still
        // showing.
        AppStart.idle();
    }

    @Test
    public void startShowsTheMainMenuAndItsModules() throws Exception {
        final RalroVikActivity activity = AppStart.start().get();
        assertEquals(text(R.string.MODULE_MAIN), activity.getActualModuleName());
        assertTrue(AppStart.texts(activity).contains(text(R.string.MODULE_SPEEDO)));
        // On a first start the preferences dialog opens on top of the main menu; its class is
        // checked by simple name only.
        final Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("PreferencesDialog", first.getClass().getSimpleName());
        assertTrue(first.isShowing());

        AppStart.openModule(activity, text(R.string.MODULE_HELP));
        assertEquals(text(R.string.MODULE_HELP), activity.getActualModuleName());
        // Back from a module leads to the main menu again.
        activity.onBackPressed();
        assertEquals(text(R.string.MODULE_MAIN), activity.getActualModuleName());
    }

    @Test
    public void dataFolderIsChosenAndKept() throws Exception {
        // With permissions granted and a fresh process, launching must first start the directory
        // chooser for the data folder.
        AppStart.grantPermissions();
        AppStart.newProcess();
        final ActivityController<RalroVikActivity> controller = AppStart.launch();
        final Intent choice = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SelectConfigDirectoryActivity.class.getName(), choice.getComponent().getClassName());

        // The main activity is paused while the chooser is in front and resumed once the folder is
        // chosen, as Android would do.
        controller.pause();
        final SelectConfigDirectoryActivity select =
                Robolectric.buildActivity(SelectConfigDirectoryActivity.class, choice).setup().get();
        final ListView list = (ListView) select.findViewById(R.id.directory_list_listview);
        final String dir = AppStart.dataDir().getPath();
        int position = 0;
        // Requires dataDir to be among the listed paths; otherwise the index runs past the end of
        // the list.
        while (!dir.equals(list.getItemAtPosition(position))) {
            position++;
        }
        // Choosing the folder finishes the chooser and leaves config.properties in that folder.
        list.performItemClick(null, position, position);
        assertTrue(select.isFinishing());
        assertTrue(new File(dir, "config.properties").isFile());

        controller.resume();
        AppStart.idle();
        assertEquals(text(R.string.MODULE_MAIN), controller.get().getActualModuleName());
        // Once a folder is chosen, resuming starts no second chooser.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // After a restart the chooser is not asked for again, and the configuration keeps the
        // folder under ator.dataDir.
        final ActivityController<RalroVikActivity> restarted = AppStart.restart(controller);
        assertNull(shadowOf(restarted.get()).getNextStartedActivity());
        assertEquals(dir, ConfigurationAndroid.getInstance().getValue("ator.dataDir"));
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        final ActivityController<RalroVikActivity> controller = AppStart.start();
        final Dialog preferences = ShadowDialog.getLatestDialog();
        final TableLayout table = (TableLayout) preferences.findViewById(R.id.configLayout);
        // Every row whose title starts with the internet-use text has its button clicked. The
        // match is by prefix, so the title may carry more text.
        for (int i = 0; i < table.getChildCount(); i++) {
            final TextView title = (TextView) table.getChildAt(i).findViewById(R.id.title);
            if (title.getText().toString().startsWith(text(R.string.DISP_CONFIG_USE_INET))) {
                table.getChildAt(i).findViewById(R.id.button).performClick();
            }
        }
        // Index 0 is the yes button, which keeps the change and closes the dialog.
        clickAction(preferences, 0);
        assertFalse(preferences.isShowing());

        AppStart.restart(controller);
        // The default passed is true, so this passes only if false was actually stored and read
        // back after the restart.
        assertFalse(ConfigurationAndroid.getInstance().getBooleanValue("inet.allowed", true));
        // After the restart the newest dialog is the first tooltip, not the preferences dialog.
        final Dialog tooltip = ShadowDialog.getLatestDialog();
        assertTrue(tooltip.isShowing());
        assertTrue(AppStart.texts(tooltip.getWindow().getDecorView()).contains(text(R.string.DISP_TOOLTIP_0)));
    }

    @Test
    public void informationFromAWorkerThreadIsShown() throws Exception {
        AppStart.start();
        // The message is raised off the main thread; join waits at most five seconds, and idle
        // then lets main-thread work run before the dialog is checked.
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                GUI.showInformation("Download failed.");
            }
        });
        worker.start();
        worker.join(5000);
        AppStart.idle();

        final Dialog information = ShadowDialog.getLatestDialog();
        assertTrue(information.isShowing());
        assertTrue(AppStart.texts(information.getWindow().getDecorView()).contains("Download failed."));
        clickAction(information, 0);
        assertFalse(information.isShowing());
    }
}
