/*
 * Takes an account name, builds a device identifier and sends both to a login endpoint on a
 * background thread, then handles the JSON reply on the main thread. submitLogin stores the
 * identifier through UserDefaults and disables the button before performLogin starts the request.
 * The observer re-enables the button and hides the progress dialog on both success and error. A
 * reply whose response_code is "1" and whose ip_bundle is not empty stores the server list, expiry
 * and session deadline, then moves on to DemoActivity; any other code shows the server message.
 * The pending request is kept in loginRequest so that onDestroy can dispose of it.
 */
package app.fentatra.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.fentatra.Application;
import app.fentatra.requestHandler.ApiUtils;
import app.fentatra.vpn.R;
import app.utils.Connectivity;
import app.utils.KeyboardControl;
import app.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText usernameInput;
    String udid;
    TextView loginButton, statusText;

    private ProgressDialog pDialog;
    private DisposableObserver<String> loginRequest;

    /**
     * Joins nine android.os.Build fields and the given token with hyphens, lowercases the result,
     * then strips underscores and spaces. For example, BRAND "My_Brand" becomes "mybrand" and
     * MODEL "X 1" becomes "x1". The result depends only on the device build values and the token,
     * so repeated calls on one device give the same string.
     */
    public static String uniqueDeviceId(String token) {
        String id = Build.BOARD + "-" + Build.BRAND + "-" + Build.MODEL + "-" + Build.MANUFACTURER + "-" + Build.PRODUCT + "-" + Build.BOOTLOADER + "-" + Build.DISPLAY + "-" + Build.HOST + "-" + Build.ID + "-" + token;
        id = id.toLowerCase();
        try {
            // replaceAll takes a regular expression, but "_" and " " have no special meaning
            // there, so each is removed literally wherever it occurs.
            id = id.replaceAll("_", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            id = id.replaceAll(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Builds the dialog lazily and only once, so later show and hide calls always act on the same
     * instance. Because it is cancelable, the user can dismiss it with back; no cancel listener is
     * set, so the request keeps running.
     */
    public void createProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, R.style.DialogTheme);
            pDialog.setMessage("Submitting...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
        }
    }

    /**
     * Shows the dialog, then builds the call with the password plus a suffix string resource and
     * the reseller id and level taken from integer resources. The call runs on the io scheduler
     * and reports on the main thread so the callbacks can touch views. The observer is stored in
     * loginRequest for disposal in onDestroy.
     */
    void performLogin(String url, String userName, String password, String udid) {
        showProgressBar();
        loginRequest = ApiUtils.getAPIService()
                .login(url, userName, password + getString(R.string.pin_suffix), udid, getResources().getInteger(R.integer.reseller_id), getResources().getInteger(R.integer.reseller_level))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The button is re-enabled here as well as in onNext, so the user can
                        // retry after a network failure.
                        loginButton.setEnabled(true);

                        hideProgressBar();
                        statusText.setText("Could not connect to server.");
                        e.printStackTrace();


                    }

                    @Override
                    public void onNext(String response) {
                        loginButton.setEnabled(true);
                        hideProgressBar();
                        // An empty body is reported with the same message as a network error.
                        if (response == null || response.equalsIgnoreCase("")) {
                            statusText.setText("Could not connect to server.");
                            return;
                        }

                        try {
                            JSONObject rootObject = new JSONObject(response);
                            if (rootObject.getString("response_code").equals("1")) {
                                // Each getString or getJSONArray call throws if its key is
                                // missing, which sends control to the catch block below, where the
                                // exception message is shown.
                                String server_ip = rootObject.getString("server_ip");
                                String server_ip_du = rootObject.getString("server_ip_du");
                                String expire_in_days = rootObject.getString("expire_in_days");
                                JSONArray ip_bundle = rootObject.getJSONArray("ip_bundle");
                                String validity_date = rootObject.getString("validity_date");
                                // If ip_bundle is empty, nothing is saved, no message is shown and
                                // the user stays on this screen.
                                if(ip_bundle != null && ip_bundle.length() > 0){
                                    UserDefaults def = new UserDefaults(getApplicationContext());
                                    def.setUserName(userName);
                                    def.setPassword(userName);
                                    def.setServerList(ip_bundle.toString());
                                    def.setServer(server_ip);
                                    def.setDuServer(server_ip_du);
                                    def.setRemainingDays(expire_in_days);
                                    def.setValidity(validity_date);
                                    // The session values and the deadline below are set before the
                                    // single save() call, so they are written together.
                                    def.setLoggedIn(true);
                                    // session valid for twelve hours
                                    def.setTimeInMilli(System.currentTimeMillis() + 43200000L);
                                    def.save();
                                    // openDemoAfterLogin calls finish, but this callback keeps
                                    // running, so the push id update still happens after
                                    // navigation has been requested.
                                    openDemoAfterLogin();
                                    if (!def.getOneSignalID().isEmpty()) {
                                        Application.getInstance().updatePushID();
                                    }
                                }

                            } else {
                                String errorMessage = rootObject.getString("message");
                                statusText.setText(errorMessage);
                                // A message containing "cannot use" clears the stored server list
                                // and the logged-in flag, so a previous session is not reused.
                                if(!errorMessage.isEmpty() && errorMessage.contains("cannot use")){
                                    UserDefaults def = new UserDefaults(getApplicationContext());
                                    def.setServerList("");
                                    def.setLoggedIn(false);
                                    def.save();
                                }
                            }
                        } catch (Exception ex) {
                            // Parse failures and missing keys both end here; the "" +
                            // concatenation prints "null" if the exception has no message.
                            statusText.setText(""+ex.getLocalizedMessage());
                        }

                    }
                });
    }

    /**
     * Clears the old status and reads the trimmed name. If onCreate loaded no stored identifier,
     * one is generated with the fixed token. Both branches write udid back, so the stored value
     * always matches the one sent. The button is disabled before the request to block double
     * submission; only the observer callbacks enable it again.
     */
    void submitLogin() {

        statusText.setText("");

        String userName = usernameInput.getText().toString().trim();

        UserDefaults def;
        if (udid == null || udid.length() == 0) {
            udid = uniqueDeviceId("netKeyvpn");
            def = new UserDefaults(getApplicationContext());
            def.setUdid(udid);
            def.save();

        } else {
            def = new UserDefaults(getApplicationContext());
            def.setUdid(udid);
            def.save();
        }
        loginButton.setEnabled(false);

        // The config URL is the one SplashActivity.fetchConfig stored; the trimmed name is passed
        // in both the user name and the password positions.
        performLogin(def.getConfigURL(), userName, userName, udid);
    }

    /**
     * Sets Application.isOpenConnect before starting DemoActivity, and marks the launch with the
     * extra "intent" = "login". finish removes the login screen from the back stack.
     */
    void openDemoAfterLogin(){
        Application.isOpenConnect = true;
        Intent intent = new Intent(this, DemoActivity.class);
        intent.putExtra("intent", "login");
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The null check is needed because the dialog exists only after the first showProgressBar
     * call.
     */
    public void hideProgressBar() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    /**
     * A stored name is prefilled, and only in that case is the stored identifier loaded; otherwise
     * submitLogin generates one. The click listener ignores blank input without any message and
     * checks connectivity before submitting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameInput = findViewById(R.id.et_username);
        loginButton = findViewById(R.id.btnLogin);
        statusText = findViewById(R.id.tv_status);
        UserDefaults def = new UserDefaults(getApplicationContext());

        if (!def.getUserName().isEmpty()) {
            usernameInput.setText(def.getUserName());
            udid = def.getUdid();
        }

        loginButton.setOnClickListener((view) -> {
            if (!usernameInput.getText().toString().trim().isEmpty()) {
                if (Connectivity.isConnected(getApplicationContext())) {
                    KeyboardControl.hideKeyboard(getApplicationContext(), view);
                    submitLogin();
                } else {
                    Toast.makeText(getApplicationContext(), "Please check your internet", Toast.LENGTH_SHORT).show();
                }
            }

        });

        TextView version = findViewById(R.id.tv_version);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText("Version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // toggles between visible and hidden password input
        final ImageView eyeIcon = findViewById(R.id.right_icon);
        eyeIcon.setOnClickListener(v -> {
            // The input type flags occupy separate bits, so adding them equals OR-ing them. Each
            // click switches the name field between masked and visible text.
            if (usernameInput.getInputType() == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT)) {
                eyeIcon.setImageResource(R.drawable.show);
                usernameInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
            } else {
                eyeIcon.setImageResource(R.drawable.hide);
                usernameInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
            }
            // Changing the input type can move the cursor, so it is placed back at the end of the
            // trimmed text, which is never past the real length.
            usernameInput.setSelection(usernameInput.getText().toString().trim().length());
        });
    }

    /**
     * createProgressDialog runs first, so pDialog is never null when show() is called.
     */
    public void showProgressBar() {
        createProgressDialog();
        pDialog.show();
    }

    /**
     * Disposing stops the callbacks from touching views of a destroyed activity, and dismissing
     * the dialog avoids leaving its window open.
     */
    @Override
    protected void onDestroy() {
        if (loginRequest != null) {
            loginRequest.dispose();
        }
        hideProgressBar();
        super.onDestroy();
    }

}
