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
import org.robolectric.shadows.ShadowToast;

/** Logs in through LoginPage against the tracker API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest extends TrackerApiTestBase {
    SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    LoginPage logIn(String p_code) {
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        ((EditText) page.findViewById(R.id.codeEditText)).setText(p_code);
        page.findViewById(R.id.loginButton).performClick();
        return page;
    }

    void assertFailed(LoginPage p_page) {
        assertFalse(session.isLoggedIn());
        assertFalse(p_page.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.drawable.fail, shadowOf(dialog).getIconId());
    }

    @Test
    public void knownCodeStoresBaseDataAndOpensMainPage() {
        LoginPage page = logIn("BERN5");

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
    public void emptyUnknownCodeOrNoNetworkFails() {
        assertFailed(logIn(""));
        assertFailed(logIn("NOSUCH"));

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFailed(logIn("BERN5"));
        assertEquals("NO CONNECTIVITY", ShadowToast.getTextOfLatestToast());
    }
}
