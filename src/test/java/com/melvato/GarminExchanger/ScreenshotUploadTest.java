/*
 * Drives two device transfers through MainActivity against the simulated GarminDevice: a
 * screenshot is shown, saved as PNG and checked pixel by pixel, and a map file is chosen from a
 * list and uploaded. The helpers plug the device with a given product id and launch once the app
 * shows the device's name. Dialogs are found with shown, which polls until the latest showing
 * dialog matches a test. Native graphics mode is needed for real bitmap pixels and PNG encoding.
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import host.GarminDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotUploadTest {
    /**
     * Four ARGB colours, indexed by the device's pixel bytes.
     */
    static final int[] PAL = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00};

    /**
     * Polls until the latest dialog is showing and meets p, then returns it.
     */
    static Dialog shown(Predicate<Dialog> p) {
        Ui.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && p.test(d);
        });
        return ShadowDialog.getLatestDialog();
    }

    static Dialog shown(int viewId) {
        return shown(d -> d.findViewById(viewId) != null);
    }

    /**
     * Plugs a simulated device that reports the given product id.
     */
    static GarminDevice plug(int productId) {
        GarminDevice dev = new GarminDevice();
        dev.productId = (short) productId;
        dev.plug(RuntimeEnvironment.getApplication());
        return dev;
    }

    static MainActivity launch() {
        MainActivity a = Ui.launch(0);
        Ui.waitFor(() -> a.devNameText.getText().toString().equals("Garmin stand-in"));
        return a;
    }

    /** Product 561: 240 × 160, turned half a circle by the app. */
    static void assertScreen(Bitmap b) {
        assertEquals(240, b.getWidth());
        assertEquals(160, b.getHeight());
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 240; x++)
                assertEquals(PAL[(239 - x + 2 * (159 - y)) % 4], b.getPixel(x, y));
    }

    @Test
    public void screenshotShowsAndSavesDeviceScreen() throws Exception {
        GarminDevice dev = plug(561);
        dev.palette = PAL;
        dev.pixels = new byte[240 * 160];
        // Row-major bytes of the pattern that assertScreen expects after the turn.
        for (int i = 0; i < dev.pixels.length; i++)
            dev.pixels[i] = (byte) ((i % 240 + 2 * (i / 240)) % 4);
        // Created before launch so the save can write into the pictures folder.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        MainActivity a = launch();
        Ui.click(a, R.id.btScreenshot);

        Dialog shot = shown(R.id.imgScreenShotDlg);
        ImageView img = shot.findViewById(R.id.imgScreenShotDlg);
        assertScreen(((BitmapDrawable) img.getDrawable()).getBitmap());
        shot.findViewById(R.id.btSaveScreenshotDlg).performClick();
        Dialog save = shown(R.id.btSaveDlgOk);
        ((EditText) save.findViewById(R.id.edSaveDlgFile)).setText("shot.png");
        String folder = ((EditText) save.findViewById(R.id.edSaveDlgFolder)).getText().toString();
        save.findViewById(R.id.btSaveDlgOk).performClick();
        // Runs the main looper so the save is done before the file is read.
        Ui.idle();
        byte[] png = Files.readAllBytes(new File(folder, "shot.png").toPath());
        assertScreen(BitmapFactory.decodeByteArray(png, 0, png.length));
        // Closing the shot must enable the screenshot button again.
        shot.findViewById(R.id.btOkScreenShotDlgOk).performClick();
        Ui.waitFor(() -> !shot.isShowing() && a.findViewById(R.id.btScreenshot).isEnabled());
    }

    @Test
    public void screenshotOfDeviceWithoutScreenSizeIsUnsupported() {
        // A product id with no known screen size.
        plug(100);
        MainActivity a = launch();
        Ui.click(a, R.id.btScreenshot);
        // Skips the progress dialog and waits for the message box.
        Dialog msg = shown(d -> !(d instanceof ProgressDialog));
        assertEquals("Unsupported device", ((TextView) msg.findViewById(android.R.id.message)).getText().toString());
        Ui.press(msg, AlertDialog.BUTTON_POSITIVE);
        // Afterwards the button is enabled again and no progress dialog is held.
        Ui.waitFor(() -> a.findViewById(R.id.btScreenshot).isEnabled() && a.progressDialog == null);
    }

    @Test
    public void uploadMapSendsChosenFileInChunks() throws Exception {
        // A fixed seed makes the 3000 bytes the same on every run.
        byte[] map = new byte[3000];
        new Random(7).nextBytes(map);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "map.img"))) {
            out.write(map);
        }
        GarminDevice dev = plug(292);
        MainActivity a = launch();
        Ui.click(a, R.id.btUploadMap);
        // Presses OK in the dialog that comes before the file list.
        Ui.press(Ui.nextDialog(), AlertDialog.BUTTON_POSITIVE);

        ListView list = shown(R.id.fileList).findViewById(R.id.fileList);
        ListAdapter ad = list.getAdapter();
        int i = 0;
        // Scans the adapter rows for the map file; its position depends on what else is in the
        // folder.
        while (!((TextView) ad.getView(i, null, list).findViewById(R.id.fdrowtext)).getText().toString().equals("map.img"))
            i++;
        list.performItemClick(ad.getView(i, null, list), i, i);
        Ui.waitFor(() -> a.findViewById(R.id.btUploadMap).isEnabled() && a.progressDialog == null);
        assertArrayEquals(map, dev.mapImage);
        // Some progress dialog must have reached 3000 of 3000, the file's full size.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && ((ProgressDialog) d).getMax() == 3000 && ((ProgressDialog) d).getProgress() == 3000));
    }
}
