package ch.ixvozo.gpstrackerv2.WebClient;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import ch.ixvozo.gpstrackerv2.SessionManagement.SessionManager;

import java.util.HashMap;

/**
 * ----------------------------------------------------------------------------
 * Properties :
 *      - set and catch all data from API facade (JSON)
 * Notes :
 *      - All the seconds must be transmit in the 10 chars format INT
 * ----------------------------------------------------------------------------
 */

public class GPSData {

    /**
     ------------------------------------------------------------
     *  Properties
     -------------------------------------------------------------
     */

    // The system property gpstracker.api points the app at another tracker API address.
    private final String SyncUrl = System.getProperty("gpstracker.api", "https://tracker-api.example/api_gps");

    /**
     ------------------------------------------------------------
     *  Private main fields
     -------------------------------------------------------------
     */

    private SessionManager m_session;
    private HashMap<String, String> m_masterData;
    private Context m_context;

    /**
     ------------------------------------------------------------
     *  Constructor
     -------------------------------------------------------------
     */

    public GPSData(SessionManager p_session, Context p_context) {
        this.m_session = p_session;
        // The master data map is read once here; the URL builders below use this map, but for the
        // start time, which StartSessionUrl reads fresh from the session for each start.
        this.m_masterData = m_session.getMasterData();
        this.m_context = p_context;
    }

    /**
     ------------------------------------------------------------
     * Functions specific URL's
     -------------------------------------------------------------
     */
    // Get basedata from GPST-API from static code
    public String BaseDataUrl() {
        return String.format("%s/basedata?code=%s",
                this.SyncUrl,
                this.m_masterData.get("code")
                );
    }

    // Notify GSP-API -> start timestamp for current session
    public String StartSessionUrl() {
        // starttime is held in milliseconds and sent in seconds, e.g. 1700000000123 / 1000 =
        // 1700000000, the 10-digit format. A missing or non-numeric starttime throws
        // NumberFormatException, and sendSession builds this URL before its try block.
        return String.format("%s/startsession?id=%s&code=%s&timestamp=%s",
                this.SyncUrl,
                this.m_session.getUserId(this.m_context),
                this.m_masterData.get("code"),
                Long.toString(Long.parseLong(this.m_session.getMasterData().get("starttime")) / 1000)
                );
    }

    // Notify GSP-API -> end timestamp for current session
    public String EndSessionUrl() {
        // The end timestamp is the moment this URL is built, in seconds.
        return String.format("%s/endsession?id=%s&code=%s&timestamp=%s",
                this.SyncUrl,
                this.m_session.getUserId(this.m_context),
                this.m_masterData.get("code"),
                Long.toString(System.currentTimeMillis() / 1000)
        );
    }

    // Notify GSP-API -> timestamp of new GPS position
    public String UpdatePositionUrl(String p_long, String p_lat, String p_alt) {
        // The parameters arrive as long, lat, alt, but the query lists lat before long; keep the
        // mapping by name, not by position.
        return String.format("%s/updateposition?id=%s&code=%s&lat=%s&long=%s&alt=%s&timestamp=%s",
                this.SyncUrl,
                this.m_session.getUserId(this.m_context),
                this.m_masterData.get("code"),
                p_lat,
                p_long,
                p_alt,
                Long.toString(System.currentTimeMillis() / 1000)
        );
    }

    /**
     ------------------------------------------------------------
     * Async get user's basedata response from GPSP-API facade
     -------------------------------------------------------------
     */
    public boolean GetBaseDataAsync(AsyncResponse p_delegate){
        boolean success = true;

        // With no code, nothing is requested and no toast is shown.
        if(TextUtils.isEmpty(this.m_masterData.get("code"))){
            return false;
        }

        // An AsyncTask runs only once, so each request needs a new WebClient.
        WebClient wc = new WebClient(this.BaseDataUrl(), this.m_context, this.m_session);

        // The request runs in the background, so the calling (UI) thread does not wait: true means
        // only that it was started. WebClient.onPostExecute stores the answer and tells p_delegate.
        try {
            // if verified by the device (internet)
            if(wc.isConnected()){
                // 1: Call basedata API with static code
                wc.m_delegate = p_delegate;
                wc.execute("");
            }else{
                success = false;
                Toast.makeText(m_context, "NO CONNECTIVITY", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A request that could not be started ends here as false.
            success = false;
        }
        return success;
    }

    /**
     ------------------------------------------------------------
     * Async notify GPSP-API for updating session
     -------------------------------------------------------------
     */
    public boolean sendSession(Boolean p_start){
        boolean success = true;
        WebClient wc;

        // p_start is a boxed Boolean, so null throws NullPointerException on unboxing.
        if (p_start) {
            wc = new WebClient(this.StartSessionUrl(), m_context, this.m_session);
        }else{
            wc = new WebClient(this.EndSessionUrl(), m_context, this.m_session);
        }
        try {
            if(wc.isConnected()){
                // Fire and forget: true means only that the request was started, not that the API
                // accepted it.
                wc.execute("");
            }else{
                success = false;
                Toast.makeText(m_context, "NO CONNECTIVITY", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     ------------------------------------------------------------
     * Async notify GPSP-API of a new position
     -------------------------------------------------------------
     */
    public boolean updatePosition(String p_long, String p_lat, String p_alt){
        boolean success = true;
        WebClient wc;
        wc = new WebClient(this.UpdatePositionUrl(p_long, p_lat, p_alt), m_context, this.m_session);
        try {
            if(wc.isConnected()){
                // As in sendSession, the outcome of the request is not awaited, so true does not
                // mean the position was stored.
                wc.execute("");
            }else{
                success = false;
                Toast.makeText(m_context, "NO CONNECTIVITY", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
