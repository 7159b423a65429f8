/*
 * One server serves the whole test class, and each test starts with the permission granted and the
 * call list emptied. awaitRequests and sent let tests wait for the app's background requests
 * before reading what arrived.
 */
package ch.ixvozo.gpstrackerv2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import trackerapi.TrackerApi;

/**
 * Starts the tracker API stand-in on a free loopback port and points the app at it, and grants the
 * location permission as a device does at install.
 */
public abstract class TrackerApiTestBase {
    static TrackerApi api;

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 lets the operating system pick a free port, which port() then reports for the
        // URL.
        api = new TrackerApi(0, Path.of("stubs/sessions.tsv"));
        System.setProperty("gpstracker.api", "http://127.0.0.1:" + api.port() + "/api_gps");
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        api.calls.clear();
    }

    /** Waits for the requests the app has under way: its AsyncTasks run one after another. */
    @After
    public void awaitRequests() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        // The marker task runs only after every task queued before it, so its completion means
        // those requests are done; the test fails if that takes longer than ten seconds.
        last.get(10, TimeUnit.SECONDS);
    }

    /** The parameters of the p_count-th call named p_name that the API received. */
    Map<String, String> sent(String p_name, int p_count) throws Exception {
        awaitRequests();
        List<TrackerApi.Call> found = api.calls.stream().filter(c -> c.name().equals(p_name)).toList();
        assertTrue("no " + p_name + " #" + p_count + " in " + api.calls, found.size() >= p_count);
        // p_count counts from 1: 2 gives the second matching call.
        return found.get(p_count - 1).params();
    }
}
