package com.tortadex.imaxlive;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shown while the device has no connection; once it is back in front with a connection, the app
 * starts again from Launcher.
 */
public class WifiActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi);
		findViewById(R.id.wifi_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (new NetworkUtil(this).isConnectingToInternet()) {
			startActivity(new Intent(this, Launcher.class));
			finish();
		}
	}
}
