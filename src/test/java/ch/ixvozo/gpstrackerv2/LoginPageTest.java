package ch.ixvozo.gpstrackerv2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import ch.ixvozo.gpstrackerv2.SessionManagement.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Logs in through LoginPage against the tracker API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest extends TrackerApiTestBase {
    /**
     * Built on the same application as the page's own SessionManager, so the assertions see what
     * the page stored.
     */
    SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    LoginPage tapLogin(String p_code) {
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        ((EditText) page.findViewById(R.id.codeEditText)).setText(p_code);
        page.findViewById(R.id.loginButton).performClick();
        return page;
    }

    /** The answer comes back on the UI thread once the request is done. */
    void awaitAnswer() throws Exception {
        awaitRequests();
        // The order matters: the request finishes on the serial executor first, and only then is
        // its result handled on the main looper.
        ShadowLooper.idleMainLooper();
    }

    void assertFailed(LoginPage p_page) throws Exception {
        awaitAnswer();
        assertFalse(session.isLoggedIn());
        assertFalse(p_page.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A failed login shows the fail icon, as AlertDialogManager does for false.
        assertEquals(R.drawable.fail, shadowOf(dialog).getIconId());
    }

    @Test
    public void knownCodeStoresBaseDataAndOpensMainPage() throws Exception {
        LoginPage page = tapLogin("BERN5");
        // the tap itself does not wait for the tracker
        assertNull(shadowOf(page).getNextStartedActivity());
        awaitAnswer();

        assertTrue(session.isLoggedIn());
        assertEquals("BERN5", session.getMasterData().get(SessionManager.KEY_CODE));
        assertEquals("Bern cycling tour", session.getMasterData().get(SessionManager.KEY_DESCRIPTION));
        assertEquals("5", session.getMasterData().get(SessionManager.KEY_SyncTime));
        assertEquals("250", session.getMasterData().get(SessionManager.KEY_SyncDistance));
        assertEquals(MainPage.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void emptyUnknownCodeOrNoNetworkFails() throws Exception {
        assertFailed(tapLogin(""));
        assertFailed(tapLogin("NOSUCH"));

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the login still fails, and the page shows a NO CONNECTIVITY
        // toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFailed(tapLogin("BERN5"));
        assertEquals("NO CONNECTIVITY", ShadowToast.getTextOfLatestToast());
    }
}
