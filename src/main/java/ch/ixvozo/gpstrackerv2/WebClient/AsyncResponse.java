package ch.ixvozo.gpstrackerv2.WebClient;

/**
 * ----------------------------------------------------------------------------
 * Properties : Interface of asynchrone task
 * ----------------------------------------------------------------------------
 */

public interface AsyncResponse {
    /**
     * Implementers are notified through this once GPS data retrieval has finished; p_success tells
     * whether the answer was stored in the session.
     */
    void getGPSDataFinish(boolean p_success);
}
