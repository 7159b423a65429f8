/*
 * Shows the tracking session stored in SessionManager and drives one-fix-at-a-time GPS capture for
 * it. Start stores a start time, registers the GPS listener, reports the session start through
 * GPSData and launches MyService with the sync time and a result receiver. Each RESULT_OK the
 * service reports registers the listener again. The listener removes itself after its first fix,
 * shows the coordinates and hands them to GPSData. Stop and logout remove the listener and stop
 * the service; logout also reports the end through GPSData and clears the stored session. The
 * shared state is m_masterData, which reloadDataOnActivity refreshes and launchService reads.
 */
package ch.ixvozo.gpstrackerv2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ch.ixvozo.gpstrackerv2.BackgroundService.MyReceiver;
import ch.ixvozo.gpstrackerv2.BackgroundService.MyService;
import ch.ixvozo.gpstrackerv2.SessionManagement.AlertDialogManager;
import ch.ixvozo.gpstrackerv2.SessionManagement.SessionManager;
import ch.ixvozo.gpstrackerv2.WebClient.GPSData;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class MainPage extends AppCompatActivity {
    TextView sessionCodeTextView;
    TextView descriptionTextView;
    TextView startetOnTextView;
    TextView longitudeTextView;
    TextView latitudeTextView;
    Button   logoutButton;
    Button   startButton;
    Button   stopButton;
    SessionManager session;
    LocationManager locationManager;
    LocationListener locationListener;
    Intent myServiceIntent;

    AlertDialogManager alert = new AlertDialogManager();


    /**
     * Snapshot of the stored session values. It stays null until reloadDataOnActivity runs, and
     * launchService reads the sync time from it, so it must be loaded before a launch.
     */
    HashMap<String,String> m_masterData = null;
    /**
     * Created on the first start in this activity instance and reused afterwards. Logout only
     * reports the session end when it exists.
     */
    GPSData m_GPSData = null;


    /**
     * Passed to MyService inside the launch intent, so it must be set up before launchService
     * runs.
     */
    MyReceiver serviceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainpage);
        session = new SessionManager(getApplicationContext());
        // If nobody is logged in this opens LoginPage, but onCreate still runs on afterwards.
        session.checkLogin();

        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // get all the TextViews from the UI
        sessionCodeTextView   = findViewById(R.id.SessionCodeTextView);
        descriptionTextView   = findViewById(R.id.DescriptionTextView);
        startetOnTextView     = findViewById(R.id.StartedOnTextView);

        longitudeTextView     = findViewById(R.id.longitudeTextView);
        latitudeTextView     = findViewById(R.id.latitudeTextView);

        // get all buttons from the UI
        logoutButton  = findViewById(R.id.logoutButton);
        startButton  = findViewById(R.id.startButton);
        stopButton  = findViewById(R.id.stopButton);

        // setup Broadcast receiver
        setupServiceReceiver();

        //load text from session object
        reloadDataOnActivity();

        //create Listener for Locationmanager
        createLocationListener();

        // start logging if gps is enabled and a session is open
        if(checkGPSavaible()){
            // A page reopened while a start time is stored resumes logging without another press
            // of Start.
            if(session.isSessionStart())
                setStartLogginGPS();
        };

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //remove listener from the system
                removeListener();
                //close service
                stopService();
                //send session abbruch to webservie
                if(m_GPSData != null) {
                    // Reports the session end to the web service before logoutUser clears all
                    // stored preferences.
                    m_GPSData.sendSession(false);
                }
                //log out
                session.logoutUser();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With GPS off no start time is stored, as setStartLogginGPS would start nothing.
                if(checkGPSavaible()) {
                    //set time to now
                    session.setStarttime(Long.toString(System.currentTimeMillis()));
                    // The start time is stored first, so the reloadDataOnActivity inside this call
                    // already shows the Stop button and the formatted time.
                    setStartLogginGPS();
                }
            }
        });
        // Clearing the start time also copies the old value into KEY_STARTTIMELAST (see
        // setStarttime). The reload then brings back Start and Logout.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set time to null
                session.setStarttime(null);
                //set remove Listener
                removeListener();
                //close service
                stopService();
                //reload text
                reloadDataOnActivity();
            }
        });
    }
    @Override
    protected void onDestroy() {
        // A destroyed page (e.g. on rotation) lets go of the GPS and of the service's reports; a page
        // created again while a session runs registers both anew in onCreate.
        removeListener();
        serviceReceiver.setReceiver(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Disable going back while a session is running
        if(!session.isSessionStart()) {
            super.onBackPressed();
        }
    }

    public void launchService()
    {
        myServiceIntent= new Intent(MainPage.this, MyService.class);
        // The sync time is passed as the stored string. getMasterData gives "2" when none is
        // stored.
        myServiceIntent.putExtra("synctime",m_masterData.get(SessionManager.KEY_SyncTime));
        myServiceIntent.putExtra("receiver", serviceReceiver);

        startService(myServiceIntent);
    }

    public void stopService()
    {

        // Only launchService sets myServiceIntent, so this does nothing if this instance never
        // launched the service.
        if(myServiceIntent != null)
        {
            stopService(myServiceIntent);
        }
    }

    public void setupServiceReceiver(){
        // The Handler is created on the UI thread in onCreate.
        serviceReceiver = new MyReceiver(new Handler());
        serviceReceiver.setReceiver(new MyReceiver.Receiver() {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {

                // Only RESULT_OK asks for a new position; every other code is ignored.
                if (resultCode == RESULT_OK) {
                    //get new positon
                    setLocationListenerToManager();
                    Toast.makeText(getApplicationContext(), "get new position", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void startTimer(){
        Long syncTime = Long.parseLong(m_masterData.get(SessionManager.KEY_SyncTime));
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                //check if any new Position
                setLocationListenerToManager();
                Toast.makeText(getApplicationContext(), "get new position", Toast.LENGTH_LONG).show();
            }
        };
        handler.postDelayed(r, syncTime*1000*60);
    }


    @SuppressWarnings("all")
    private void setLocationListenerToManager()
    {
        //add Listener to manger
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            alert.showAlertDialog(MainPage.this, "Permission", "NOT GRANTED", true);
            session.logoutUser();
            return;
        }
        // A minimum time and distance of 0 take the first fix as soon as the provider has one.
        // Because onLocationChanged removes the listener again, each call yields one position.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    private boolean checkGPSavaible(){
        // When GPS is off, the user is sent to the location settings and the caller skips its
        // work. Pressing Start again is then needed.
        if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            Toast.makeText(getApplicationContext(), "Bitte aktiviere dein GPS", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return false;
        }else
            return true;
    }

    public void createLocationListener()
    {
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            // Removing the listener first makes every registration a one-shot request.
            public void onLocationChanged(Location location) {
                // Called when a new location is found by the GPS provider.
                removeListener();

                longitudeTextView.setText(String.valueOf(location.getLongitude()));
                latitudeTextView.setText(String.valueOf(location.getLatitude()));
                // Arguments go in the order longitude, latitude, altitude, each as a string.
                m_GPSData.updatePosition(String.valueOf(location.getLongitude()),String.valueOf(location.getLatitude()),String.valueOf(location.getAltitude()));
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            // Turning GPS off while registered sends the user straight to the location settings.
            public void onProviderDisabled(String provider) {
                alert.showAlertDialog(MainPage.this, "GPS aktiveren", "Bitte aktiviere dein GPS", true);
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        };
    }

    @SuppressWarnings("all")
    public void removeListener(){
        // Updates are removed only while fine-location permission is held; otherwise the call is
        // skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        locationManager.removeUpdates(locationListener);
        }
    }

    public void reloadDataOnActivity(){
        //get data from session
        m_masterData = session.getMasterData();

        //set text from session
        sessionCodeTextView.setText(m_masterData.get(SessionManager.KEY_CODE));
        descriptionTextView.setText(m_masterData.get(SessionManager.KEY_DESCRIPTION));
        // KEY_STARTTIME holds epoch milliseconds as a string. It is shown as "dd.MM.yyyy HH:mm",
        // or as "-" when no session is running.
        startetOnTextView.setText((m_masterData.get(SessionManager.KEY_STARTTIME)!= null)? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Timestamp(Long.parseLong(m_masterData.get(SessionManager.KEY_STARTTIME)))):"-");

        //change the Button visiblity
        if(m_masterData.get(SessionManager.KEY_STARTTIME) != null && !m_masterData.get(SessionManager.KEY_STARTTIME) .isEmpty()){
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }else{
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both callers already checked GPS; the check here repeats it.
     */
    public void setStartLogginGPS(){

        // check if GPS is avaible
        if(checkGPSavaible()) {
            //set Listenr to Locationmanger
            setLocationListenerToManager();
            //reload data from session for UI
            reloadDataOnActivity();
            //init value for update
            if(m_GPSData == null) {
                // The order is listener registration, then UI reload, then the start report, then
                // the service launch. The service's later RESULT_OK reports each trigger one more
                // fix.
                m_GPSData = new GPSData(session, getApplicationContext());
            }
            //send begin status to webservice
            m_GPSData.sendSession(true);
            //start service for loop gps get
            launchService();

        }
    }
}
