/*
 * Signs a member in by id and last name and then opens MainActivity. On creation it clears global
 * history and the Api listener list, and if a saved Person exists it fills and locks both fields
 * and logs in at once. doLogin disables input, then either registers a LoginListener and calls
 * Api.login with a fresh unique id, or, when offline, compares the input with the saved Person.
 * Failures re-enable the input, while success passes through an optional one-time seed-cache
 * dialog to showHome, which starts MainActivity and finishes this screen. Each Api listener added
 * here removes itself on its first event.
 */
package org.obdato.memberguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.obdato.memberguide.utils.Api;

public class SplashScreenActivity extends Activity {
  private EditText idText, nameText;
  private Button loginButton;
  private TextView idLabel, nameLabel;
  /**
   * Id of the newest login call; a GOOD event whose unique id differs is ignored.
   */
  private int loginUniqueId;
  /**
   * Holds this activity so the login listener can pass it to Globals.track.
   */
  private Context mContext;

	@Override
	public void onPause() {
		Globals.getTracker(this).dispatch();
		super.onPause();
	}
	  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both resets happen before doLogin can add its listener, so that listener starts on an
    // emptied list.
    Globals.getHistory().clear();
    Globals.getApi(this).clearListenerList();
    setContentView(R.layout.splash);
    idText = (EditText) findViewById(R.id.idText);
    nameText = (EditText) findViewById(R.id.nameText);
    loginButton = (Button) findViewById(R.id.loginButton);
    nameLabel = (TextView) findViewById(R.id.nameLabel);
    idLabel = (TextView) findViewById(R.id.idLabel);
    mContext = this;
    // A saved Person leads to an automatic login with its stored id and last name, and the fields
    // become non-focusable so they can't be edited first.
    Person fromSaved = Person.getFromSaved(getApplicationContext());
    if (fromSaved != null) {
      idText.setText(fromSaved.getmId());
      nameText.setText(fromSaved.getmLastName());
      idText.setFocusable(false);
      nameText.setFocusable(false);
      doLogin(fromSaved.getmId(), fromSaved.getmLastName());
    }

  }

  /**
   * Passes the field texts exactly as typed, with no trimming or empty check, to doLogin.
   */
  public void loginClick(View view) {
    String id = idText.getText().toString();
    String lastName = nameText.getText().toString();
    doLogin(id, lastName);
  }

  /**
   * Each call takes a new unique id and disables both fields and the button until a result path
   * turns them back on or leaves the screen.
   */
  private void doLogin(String id, String lastName) {
    loginUniqueId = Globals.getNextUniqueId();
    idText.setEnabled(false);
    nameText.setEnabled(false);
    loginButton.setEnabled(false);

    class LoginListener implements Api.OnApiCallFinishedListener {
      @Override
      public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
        if (Globals.DEBUG_MODE)
          Log.i("MARK2", "login call return");
        // Removal comes before any check, so this listener handles exactly one event, whatever its
        // result or id.
        Globals.getApi(SplashScreenActivity.this).removeOnApiCallFinishedListener(this);
        if (evt.getDataResult() == Enums.DATA_RESULT.GOOD) {
          if (evt.getUniqueId() == loginUniqueId) {
            Object response = evt.getResponse();
            // A null response shows a toast, but it still goes on to tracking and the home path
            // below, like the string and Person cases.
            if (response == null) {
              Toast.makeText(SplashScreenActivity.this, "Problem logging in.", Toast.LENGTH_SHORT)
                  .show();
            }
            if (response != null && response.equals("already logged in")) {
              Toast.makeText(SplashScreenActivity.this, "Session already active.",
                  Toast.LENGTH_SHORT).show();
            }
            // Saving the returned Person is what later lets the offline branch accept the same id
            // and name.
            if (response != null && response.getClass().equals(Person.class)) {
              Person p = (Person) response;
              Person.save(p, getApplicationContext());
            }
            Globals.track("Event", "Login", "Success", mContext);
            // The first good login asks once whether to seed the cache before home.
            if (Globals.hasSeenSeedCacheMessage(SplashScreenActivity.this))
              showHome();
            else
              showSeedCacheDialog();
          }
        }
        else if (evt.getDataResult() == Enums.DATA_RESULT.TIMEOUT) {
          // Focusable is restored as well as enabled because an auto-login from onCreate made the
          // fields non-focusable.
          idText.setFocusable(true);
          nameText.setFocusable(true);
          idText.setEnabled(true);
          nameText.setEnabled(true);
          loginButton.setEnabled(true);
          Toast toast = Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.network_fail),
              Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        }
        else if (evt.getDataResult() == Enums.DATA_RESULT.AUTH_ERROR) {
          idText.setFocusable(true);
          nameText.setFocusable(true);
          idText.setEnabled(true);
          nameText.setEnabled(true);
          loginButton.setEnabled(true);
          Toast toast = Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.splash_login_fail),
              Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        }
      }
    }
    // The network check alone picks between a server login and the offline comparison with the
    // saved Person.
    boolean hasInternet = Globals.isNetworkAvailable(this);
    if (hasInternet) {
      // The listener is registered before the call starts; the offline path makes no call.
      Globals.getApi(SplashScreenActivity.this).addOnApiCallFinishedListener(new LoginListener());
      Globals.getApi(this).login(loginUniqueId, id, lastName);
    } else {
      Person checkInternalSave = Person.getFromSaved(this);
      if (checkInternalSave != null) {
        // Uses exact, case-sensitive matching: saved "123"/"Smith" against typed "123"/"smith"
        // fails and shows the login-fail toast.
        if (id.equals(checkInternalSave.getmId()) && lastName.equals(checkInternalSave.getmLastName())) {
          showUsingOfflineModeDialog();
        }
        else {
          idText.setEnabled(true);
          nameText.setEnabled(true);
          loginButton.setEnabled(true);
          Toast toast = Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.splash_login_fail),
              Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        }

      }
      else {
        // With no saved Person there is nothing to check offline, so only a notice is shown.
        showOfflineModeNotAvailableDialog();
      }
    }

  }

  /**
   * The launch event is tracked with "Online" or "Offline" only when not in debug mode.
   */
  private void showHome() {
    String networkDetails = (Globals.isNetworkAvailable(this))? "Online" : "Offline"; 
    if(!Globals.DEBUG_MODE)
      Globals.track("Login", "Launch", networkDetails, this);
    Intent myIntent;

    myIntent = new Intent(SplashScreenActivity.this, MainActivity.class);

    startActivity(myIntent);
    // Finishing removes the splash screen, so Back from MainActivity does not return here.
    finish();

  }

  private void showUsingOfflineModeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Setting cancelable to false forces a choice: OK goes home offline, while CANCEL restores the
    // controls for another try.
    builder.setMessage(getString(R.string.using_offline_mode_message)).setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            showHome();
          }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            idText.setFocusable(true);
            nameText.setFocusable(true);
            idText.setEnabled(true);
            nameText.setEnabled(true);
            loginButton.setEnabled(true);
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  private void showOfflineModeNotAvailableDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The OK button only restores the fields and button; the user stays on this screen.
    builder.setMessage(getString(R.string.offline_mode_not_available_message)).setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            idText.setFocusable(true);
            nameText.setFocusable(true);
            idText.setEnabled(true);
            nameText.setEnabled(true);
            loginButton.setEnabled(true);
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Yes waits for the next API-finished event and then shows home. Like LoginListener, it removes
   * itself on its first event.
   */
  private void showSeedCacheDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.spider_cache_dialog_message)).setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

            // The listener is added before startSpider is called, so it is already waiting when
            // the next API-finished event fires.
            Globals.getApi(SplashScreenActivity.this).addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener() {
              @Override
              public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
                Globals.getApi(SplashScreenActivity.this).removeOnApiCallFinishedListener(this);
                if (Globals.DEBUG_MODE)
                  Log.i("MARK", "spider click finished");
                showHome();
              }
            });
            Globals.getSpider(SplashScreenActivity.this).startSpider();
          }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            showHome();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
    // The flag is set as soon as the dialog is shown, not when it is answered, so later good
    // logins go straight to showHome.
    Globals.setHasSeenSeedCacheMessage(true, this);
  }
}
