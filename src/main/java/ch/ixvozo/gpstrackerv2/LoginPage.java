/*
 * A click on the login button stores the typed code, then starts GPSData's asynchronous base-data
 * request with this page as the callback. getGPSDataFinish then either moves on to MainPage or
 * resets the login flag and shows an alert. A request that cannot even be started takes the same
 * failure path at once, so both outcomes end in one method.
 */
package ch.ixvozo.gpstrackerv2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.ixvozo.gpstrackerv2.SessionManagement.AlertDialogManager;
import ch.ixvozo.gpstrackerv2.SessionManagement.SessionManager;
import ch.ixvozo.gpstrackerv2.WebClient.AsyncResponse;
import ch.ixvozo.gpstrackerv2.WebClient.GPSData;

/**
 * Logs in with a session code: stores the code, fetches the session's description and sync settings
 * from the tracker API and, once they are in, opens MainPage. On failure nobody stays logged in and
 * an alert shows.
 */
public class LoginPage extends AppCompatActivity implements AsyncResponse {
    EditText codeEditText;
    Button   loginButton;
    SessionManager session;

    AlertDialogManager alert = new AlertDialogManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new SessionManager(getApplicationContext());

        codeEditText = findViewById(R.id.codeEditText);
        loginButton  = findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // store the code; GPSData reads it to fetch and store the base data
                session.createLoginSession(codeEditText.getText().toString(), null, null, null);
                // A false return is treated as a failed login right away, through the same method
                // a later answer reaches.
                if(!new GPSData(session, getApplicationContext()).GetBaseDataAsync(LoginPage.this)) {
                    getGPSDataFinish(false);
                }
            }
        });
    }

    @Override
    public void getGPSDataFinish(boolean p_success) {
        if(p_success) {
            Intent i = new Intent(LoginPage.this, MainPage.class);
            // finish() takes the login screen off the back stack once MainPage has been opened.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            // Resets the login flag that createLoginSession set, so isLoggedIn reports false after
            // a failed attempt.
            session.setIsLogin(false);
            alert.showAlertDialog(LoginPage.this, "Login failed", "Unknown session code or no answer from the tracker", false);
        }
    }
}
