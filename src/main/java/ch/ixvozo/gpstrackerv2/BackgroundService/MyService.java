/*
 * Runs a repeating timer on a Handler. Each start reads the receiver and the interval from the
 * intent, then schedules a Runnable that reports to the receiver and schedules itself again.
 * onDestroy removes that Runnable, so reports stop once the service is gone.
 */
package ch.ixvozo.gpstrackerv2.BackgroundService;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

/**
 * Started by MainPage.launchService with the extras "synctime" (minutes, as a string) and
 * "receiver". Every synctime minutes it sends Activity.RESULT_OK to the receiver, so that MainPage
 * asks for a new fix, until the service is stopped.
 */
public class MyService extends Service {
    private final Handler m_handler = new Handler();
    private Runnable m_report;

    @Override
    public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {
        final ResultReceiver receiver = p_intent.getParcelableExtra("receiver");
        // Converts minutes to milliseconds: "2" gives 2 * 1000 * 60 = 120000 ms. A missing or
        // non-numeric extra throws NumberFormatException here.
        final long syncTime = Long.parseLong(p_intent.getStringExtra("synctime")) * 1000 * 60;

        // A second start replaces the running repeat instead of adding one.
        m_handler.removeCallbacks(m_report);
        m_report = new Runnable() {
            @Override
            public void run() {
                receiver.send(Activity.RESULT_OK, null);
                m_handler.postDelayed(this, syncTime);
            }
        };
        // The first report comes one full interval after the start, not immediately.
        m_handler.postDelayed(m_report, syncTime);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        m_handler.removeCallbacks(m_report);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent p_intent) {
        return null;
    }
}
