package ch.ixvozo.gpstrackerv2.WebClient;

/**
 * ----------------------------------------------------------------------------
 * Properties : Interface of asynchrone task
 * ----------------------------------------------------------------------------
 */

public interface AsyncResponse {
    /**
     * Implementers are notified through this once GPS data retrieval has finished.
     */
    void getGPSDataFinish();
}
