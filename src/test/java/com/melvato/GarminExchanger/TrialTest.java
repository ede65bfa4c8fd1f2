/*
 * Checks the trial and purchase rules as the main screen applies them: a warning with days left
 * inside the trial, a buy-or-exit choice once it has run out, and Demo or Pro shown in txtLicMode.
 * Installation age is set through Ui.launch, and purchases are recorded in IabHelper's static
 * purchases map. A failed purchase is recognised from the log message it leaves under the tag
 * "garmin".
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.billing.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    /**
     * The map is static, so a purchase recorded in one test would otherwise carry over into later
     * tests.
     */
    @After
    public void forgetPurchases() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(IabHelper.class, "purchases")).clear();
    }

    static String mode(MainActivity a) {
        return ((TextView) a.findViewById(R.id.txtLicMode)).getText().toString();
    }

    /**
     * True once a purchase attempt has logged its failure.
     */
    static boolean purchaseFailed() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("garmin"))
            if (item.msg.contains("Error purchasing"))
                return true;
        return false;
    }

    @Test
    public void withinTrialWarningShowsDaysLeftAndOkGoesOn() {
        // Installed 3 days ago: the warning is expected to show 15 and 15 - 3 = 12 days left.
        MainActivity a = Ui.launch(3);
        a.findViewById(R.id.btLoad).performClick();
        Dialog warning = Ui.nextDialog();
        assertEquals(String.format(a.getString(R.string.GpsSvcWarning), 15, 12), Ui.message(warning));
        Ui.press(warning, AlertDialog.BUTTON_POSITIVE);
        Dialog type = Ui.nextDialog();
        assertTrue(type.findViewById(R.id.cbWhatTypeWaypoints).isShown());
        type.cancel();
        Ui.waitFor(() -> a.findViewById(R.id.btLoad).isEnabled());
    }

    @Test
    public void expiredTrialOffersBuyOrExit() {
        // 20 days is past the 15 of the trial, so any main button leads to the expired box.
        MainActivity a = Ui.launch(20);
        a.findViewById(R.id.btRecv).performClick();
        Dialog expired = Ui.nextDialog();
        assertEquals(a.getString(R.string.trialExpired), Ui.message(expired));
        // Negative is the buy choice; with nothing recorded the purchase fails and the mode stays
        // Demo.
        Ui.press(expired, AlertDialog.BUTTON_NEGATIVE);
        Ui.waitFor(TrialTest::purchaseFailed);
        assertEquals("Demo version", mode(a));
        a.findViewById(R.id.btShowMap).performClick();
        // Positive is exit: the activity finishes and nothing else is started.
        Ui.press(Ui.nextDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void donateStaysDemoUnpaidAndTurnsProOncePaid() {
        MainActivity a = Ui.launch(0);
        shadowOf(a).clickMenuItem(R.id.menuDonate);
        Ui.waitFor(TrialTest::purchaseFailed);
        assertEquals("Demo version", mode(a));

        // With a recorded purchase of "pro" the same menu item turns the mode to Pro.
        IabHelper.recordPurchase("pro");
        shadowOf(a).clickMenuItem(R.id.menuDonate);
        Ui.waitFor(() -> mode(a).equals("Pro version"));

        // Preferences are cleared, so the next launch must find Pro from the recorded purchase
        // alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().clear().commit();
        MainActivity next = Ui.launch(0);
        Ui.waitFor(() -> mode(next).equals("Pro version"));
    }
}
