/*
 * Only shows the activity_demo layout; AppTest reaches it after a good login or when the bound
 * service reports state 5.
 */
package app.fentatra.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.fentatra.vpn.R;

public class DemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
    }
}
