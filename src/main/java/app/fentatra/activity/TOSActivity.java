/*
 * Shows a bundled terms page in a WebView under a title that includes the version. Tapping the tos
 * view records acceptance and opens login, which SplashActivity then uses to skip this screen on
 * later launches.
 */
package app.fentatra.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fentatra.vpn.R;
import app.utils.UserDefaults;

public class TOSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // If the package info cannot be read, the title falls back to the app name alone.
        TextView title = toolbar.findViewById(R.id.toolbar_title);

        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            title.setText(getResources().getString(R.string.app) + " (V" + versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            title.setText(R.string.app);
        }

        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/term_of_services.html");

        View tos = findViewById(R.id.tos);
        tos.setOnClickListener(v -> {
            acceptTos();
        });
    }

    /**
     * The flag is saved before LoginActivity starts, and finish removes this screen from the back
     * stack.
     */
    void acceptTos(){
        UserDefaults def = new UserDefaults(getApplicationContext());
        def.setTos(true);
        def.save();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    Toolbar toolbar;
    /**
     * The home item goes back with no transition animation; true is returned for every item, so no
     * menu item falls through to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                overridePendingTransition(0, 0);
                break;
        }

        return true;
    }
}
