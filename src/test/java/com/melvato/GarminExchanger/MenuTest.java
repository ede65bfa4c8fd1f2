/*
 * Exercises the main screen's menu and start-up dialogs: the disclaimer then what's-new on a
 * version's first launch, the what's-new text, the mail and maps links, the about box, and the
 * crash handler. The tests use the Ui helpers to launch MainActivity and to wait for and press
 * dialogs. The last test installs CrashHandler as the default handler and checks both the log file
 * it writes and that the exception still reaches the handler that was set before it.
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void firstLaunchOfAVersionShowsDisclaimerThenWhatsNew() {
        // Ui.host, not Ui.launch, so the stored old_version is missing and this counts as the
        // version's first launch.
        Ui.host(0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog disclaimer = Ui.nextDialog();
        assertEquals(a.getString(R.string.License), Ui.message(disclaimer));
        Ui.press(disclaimer, AlertDialog.BUTTON_POSITIVE);
        Dialog news = Ui.nextDialog();
        // The what's-new text is expected to begin with the current version's heading.
        assertTrue(Ui.message(news).startsWith("Version 1.0\n"));
        Ui.press(news, AlertDialog.BUTTON_POSITIVE);

        // A second launch must show no new dialog: the latest one is still the what's-new box, so
        // the version was recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.idle();
        assertSame(news, ShadowDialog.getLatestDialog());
    }

    @Test
    public void whatsNewShowsTheRawText() {
        MainActivity a = Ui.launch(0);
        shadowOf(a).clickMenuItem(R.id.menuWhatsNews);
        assertTrue(Ui.message(Ui.nextDialog()).contains("Upload maps to the device\n"));
    }

    @Test
    public void contactAuthorAndDownloadMapsOpenViews() {
        MainActivity a = Ui.launch(0);
        shadowOf(a).clickMenuItem(R.id.contactAuthor);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The contact item opens a mail link; only the scheme is checked.
        assertEquals("mailto", mail.getData().getScheme());
        shadowOf(a).clickMenuItem(R.id.menuDownloadMaps);
        Intent wiki = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        assertTrue(wiki.getDataString().contains("wiki"));
    }

    @Test
    public void aboutShowsVersionAndBuildDate() {
        MainActivity a = Ui.launch(0);
        shadowOf(a).clickMenuItem(R.id.mainMenuAbout);
        String text = Ui.message(Ui.nextDialog());
        // Expects the version name and version code in this form.
        assertTrue(text, text.contains("1.0 (1)"));
        // The build date is expected to be the day the test build was made, matched as month
        // abbreviation and day, then year.
        assertTrue(text, text.contains(String.format("%tb %<td", new Date())));
        assertTrue(text, text.contains(String.format("%tY", new Date())));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        // This first handler only records what reaches it; CrashHandler, installed next, is
        // expected to pass the exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        Thread t = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        t.start();
        // join ensures the thread has died and both handlers have run before the checks.
        t.join();
        assertEquals("crash for the log", handedOn[0].getMessage());
        // The handler is expected to write exception0.log under the app's external log folder,
        // with the message and the stack trace.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("log/"), "exception0.log");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("IllegalStateException: crash for the log"));
        assertTrue(text.contains("at " + MenuTest.class.getName()));
    }
}
