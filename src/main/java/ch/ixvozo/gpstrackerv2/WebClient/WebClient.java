package ch.ixvozo.gpstrackerv2.WebClient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import ch.ixvozo.gpstrackerv2.SessionManagement.AlertDialogManager;
import ch.ixvozo.gpstrackerv2.SessionManagement.SessionManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ----------------------------------------------------------------------------
 * Description :
 * Use to manage asynchrone http data with GPST API
 *
 * Properties :
 * Responsable for calling the GPST-API with the given url
 * and mapping the JSON answer into the session
 * ----------------------------------------------------------------------------
 */

public class WebClient extends AsyncTask<String, Void, String> {

    private String  m_url = "";

    // Raw answer body from API
    private StringBuilder    m_sb = null;
    private Context          m_context;
    private SessionManager   m_session;
    // Told on the UI thread when a base data request has finished; null for the other calls.
    AsyncResponse            m_delegate = null;

    AlertDialogManager alert = new AlertDialogManager();

    public WebClient(String url, Context p_context, SessionManager p_session) {
        this.m_url = url;
        this.m_context = p_context;
        this.m_session = p_session;
    }

    public boolean isConnected() {
        // getActiveNetworkInfo returns null when no network is active, hence the null check below.
        ConnectivityManager connMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.i("WebClient", "connectivity OK");
            return true;
        }
        Log.e("WebClient", "No connectivity");
        return false;
    }

    // Returns the HTTP status code as string ("0" if no answer or no whole body was received)
    @Override
    protected String doInBackground(String... urls) {
        URL url;
        HttpURLConnection httpCon = null;
        // Stays 0 if the URL, connect or the status read throws, so the caller gets "0".
        Integer httpResponseCode = 0;

        try {
            // The urls argument is ignored; only the URL given to the constructor is requested.
            url = new URL(this.m_url);
            httpCon = (HttpURLConnection) url.openConnection();
            // A GET sends no body; with output enabled Android's connection would send a POST.
            httpCon.setDoOutput(false);
            httpCon.setDoInput(true);
            httpCon.setRequestMethod("GET");
            httpCon.connect();
            httpResponseCode = httpCon.getResponseCode();
            // The status is already stored, so the caller still receives the real code, while m_sb
            // stays null for any non-200 answer.
            if(httpResponseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("HTTP Status: " + httpCon.getResponseCode());
            }
            InputStream is = httpCon.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            this.m_sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so a newline is added back after each line.
                this.m_sb.append(line + "\n");
            }
            is.close();

        } catch (Exception e) {
            // Every failure is swallowed here; callers only see the returned status code.
            e.printStackTrace();
            // A 200 whose body could not be read whole is no success.
            if(httpResponseCode == HttpURLConnection.HTTP_OK) {
                httpResponseCode = 0;
            }

        } finally {
            if (httpCon != null) {
                // Runs on every path, including non-200 answers and exceptions.
                httpCon.disconnect();
            }
        }
        return httpResponseCode.toString();
    }

    /**
     * Runs on the UI thread once the request has finished. For a base data request (m_delegate set)
     * a 200 answer is stored in the session, then m_delegate learns whether that worked.
     */
    @Override
    protected void onPostExecute(String result){
        if(this.m_delegate == null) {
            return;
        }
        boolean success = true;
        try {
            // 2: if success (response body is stored in m_sb by doInBackground())
            if(Integer.parseInt(result) == HttpURLConnection.HTTP_OK){
                // ready to update session with base data
                this.buildFromJsonBaseData();

            }else{
                // This includes "0", which doInBackground returns when no answer or no whole body
                // was received.
                success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // JSON parsing errors end here as false.
            success = false;
        }
        this.m_delegate.getGPSDataFinish(success);
    }

    /**
     * ----------------------------------------------------------------------------
     * Return answer from API to Json Object
     * ----------------------------------------------------------------------------
     */
    public void buildFromJsonBaseData() throws JSONException {
        // Only valid after a 200 answer: m_sb is null otherwise and toString() throws
        // NullPointerException. Absent or JSON-null keys are passed as null to setBaseData.
        String description = null;
        String gpsSyncTime = null;
        String gpsSyncDistance = null;

        // Parse header user informations
        JSONObject jObj = new JSONObject(this.m_sb.toString());
        if (jObj.has("description") && !jObj.isNull("description")) {
            description = jObj.getString("description");
        }
        if (jObj.has("GpsSyncTime") && !jObj.isNull("GpsSyncTime")) {
            gpsSyncTime = jObj.getString("GpsSyncTime");
        }
        if (jObj.has("GpsSyncDistance") && !jObj.isNull("GpsSyncDistance")) {
            gpsSyncDistance = jObj.getString("GpsSyncDistance");
        }
        this.m_session.setBaseData(description, gpsSyncTime, gpsSyncDistance);
    }
}
