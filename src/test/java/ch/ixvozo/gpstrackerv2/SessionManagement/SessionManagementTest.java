/*
 * Checks SessionManager directly on the Robolectric application: how the user id persists, which
 * defaults fill empty sync fields, when cleanSession ends a login, and how AlertDialogManager
 * picks its icon from the status flag. No server is needed, so the class does not extend
 * TrackerApiTestBase.
 */
package ch.ixvozo.gpstrackerv2.SessionManagement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ch.ixvozo.gpstrackerv2.LoginPage;
import ch.ixvozo.gpstrackerv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** SessionManager's public calls and AlertDialogManager. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagementTest {
    SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void userIdIsKeptUntilLogout() {
        String id = session.getUserId(RuntimeEnvironment.getApplication());
        assertNotNull(id);
        // Installation gives a new id on each call, so this equality shows that SessionManager
        // keeps the first one.
        assertEquals(id, session.getUserId(RuntimeEnvironment.getApplication()));
        session.logoutUser();
        // logoutUser drops the stored id, so the next call makes and stores a new one.
        assertNotEquals(id, session.getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void masterDataDefaultsSyncTimeAndDistance() {
        session.createLoginSession("ZRH2026", null, null, null);
        // Null sync time and distance fall back to "2" and "100".
        assertEquals("2", session.getMasterData().get(SessionManager.KEY_SyncTime));
        assertEquals("100", session.getMasterData().get(SessionManager.KEY_SyncDistance));
        assertNull(session.getMasterData().get(SessionManager.KEY_STARTTIME));
    }

    @Test
    public void cleanSessionClearsOnceThePreviousStartIsAnHourOld() {
        long now = System.currentTimeMillis();
        session.createLoginSession("ZRH2026", "Zurich city run", "2", "100");
        // 59 minutes is under the hour, so cleanSession leaves the login in place.
        session.setStarttime(Long.toString(now - 59 * 60 * 1000));
        session.cleanSession();
        assertTrue(session.isLoggedIn());

        // the previous start, 61 minutes old, wins over the current one of now
        session.setStarttime(Long.toString(now - 61 * 60 * 1000));
        session.setStarttime(Long.toString(now));
        // Measured from the previous start, 61 minutes is over 60, so the session is cleared, code
        // included.
        session.cleanSession();
        assertFalse(session.isLoggedIn());
        assertNull(session.getMasterData().get(SessionManager.KEY_CODE));
    }

    @Test
    public void alertShowsTitleMessageOkAndIcon() {
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        AlertDialogManager alert = new AlertDialogManager();

        alert.showAlertDialog(page, "Saved", "Position sent", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle());
        assertEquals("Position sent", shadowOf(dialog).getMessage());
        assertEquals(R.drawable.success, shadowOf(dialog).getIconId());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button dismisses the dialog, and the dismissal takes effect once the main
        // looper runs.
        assertFalse(dialog.isShowing());

        alert.showAlertDialog(page, "Failed", "No answer", false);
        // false selects the fail icon, true the success icon, and null no icon, which reads as id
        // 0.
        assertEquals(R.drawable.fail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());
        alert.showAlertDialog(page, "Note", "Plain", null);
        assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getIconId());
    }
}
