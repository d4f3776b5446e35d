/*
 * Shows a full-screen expiry screen that displays the device's first MAC address as an app ID, and
 * lets the user fetch a contact note or submit an email address for registration. onCreate works
 * out macId and serialNumber once. The register button passes them, with the email and a fixed
 * plan name, to registerUserId, which posts them through JSONParser and reads the "result" field
 * of the reply. The help button runs downloadInformationTask against Constants.contactURL and
 * shows the reply's "Note" field. Both tasks store the dialog they show in the shared
 * alertDialogIp field, each replacing the earlier reference.
 */
package com.tortadex.imaxlive;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountExpireNewActivity extends AppCompatActivity {

	private final static String TAG = "AccountExpireNewActivit";
	private ProgressDialog pDialog;
	String jsonString = null;
	JSONParser jParser = new JSONParser();
	TextView macIdTv;
	String macId = "";
	String serialNumber = "";
	Button helpButton;
	Button emailButton;
	EditText emailET;
	AlertDialog alertDialogIp;
	NetworkUtil networkUtilObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_account_expire);
		networkUtilObj = new NetworkUtil(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(8);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();

		// Both branches use macs[0], so getMacAddresses must return at least one entry or indexing
		// throws. macId keeps the colons for display and registration. The serial is generated
		// from the MAC with each colon replaced by %3A, so "00:1A" becomes "00%3A1A".
		String[] macs = NetworkUtility.getMacAddresses(this);
		if (macs.length > 1) {
			// with several interfaces the first MAC is the one sent to the server
			serialNumber = StalkerProtocol.generateSerial(macs[0].replace(":", "%3A"));
			macId = macs[0];

		} else {
			macId = macs[0];

			serialNumber = StalkerProtocol.generateSerial(macs[0].replace(":", "%3A"));
		}

		// The version name goes into a shared Constants field. If the lookup fails, the field
		// keeps whatever value it already had.
		try {
			Constants.softwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		macIdTv = (TextView) findViewById(R.id.mac_id);
		macIdTv.setText("APP ID: " + macId);

		helpButton = (Button) findViewById(R.id.help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (networkUtilObj.isConnectingToInternet())
						new downloadInformationTask().execute(Constants.contactURL);
					else
						Toast.makeText(AccountExpireNewActivity.this, "No Internet Connection Found!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		emailET = (EditText) findViewById(R.id.user_email);
		emailButton = (Button) findViewById(R.id.reg_button);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!emailET.getText().toString().trim().equals("") && isEmailValid(emailET.getText().toString())) {
					if (networkUtilObj.isConnectingToInternet())
						new registerUserId().execute(macId, serialNumber, emailET.getText().toString(), "FreeBasic");
					else
						Toast.makeText(AccountExpireNewActivity.this, "No Internet Connection Found!", Toast.LENGTH_SHORT).show();
				} else if (emailET.getText().toString().trim().equals("")) {
					emailET.setError("Email is required!");
					emailET.setHint("Your Email Address...");
					emailET.requestFocus();
				} else if (!isEmailValid(emailET.getText().toString())) {
					emailET.setError("Email address is not valid");
					emailET.setHint("Your Email Address...");
					emailET.requestFocus();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public static boolean isEmailValid(final String email) {
		final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
				"^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(email);
		return matcher.matches();
	}

	/**
	 * Expects mac, serial, email and plan as args 0 to 3, in the order onCreate's execute call
	 * passes them. It posts them as the macid, snnumber, email and plan fields.
	 */
	class registerUserId extends AsyncTask<String, String, String> {

		Map<String, String> params = new HashMap<String, String>();
		String macIs, EmailIs, planIs, serialIs;


		/**
		 * Before starting background thread Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AccountExpireNewActivity.this);
			pDialog.setMessage("Please wait....");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// replace removes every space, not only leading and trailing ones, so "a b" is sent as
			// "ab".
			macIs = args[0].toString().replace(" ", "");
			serialIs = args[1].toString().replace(" ", "");
			EmailIs = args[2].toString().replace(" ", "");
			planIs = args[3].toString().replace(" ", "");

			params.put("macid", macIs);
			params.put("snnumber", serialIs);
			params.put("email", EmailIs);
			params.put("plan", planIs);
			// Stays null if the request throws or the reply has no "result" key. onPostExecute
			// treats null as the server not responding.
			String status = null;
			try {
				JSONObject json = jParser.makeHttpRequest(
						Constants.sendUserEmailUrl, "POST", params);
				status = json.getString("result");
				return status;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// A reply that starts with an HTML doctype counts as a server failure, the same as
				// no reply at all.
				if (result == null || result.toString().startsWith("<!DOCTYPE")) {
					pDialog.dismiss();
					Toast.makeText(AccountExpireNewActivity.this, "Sorry, server is not responding at this time. Please try later", Toast.LENGTH_LONG).show();
					return;
				}
				Log.d("DevLog", "pin auth result is: " + result);
				pDialog.dismiss();
				// Only a trimmed "true" shows the confirmation. Any other result just closes the
				// progress dialog and shows nothing.
				if (result.trim().equals("true")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AccountExpireNewActivity.this);
					builder.setMessage("We have received your email address. We will register your application within 24 hours. And will send you confirmation email as well. Thanks.").setCancelable(true)

							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										if (alertDialogIp != null && alertDialogIp.isShowing())
											alertDialogIp.dismiss();
									} catch (Exception e) {
									}
								}
							});
					// Kept in the field so that the Ok handler can dismiss this dialog.
					alertDialogIp = builder.create();
					alertDialogIp.show();
				}
			} catch (Exception e) {
				// Keeps the spinner from staying on screen when showing the result throws.
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the contact URL with a plain connection and returns the body as text, or null if any
	 * step throws.
	 */
	private class downloadInformationTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {
				URL url = new URL(urls[0]);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.connect();
				int readBytes = 0;
				// Reading stops once this buffer is full, so at most the first 100000 bytes of the
				// reply are kept.
				byte[] bytes = new byte[100000];
				while (readBytes < bytes.length) {
					// Each read fills the buffer from offset readBytes onward, and a return of -1
					// at end of stream ends the loop. For example, reads of 4096 and then 1200
					// bytes followed by -1 leave readBytes at 5296.
					int readMore = con.getInputStream().read(bytes, readBytes, bytes.length - readBytes);
					if (readMore <= 0)
						break;
					else
						readBytes += readMore;
				}
				con.disconnect();
				// Only the bytes actually read are decoded, using the platform default charset.
				return new String(bytes, 0, readBytes);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Only non-empty, non-HTML text is parsed. A reply without a "Note" key throws
				// inside getString and is only logged.
				if (result != null && !result.isEmpty() && !result.startsWith("<!DOCTYPE")) {
					JSONObject jsonObject = new JSONObject(result);
					String note = jsonObject.getString("Note");
					if (note != null && !note.isEmpty()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AccountExpireNewActivity.this);
						builder.setMessage(note).setCancelable(true)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											if (alertDialogIp != null && alertDialogIp.isShowing())
												alertDialogIp.dismiss();
										} catch (Exception e) {
										}
									}
								});
						alertDialogIp = builder.create();
						alertDialogIp.show();
					}
				}
			} catch (Exception e) {
				Log.d("DevLog", "exception in check if any " + e.getLocalizedMessage());
			}
		}
	}
}
