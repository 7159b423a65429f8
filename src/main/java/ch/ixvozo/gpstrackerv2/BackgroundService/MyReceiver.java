/*
 * Bridges MyService to MainPage: the service calls send on this ResultReceiver, and each result is
 * passed on to whichever Receiver is set at that moment, or dropped when none is.
 */
package ch.ixvozo.gpstrackerv2.BackgroundService;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Travels in MyService's intent; hands each result the service sends to the Receiver that MainPage
 * set, on the handler's thread.
 */
public class MyReceiver extends ResultReceiver {
    /**
     * The current listener, replaced or cleared through setReceiver and read on every result.
     */
    private Receiver m_receiver;

    public MyReceiver(Handler p_handler) {
        super(p_handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver p_receiver) {
        this.m_receiver = p_receiver;
    }

    @Override
    protected void onReceiveResult(int p_resultCode, Bundle p_resultData) {
        // MainPage sets null when it is destroyed.
        if (this.m_receiver != null) {
            this.m_receiver.onReceiveResult(p_resultCode, p_resultData);
        }
    }
}
