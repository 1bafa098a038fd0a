/*
 * Chooses the first screen. If no config URL is stored, it downloads a config document, stores the
 * URLs it holds and routes to login or terms. Otherwise it binds a VPNConnector and, once the
 * service reports, opens the demo screen when connected, or login or terms when not. Every route
 * finishes the splash screen; a failed fetch only shows a toast and leaves the user here.
 */
package app.fentatra.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.fentatra.Application;
import app.fentatra.requestHandler.ApiUtils;
import app.fentatra.service.OpenVpnService;
import app.fentatra.vpn.R;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private VPNConnector mConn;

    /**
     * Each of the three navigation helpers starts its target, calls finish so back does not return
     * to the splash screen, and applies the same slide animation.
     */
    private void gotoTos() {
        Intent intent = new Intent(this, TOSActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void openDemo(){
        Intent intent = new Intent(SplashActivity.this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void openLogin(){
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The reply follows the Firestore REST document layout: values sit under "fields", and each
     * one is wrapped in an object whose "stringValue" holds the text.
     */
    void fetchConfig(){
        ApiUtils.getAPIService()
                .getConfig("v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/netkey/YOUR_DOCUMENT_ID")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(),e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onNext(String response) {
                        if (response != null && !response.equalsIgnoreCase("")) {
                            try {
                                UserDefaults defaults = new UserDefaults(getApplicationContext());
                                JSONObject rootObject = new JSONObject(response);

                                if (rootObject.has("fields")) {
                                    JSONObject fields = rootObject.getJSONObject("fields");

                                    // Only url_v2 is checked first. Any other missing key makes
                                    // getJSONObject throw, which sends control to the catch block
                                    // with a toast. Nothing is stored until every read has
                                    // succeeded, so a partial document saves nothing.
                                    if (fields.has("url_v2")) {
                                        JSONObject config = fields.getJSONObject("url_v2");
                                        JSONObject reset_url = fields.getJSONObject("reset_url");
                                        JSONObject privacy_url = fields.getJSONObject("privacyUrl");
                                        JSONObject about_url = fields.getJSONObject("aboutUrl");
                                        JSONObject tos_url = fields.getJSONObject("termUrl");
                                        JSONObject faq_url = fields.getJSONObject("faqUrl");
                                        JSONObject disclaimer_url = fields.getJSONObject("disclaimerUrl");
                                        JSONObject push_url = fields.getJSONObject("push_url");

                                        String pushUrl = push_url.getString("stringValue");
                                        String url = config.getString("stringValue");
                                        String resetUrl = reset_url.getString("stringValue");
                                        String privacyUrl = privacy_url.getString("stringValue");
                                        String aboutUrl = about_url.getString("stringValue");
                                        String termsUrl = tos_url.getString("stringValue");
                                        String faqUrl = faq_url.getString("stringValue");
                                        String disclaimerUrl = disclaimer_url.getString("stringValue");

                                        defaults.setPrivacyUrl(privacyUrl);
                                        defaults.setAboutUrl(aboutUrl);
                                        defaults.setTermUrl(termsUrl);
                                        defaults.setFaqUrl(faqUrl);
                                        defaults.setDisclaimerUrl(disclaimerUrl);
                                        defaults.setPushUrl(pushUrl);

                                        defaults.setConfigURL(url);
                                        defaults.setResetUrl(resetUrl);

                                        // The save happens before navigation so that LoginActivity
                                        // can read the config URL.
                                        defaults.save();

                                        // The flag is set by TOSActivity.acceptTos; until then
                                        // every launch goes to the terms screen.
                                        if(defaults.isTos()){
                                            openLogin();
                                        }else{
                                            gotoTos();
                                        }

                                    }else{
                                        Toast.makeText(getApplicationContext(),"Cant Establish connection",Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(),"Cant Establish connection",Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),"Cant Establish connection",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView version = findViewById(R.id.tv_version);

        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            version.setText("Version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UserDefaults defaults = new UserDefaults(getApplicationContext());

        // The config is fetched only while no URL is stored; once one is saved, later launches
        // skip the network and check the VPN service instead.
        if(defaults.getConfigURL().isEmpty()){
            fetchConfig();
        }else{
            // onUpdate receives the service, and the connection state is read 500 ms later rather
            // than at once.
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(final OpenVpnService service) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            int connectionState = service.getConnectionState();
                            // state 5: VPN already connected
                            if (connectionState == 5) {
                                Application.isOpenConnect = true;
                                Application.isConnected = true;
                                openDemo();
                            } else {
                                // defaults is captured from onCreate, and isTos is read when the
                                // delayed task runs.
                                if(defaults.isTos()){
                                    openLogin();
                                }else{
                                    gotoTos();
                                }
                            }
                        }
                    }, 500);
                }
            };
        }




    }

    /**
     * Every route calls finish, so pause also happens on navigation. mConn is null on the
     * fetchConfig path, hence the check.
     */
    @Override
    protected void onPause() {
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }
}
