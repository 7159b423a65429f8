package ch.ixvozo.gpstrackerv2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import ch.ixvozo.gpstrackerv2.BackgroundService.MyService;
import ch.ixvozo.gpstrackerv2.SessionManagement.SessionManager;

import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Launches MainPage, the app's launcher, and drives logging against the tracker API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest extends TrackerApiTestBase {
    Application app;
    ShadowApplication shadowApp;
    ShadowLocationManager gps;
    SessionManager session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        // A separate SessionManager on the same application reads and writes what MainPage uses.
        session = new SessionManager(app);
    }

    MainPage open() {
        return Robolectric.buildActivity(MainPage.class).setup().get();
    }

    void logIn() {
        // A two-minute sync time, so the service reports once the looper has been advanced two
        // minutes.
        session.createLoginSession("ZRH2026", "Zurich city run", "2", "100");
    }

    MainPage loggedInAndStarted() {
        logIn();
        MainPage page = open();
        // Clicking start with GPS on sends startsession and starts MyService; several tests build
        // on that state.
        page.startButton.performClick();
        return page;
    }

    static Location fix(double p_lat, double p_long) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(p_lat);
        location.setLongitude(p_long);
        location.setAltitude(408);
        // Only latitude and longitude are checked; altitude and time just make the fix complete.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    String text(MainPage p_page, int p_id) {
        return ((TextView) p_page.findViewById(p_id)).getText().toString();
    }

    void assertButtons(MainPage p_page, boolean p_running) {
        assertEquals(p_running ? View.GONE : View.VISIBLE, p_page.startButton.getVisibility());
        assertEquals(p_running ? View.GONE : View.VISIBLE, p_page.logoutButton.getVisibility());
        assertEquals(p_running ? View.VISIBLE : View.GONE, p_page.stopButton.getVisibility());
    }

    @Test
    public void opensLoginPageWhenNobodyIsLoggedIn() {
        open();
        assertEquals(LoginPage.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsSessionAndStoppedButtons() {
        logIn();
        MainPage page = open();
        assertNotNull(page.getSupportActionBar());
        assertEquals("ZRH2026", text(page, R.id.SessionCodeTextView));
        assertEquals("Zurich city run", text(page, R.id.DescriptionTextView));
        // "-" marks a session that has not been started.
        assertEquals("-", text(page, R.id.StartedOnTextView));
        assertButtons(page, false);
    }

    @Test
    public void startSendsStartSessionAndStartsService() throws Exception {
        MainPage page = loggedInAndStarted();
        String start = session.getMasterData().get(SessionManager.KEY_STARTTIME);

        Map<String, String> sent = sent("startsession", 1);
        // The stored start time is in milliseconds, while the request carries seconds:
        // 1700000000123 is sent as 1700000000.
        assertEquals(Long.toString(Long.parseLong(start) / 1000), sent.get("timestamp"));
        assertEquals("ZRH2026", sent.get("code"));
        assertEquals(session.getUserId(app), sent.get("id"));
        Intent service = shadowApp.getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertEquals("2", service.getStringExtra("synctime"));
        // Start registers exactly one GPS listener.
        assertEquals(1, gps.getLocationUpdateListeners().size());
        assertNotEquals("-", text(page, R.id.StartedOnTextView));
        assertButtons(page, true);
    }

    @Test
    public void fixIsShownAndSentOnce() throws Exception {
        MainPage page = loggedInAndStarted();
        gps.simulateLocation(fix(47.37, 8.54));
        ShadowLooper.idleMainLooper();

        Map<String, String> sent = sent("updateposition", 1);
        assertEquals("47.37", sent.get("lat"));
        assertEquals("8.54", sent.get("long"));
        assertEquals("8.54", text(page, R.id.longitudeTextView));
        assertEquals("47.37", text(page, R.id.latitudeTextView));
        // One fix per request: once the fix is sent, the listener is unregistered until the
        // service asks again.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void serviceReportsEverySyncTimeUntilStopped() throws Exception {
        MainPage page = loggedInAndStarted();
        gps.simulateLocation(fix(47.37, 8.54));
        ShadowLooper.idleMainLooper();
        // Robolectric records a started service but does not run it, so the service is built from
        // the recorded intent and started by hand; its Handler then runs on the main looper.
        ServiceController<MyService> service =
                Robolectric.buildService(MyService.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);

        // Advancing by the two-minute sync time fires the first report; MainPage answers with a
        // toast and a new GPS request.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals("get new position", ShadowToast.getTextOfLatestToast());
        gps.simulateLocation(fix(47.38, 8.55));
        ShadowLooper.idleMainLooper();
        assertEquals("47.38", sent("updateposition", 2).get("lat"));
        // The next report registers a listener again without a fix arriving, so exactly one is
        // left at this point.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals(1, gps.getLocationUpdateListeners().size());

        page.stopButton.performClick();
        assertEquals(MyService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded, so the service is destroyed by hand; after that its timer
        // must add no listener, even after ten minutes.
        service.destroy();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stopThenStartSendsTheNewStartTime() throws Exception {
        MainPage page = loggedInAndStarted();
        page.stopButton.performClick();
        // Stop clears the start time, so the next start stores and sends a new one.
        assertNull(session.getMasterData().get(SessionManager.KEY_STARTTIME));
        assertEquals("-", text(page, R.id.StartedOnTextView));
        assertButtons(page, false);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        Thread.sleep(1100); // the app reads the real clock; the start second has to change
        page.startButton.performClick();
        String second = session.getMasterData().get(SessionManager.KEY_STARTTIME);
        // The second startsession carries the new second, not the first one again.
        assertEquals(Long.toString(Long.parseLong(second) / 1000), sent("startsession", 2).get("timestamp"));
    }

    @Test
    public void logoutSendsEndSessionClearsAndOpensLogin() throws Exception {
        MainPage page = loggedInAndStarted();
        // The same id used at start has to come back with endsession.
        String id = sent("startsession", 1).get("id");
        page.stopButton.performClick();
        page.logoutButton.performClick();

        Map<String, String> sent = sent("endsession", 1);
        assertEquals(id, sent.get("id"));
        assertEquals("ZRH2026", sent.get("code"));
        assertFalse(session.isLoggedIn());
        assertNull(session.getMasterData().get(SessionManager.KEY_CODE));
        assertEquals(LoginPage.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumesLoggingWhenRecreatedWhileStarted() throws Exception {
        logIn();
        // A stored start time marks the page as running, so building it resumes the session:
        // startsession is sent again and the service is restarted.
        session.setStarttime("1700000000123");
        ActivityController<MainPage> controller = Robolectric.buildActivity(MainPage.class).setup();
        assertEquals("1700000000", sent("startsession", 1).get("timestamp"));
        assertEquals(MyService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // recreated, e.g. on rotation: the destroyed page lets go of the GPS and the service's reports
        MainPage destroyed = controller.get();
        controller.recreate();
        // A report to the old page's receiver must add no listener; the single listener left is
        // the recreated page's own.
        destroyed.serviceReceiver.send(Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, gps.getLocationUpdateListeners().size());
    }

    @Test
    public void backIsIgnoredOnlyWhileRunning() {
        MainPage page = loggedInAndStarted();
        // Back does nothing while running and finishes the page once stopped.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.stopButton.performClick();
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void startWithGpsOffOpensSettingsAndSendsNothing() throws Exception {
        logIn();
        MainPage page = open();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.startButton.performClick();

        assertEquals("Bitte aktiviere dein GPS", ShadowToast.getTextOfLatestToast());
        // With GPS off, start only opens the location settings: no service is started, and after
        // waiting for requests no API call has been recorded.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        assertNull(shadowApp.getNextStartedService());
        awaitRequests();
        assertTrue(api.calls.isEmpty());
    }

    @Test
    public void reportWithoutPermissionAlertsAndLogsOut() {
        loggedInAndStarted();
        Robolectric.buildService(MyService.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
        // Permission is withdrawn after the start, so the check fails only when the next report
        // asks for a fix.
        shadowApp.denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission", shadowOf(dialog).getTitle());
        assertEquals("NOT GRANTED", shadowOf(dialog).getMessage());
        // Missing permission ends the login as well as showing the alert.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void gpsSwitchedOffWhileListeningAlertsAndOpensSettings() {
        loggedInAndStarted();
        // Disabling the provider while a listener is registered reaches that listener, which
        // alerts and opens the settings.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS aktiveren", shadowOf(dialog).getTitle());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowApp.getNextStartedActivity().getAction());
    }
}
