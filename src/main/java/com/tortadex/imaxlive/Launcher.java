/*
 * Runs the app's startup screen: once the device is online it turns the encoded endpoint strings
 * in Constants into usable URLs, fetches a portal address, connects to that portal and then hands
 * off to the channel list. Two repeating Runnables drive everything on the main thread.
 * changeMainScreen waits for connectivity and starts the portal lookup, and the once-a-second
 * timer watches the shared flags neverConnected, isConnecting and isConnectRead to start
 * connections, retry failures or open ChannelListActivity. The same timer reports device data to
 * the server about every 300 ticks. Inner AsyncTasks handle that report, the help note download
 * and an APK self-update that is installed only when its signature matches the installed app.
 */
package com.tortadex.imaxlive;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Launcher extends AppCompatActivity implements StalkerThreadListener,ServerConnectListener {

    private static final int APPS_REQUEST_CODE = 1122;
    /**
     * Request code passed to requestPermissions when storage permission is missing for an update
     * that has already been fetched.
     */
    private static final int FORCE_UPDATE_REQUEST_CODE = 3489;
    /**
     * Request code used by requestUpdatePerms; both codes only tell apart which permission request
     * produced a result.
     */
    private static final int UPDATE_REQUEST_CODE = 4123;

    final static String newChannelsMessage = "This installation will create one category with and name online for you search online channels. All available channels you can see under category \"Online\"";
    final static String TAG = "Launcher";
    /**
     * Progress dialog owned by DownloadNewVersion: created in onPreExecute, updated from
     * onProgressUpdate and dismissed in onPostExecute.
     */
    ProgressDialog bar;
    /**
     * Holds the dialog that shows the help note, so that its Ok button can dismiss that exact
     * dialog.
     */
    AlertDialog alertDialogIp;
    RequestQueue queue;
    ChannelListActivity currentChannelList;
    /**
     * Number of timer ticks since start; it is raised once per tick, about once a second, and
     * paces the device report.
     */
    int count;
    NetworkUtil networkUtilObj;
    /**
     * Server built by the timer from the fetched portal URL and handed to onConnecting.
     */
    Server newServerIs;
    /**
     * True while a connection attempt is in progress; set through setConnecting.
     */
    boolean isConnecting;


    JSONParser jParser = new JSONParser();

    /**
     * Last Launcher that got past the connectivity check in onCreate; the static channel list
     * accessors read through it.
     */
    static Launcher instance;
    static Launcher currentInstance;
    static RestrictCategoryDB restrictDb;
    static String channelListType = "live";
    /**
     * Lock that makes resolve run its decryption exactly once even when it is called from more
     * than one thread.
     */
    static Object padLock = new Object();
    /**
     * Set after resolve has replaced the encoded Constants values, so that the decrypted values
     * are never fed into decryption again.
     */
    static boolean inited = false;
    static String errorMessage = "";
    static String blockedMessage = "";
    static String infoMessage = "";
    /**
     * First MAC address of the device; it stays empty if reading the addresses fails.
     */
    String macId = "";
    String serialNumber = "";
    /**
     * Time and date strings captured on the first report and then reused by every later report.
     */
    String marketTime = "";
    String marketDate = "";
    String phoneInfo = "";
    int clickcount = 0;
    /**
     * Becomes true after three automatic retries; from then on a failed connection shows the error
     * dialog instead of retrying.
     */
    boolean retryAgain = false;
    int retryCount = 0;


    /**
     * Polls every 1200 ms until the device reports internet access, then makes sure URLs are
     * resolved and requests the portal address from the first source.
     */
    Runnable changeMainScreen = new Runnable() {
        @Override
        public void run() {
            if (networkUtilObj != null && !networkUtilObj.isConnectingToInternet()) {
                new Handler().postDelayed(changeMainScreen, 1200);
            } else {
                // resolve must run before the fetch, since Constants.getServerName holds an
                // encoded string until then.
                Launcher.resolve();
                fetchPortalVolley(Constants.getServerName);
            }
        }
    };
    SoftwareUpdate su = null;
    /**
     * True until the first report has captured marketTime and marketDate.
     */
    boolean getTime = true;
    /**
     * Set true when a portal URL has arrived or a retry is due; the timer clears it and starts one
     * connection for each time it is set.
     */
    boolean neverConnected = false;
    /**
     * Main state loop, run every second on the main thread for as long as destroying is false.
     */
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            try {
                Boolean status = networkUtilObj.isConnectingToInternet();
                // Only one connection is started per time the flag is set, and only while online;
                // a flag set while offline waits for the network to come back.
                if (status && neverConnected) {
                    neverConnected = false;
                    // The server uses id 1, the fetched portal URL and this device's MAC; clearing
                    // credentials makes it connect by MAC alone.
                    newServerIs = new Server(1, Constants.connectedServerName, macId);
                    newServerIs.clearCredential();
                    newServerIs.setActive(true);
                    onConnecting(newServerIs);

                }
                count++;
                // isConnectRead makes this outcome block run exactly once after each setConnecting
                // call, on the first tick after the attempt is no longer marked as connecting.
                if (!isConnecting && !isConnectRead) {
                    findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                    isConnectRead = true;
                    // A nonzero last error from StalkerProtocol means the attempt failed; a status
                    // of 1 is handled as an inactive account and gets no retry.
                    if (StalkerProtocol.getLastError() != 0) {
                        if (Constants.stalkerProtocolStatus == 1) {
                            AlertDialog alertDialog = new AlertDialog.Builder(Launcher.this).create();
                            alertDialog.setTitle(getResources().getString(R.string.inActiveAccountMsg));
                            alertDialog.setMessage(getResources().getString(R.string.contactEmail));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Okay",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        } else {
                            // Automatic retries: failure one sets retryCount to 1, failure two to
                            // 2, failure three to 3 and sets retryAgain, so the fourth failure
                            // shows the error dialog.
                            if (!retryAgain) {
                                findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                                // After 3 s the flags are reset, and setting neverConnected makes
                                // the next timer tick reconnect to the same portal URL.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        retryCount++;
                                        if (retryCount == 3) {
                                            retryAgain = true;
                                        }
                                        isConnecting = false;
                                        // isConnectRead stays true so that this failure is not
                                        // handled again while the retry is pending.
                                        isConnectRead = true;
                                        neverConnected = true;
                                    }
                                }, 3000);
                                Toast.makeText(Launcher.this, "Please wait.", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(Launcher.this).create();
                                alertDialog.setTitle(getResources().getString(R.string.errorMsg));
                                alertDialog.setMessage(getResources().getString(R.string.fullErrorMsg));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.connectAgain),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Connect again fetches the portal address anew
                                                // instead of reusing it; retryCount and retryAgain
                                                // are not reset, so a further failure shows this
                                                // dialog at once.
                                                isConnecting = false;
                                                isConnectRead = true;
                                                neverConnected = false;
                                                fetchPortalVolley(Constants.getServerName);

                                            }
                                        });
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.exitMsg),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The exit button only closes the dialog; the
                                                // activity stays open and the timer keeps running.
                                                dialog.cancel();
                                            }
                                        });
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                                try {
                                    alertDialog.show();
                                } catch (Exception e) {
                                }


                            }
                        }
                    } else {
                        // On success the channel list opens with the last played channel, or with
                        // an empty string when none is stored, and this activity finishes.
                        String lastPlayedChannel = ServerDatabase.getInstance().getLastPlayedChannel();
                        if (lastPlayedChannel == null || lastPlayedChannel.isEmpty()) {
                            final Intent intent_to_loadChannel = new Intent(Launcher.this, ChannelListActivity.class);
                            intent_to_loadChannel.putExtra("lastPlay", "");
                            startActivityForResult(intent_to_loadChannel, 0);
                            finish();
                        } else {
                            final Intent intent_to_loadChannel = new Intent(Launcher.this, ChannelListActivity.class);
                            intent_to_loadChannel.putExtra("lastPlay", lastPlayedChannel);
                            startActivityForResult(intent_to_loadChannel, 0);
                            finish();
                        }
                    }
                }

                // Reports on tick 1 and then on ticks 300, 600 and so on, which is roughly every
                // five minutes at one tick per second; nothing is sent while offline.
                if (status && (count == 1 || count % 300 == 0)) {

                    if (getTime == true) {
                        Calendar c = Calendar.getInstance();
                        // The spaced formats give strings such as "14 : 05" and "03 - 07 - 2020";
                        // sendAppDataTask removes the spaces before sending.
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH : mm");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd - MM - yyyy");
                        String time = timeFormat.format(c.getTime());
                        String date = dateFormat.format(c.getTime());
                        marketTime = time;
                        marketDate = date;
                        getTime = false;
                    }

                    try {
                        Log.d("Dev", "....");
                        // Arguments are passed by position; sendAppDataTask reads them in this
                        // exact order as mac, serial, date, time and phone info.
                        new sendAppDataTask().execute(new String[]{macId,
                                serialNumber, marketDate, marketTime, phoneInfo});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops rescheduling once onDestroy has run or the expiry screen has taken over;
            // without this check the loop would keep running after the activity is gone.
            if (!destroying) {
                new Handler().postDelayed(timer, 1000);
            }
        }
    };
    boolean destroying = false;
    /**
     * Text from the "msg" field of the last report response; it is written on a background thread.
     */
    String informationMessage = "";
    /**
     * True when there is no connection outcome left to handle; setConnecting clears it and the
     * timer sets it again once it has handled the outcome.
     */
    boolean isConnectRead = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without internet access the activity goes straight to WifiActivity and finishes, so none
        // of the setup below happens and the instance is not registered.
        networkUtilObj = new NetworkUtil(Launcher.this);
        clickcount = 0;
        retryCount = 0;
        retryAgain = false;
        if (networkUtilObj.isConnectingToInternet()) {
            setInstance(this);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            try {
                // The version name is stored globally and is also the first part of phoneInfo.
                Constants.softwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            setContentView(R.layout.activity_newhome);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                // Only the first address is used, and its colons become %3A before the serial is
                // generated, e.g. "AA:BB" is passed as "AA%3ABB".
                final String[] mac = NetworkUtility.getMacAddresses(Launcher.this);
                if (mac.length > 1) {
                    serialNumber = StalkerProtocol.generateSerial(mac[0].replace(":", "%3A"));
                    macId = mac[0];
                } else {
                    macId = mac[0];
                    serialNumber = StalkerProtocol.generateSerial(mac[0].replace(":", "%3A"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Gives values like "2.1_23_SM-X100": version name, SDK level and device model
                // joined by underscores.
                phoneInfo = Constants.softwareVersion + "_" + Build.VERSION.SDK_INT + "_" + Build.MODEL;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Global flags are reset here because they are static and would keep their values from
            // an earlier activity instance.
            Constants.stalkerProtocolStatus = -1;
            Constants.showUpdateDialogueOnlyOnce = false;
            destroying = false;
            Constants.checkServerAdded = false;

            TextView userMacId = (TextView) findViewById(R.id.user_mac_id);
            userMacId.setText("APP ID " + macId);
            Log.d(TAG, "onCreate: MacID " + macId);
            // Resolved now as well, so that the URLs are ready before either Runnable runs; later
            // calls do nothing.
            Launcher.resolve();

            // The first timer tick comes 500 ms before the first portal check.
            new Handler().postDelayed(changeMainScreen, 1500);
            new Handler().postDelayed(timer, 1000);

            // The server database is created here because the timer reads the last played channel
            // from it on success.
            ServerDatabase.createInstance(this);
            ServerDatabase.getInstance().getServers();
        } else {
            Intent i = new Intent(Launcher.this, WifiActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Replaces each encoded endpoint in Constants with its decrypted URL, once per process; a
     * value that fails to decrypt becomes an empty string.
     */
    public static void resolve() {
        synchronized (padLock) {
            if (!inited) {
                // Each helper reads the Constants field it is about to overwrite, so this
                // assignment order is safe only because every field is read before it is replaced.
                Constants.getServerName = getServerName();
                Constants.sendAppInfoUrl = sendAppInfoUrl();
                Constants.sendUserEmailUrl = stalkerAuthUrl();
                Constants.contactURL = getContactUsUrl();
                Constants.updateScriptUrl = updateScriptUrl();
                Constants.getServerNameFromSecondSource = getServerNameFromSecondSource();

                Constants.indivisualUpdateURL = indivisualUpdateURL();

                inited = true;
            }
        }
    }

    /**
     * This and the wrappers below turn any decryption exception into an empty string, so resolve
     * always finishes and never throws.
     */
    static String getServerName() {
        try {
            return getServerName136();
        } catch (Exception e) {
            return "";
        }
    }

    static String sendAppInfoUrl() {

        try {
            return sendAppInfoUrl13();
        } catch (Exception e) {
            return "";
        }
    }

    static String stalkerAuthUrl() {


        try {
            return stalkerAuthUrl13();
        } catch (Exception e) {
            return "";
        }
    }

    static String updateScriptUrl() {

        try {
            return updateScriptUrl1();
        } catch (Exception e) {
            return "";
        }
    }

    static String getContactUsUrl() {

        try {
            return getConUsInfUrl13();
        } catch (Exception e) {
            return "";
        }
    }

    static String getServerNameFromSecondSource(){
        try {
            return Launcher.getServerName213();
        } catch (Exception e) {
            return "";
        }
    }

    static String indivisualUpdateURL(){
        try {
            return Launcher.indiUpdateURL136();
        } catch (Exception e) {
            return "";
        }
    }

    // The AES key of each decrypt method is its own method name, so these names must not change.
    static String getServerName136() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec aesKey = null;
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The stack trace's top frame is the method that built the Exception, so the key is the
        // bytes of this method's name, which must be a valid AES key length (16, 24 or 32 bytes)
        // or init throws.
        aesKey = new SecretKeySpec((new Exception().getStackTrace()[0].getMethodName().getBytes()), "AES");

        aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

        // The input uses the URL-safe Base64 alphabet with no line breaks; PKCS5 padding removal
        // fails with BadPaddingException when the wrong key is used.
        byte[] decrypt = aesCipher.doFinal(Base64.decode(Constants.getServerName, Base64.NO_WRAP | Base64.URL_SAFE));

        // The decrypted bytes are read as UTF-8 to give the URL string that resolve stores.
        String a = new String(decrypt, "UTF-8");
        return a;
    }

    static String sendAppInfoUrl13() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec aesKey = null;
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Same scheme as getServerName136; the key comes from this method's own name, so each
        // method decrypts only the value that was encrypted for it.
        aesKey = new SecretKeySpec((new Exception().getStackTrace()[0].getMethodName().getBytes()), "AES");

        aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

        byte[] decrypt = aesCipher.doFinal(Base64.decode(Constants.sendAppInfoUrl, Base64.NO_WRAP | Base64.URL_SAFE));

        String a = new String(decrypt, "UTF-8");
        return a;
    }

    static String stalkerAuthUrl13() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec aesKey = null;
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesKey = new SecretKeySpec((new Exception().getStackTrace()[0].getMethodName().getBytes()), "AES");
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

        // Decrypts Constants.sendUserEmailUrl; resolve writes the result back into the same field.
        byte[] decrypt = aesCipher.doFinal(Base64.decode(Constants.sendUserEmailUrl, Base64.NO_WRAP | Base64.URL_SAFE));

        String a = new String(decrypt, "UTF-8");
        return a;
    }

    static String updateScriptUrl1() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec aesKey = null;
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesKey = new SecretKeySpec((new Exception().getStackTrace()[0].getMethodName().getBytes()), "AES");
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

        // Decrypts the update script URL with this method's name as the key.
        byte[] decrypt = aesCipher.doFinal(Base64.decode(Constants.updateScriptUrl, Base64.NO_WRAP | Base64.URL_SAFE));

        String a = new String(decrypt, "UTF-8");
        return a;
    }

    static String getConUsInfUrl13() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec aesKey = null;
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesKey = new SecretKeySpec((new Exception().getStackTrace()[0].getMethodName().getBytes()), "AES");
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

        // Decrypts the contact URL that helpButtonClicked later downloads.
        byte[] decrypt = aesCipher.doFinal(Base64.decode(Constants.contactURL, Base64.NO_WRAP | Base64.URL_SAFE));

        String a = new String(decrypt, "UTF-8");
        return a;
    }

    static String getServerName213() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec aesKey = null;
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesKey = new SecretKeySpec((new Exception().getStackTrace()[0].getMethodName().getBytes()), "AES");
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

        // Decrypts the fallback portal lookup URL that fetchPortalFromSecondSourceVolley uses.
        byte[] decrypt = aesCipher.doFinal(Base64.decode(Constants.getServerNameFromSecondSource, Base64.NO_WRAP | Base64.URL_SAFE));

        String a = new String(decrypt, "UTF-8");
        return a;
    }

    static String indiUpdateURL136() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec aesKey = null;
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesKey = new SecretKeySpec((new Exception().getStackTrace()[0].getMethodName().getBytes()), "AES");
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey);

        // Decrypts the update lookup URL; it is stored in Constants.indivisualUpdateURL.
        byte[] decrypt = aesCipher.doFinal(Base64.decode(Constants.indivisualUpdateURL, Base64.NO_WRAP | Base64.URL_SAFE));

        String a = new String(decrypt, "UTF-8");
        return a;
    }


    /**
     * Constants.contactURL must already be resolved here; onCreate does that before the screen can
     * be used.
     */
    public void helpButtonClicked(View v) {
        new downloadInformationTask().execute(new String[]{Constants.contactURL});
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Asks the first source for JSON whose "url" field is the portal address, and stores it for
     * the timer to connect to.
     */
    private void fetchPortalVolley(String serverSourceName) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, serverSourceName, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            Constants.connectedServerName = json.getString("url");
                            // The timer picks up this flag on its next tick and starts the
                            // connection; a response without "url" throws, gets logged and starts
                            // nothing.
                            neverConnected = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: error in portal 1 source");
                // Only a request error moves on to the second source; a successful response with
                // bad content does not.
                fetchPortalFromSecondSourceVolley(Constants.getServerNameFromSecondSource);
                error.printStackTrace();
            }
        });

        // One request queue serves every fetch; it is made on first use.
        if (queue == null) queue = Volley.newRequestQueue(this);
        queue.add(request);
    }

    /**
     * Fallback lookup with the same JSON shape as the first source; if it fails as well no
     * connection is started, and only connect again or a restart tries again.
     */
    private void fetchPortalFromSecondSourceVolley(String serverSourceName){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, serverSourceName, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            Constants.connectedServerName = json.getString("url");
                            Log.d(TAG, "Server Is Source2: " + Constants.connectedServerName);
                            neverConnected = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        if (queue == null) queue = Volley.newRequestQueue(this);
        queue.add(request);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestUpdatePerms() {

        // Only write access to external storage is asked for, since the update APK is saved under
        // the public Download directory.
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Runtime requests exist only from Android M on; on older versions the manifest grant
        // applies and nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, UPDATE_REQUEST_CODE);
        }
    }


    /************* For requesting user permission grant and update Code *****************/

    private boolean hasPermissions() {
        // Returns false at the first permission that is not granted and true only when every
        // permission in the list is granted.
        int res = 0;
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        for (String perms : permissions) {
            res = checkCallingOrSelfPermission(perms);
            if (!(res == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code used by onConnecting for WebViewActivity; when that activity
        // returns, whatever its result, the portal client starts with this activity as its
        // listener.
        if (requestCode == 111) {
            StalkerClient sc = new StalkerClient(Launcher.this, this);
            sc.start();
        }


    }

    /**
     * Set only from onCreate after the connectivity check has passed.
     */
    public static void setInstance(Launcher _ins) {
        instance = _ins;
    }


    public static Launcher getInstance() {
        return instance;
    }

    /**
     * Both channel list accessors need setInstance to have run; before that getInstance returns
     * null and they throw.
     */
    public static void setCurrentChannelList(ChannelListActivity cl) {
        getInstance().currentChannelList = cl;
    }

    public static ChannelListActivity getCurrentChannelList() {
        return getInstance().currentChannelList;
    }

    public static String getChannelListType() {
        return channelListType;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    public static void setBlockedMessage(String string) {
        blockedMessage = string;
    }

    public static void setInfoMessage(String infoMessage) {
        Launcher.infoMessage = infoMessage;
    }

    public static void setErrorMessage(String errorMessage) {
        Launcher.errorMessage = errorMessage;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer from rescheduling itself; runs already posted still execute once.
        destroying = true;
        Log.d("Dev", "in ondestory of home");
    }



    @Override
    public void onConnecting(Server server) {
        StalkerThread.setServer(server);
        ChannelManager.clearAll();
        Channel.clear();
        String url = server.getHost();
        Intent i = new Intent(Launcher.this, WebViewActivity.class);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        i.putExtra("portalUrl", url);
        i.putExtra("user", server.getUsername());
        i.putExtra("mac", server.getMac());
        i.putExtra("pass", server.getPassword());
        startActivityForResult(i, 111);
        // Marks the attempt as in progress, so the timer waits until setConnecting(false) before
        // it looks at the outcome.
        setConnecting(true);
        findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        // Reset to false in onCreate, so it shows whether a connection was started in this run.
        Constants.checkServerAdded = true;
    }


    @Override
    public void setConnecting(boolean val) {
        isConnecting = val;
        isConnectRead = false;
    }

    void loadChannels() {
        // Unlike the timer's success path, this opens the channel list without finishing the
        // launcher.
        final Intent intent_to_loadChannel = new Intent(Launcher.this, ChannelListActivity.class);
        intent_to_loadChannel.putExtra("lastPlay", "");
        startActivityForResult(intent_to_loadChannel, 0);
    }

    //------------- this code is to download new version from given url and perform update ------------

    private void fetchIndependentUpdate(String url) {
        // Expects JSON whose "source" field is the APK URL; an empty value means no update and
        // nothing happens.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            String updateURL = json.getString("source");
                            if(!updateURL.isEmpty()){
                                // With permission the download starts at once; without it only the
                                // permission request is made, and the download is not started from
                                // here.
                                if (hasPermissions()) {
                                    new Launcher.DownloadNewVersion().execute(updateURL);
                                }else{
                                    requestForceUpdatePerms();
                                }
                            }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    });

        if (queue == null) queue = Volley.newRequestQueue(Launcher.this);
        queue.add(request);
}

    @TargetApi(Build.VERSION_CODES.M)
    private void requestForceUpdatePerms() {

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Uses FORCE_UPDATE_REQUEST_CODE so that its result can be told apart from
        // requestUpdatePerms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, FORCE_UPDATE_REQUEST_CODE);
        }
    }

    /**
     * Downloads an APK to this app's cache, checks its signature and opens the system installer;
     * the result is shown as a toast.
     */
    class DownloadNewVersion extends AsyncTask<String,Integer,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            bar = new ProgressDialog(Launcher.this);
            // The dialog can be cancelled, but cancelling it does not stop the download.
            bar.setCancelable(true);
            bar.setMessage("Downloading...");
            bar.setIndeterminate(true);
            bar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The first progress value switches the dialog from indeterminate to a 0–100 bar.
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(values[0]);
            String msg = "";
            // At 100 the message becomes "Finishing..." because the signature check and installer
            // launch still follow the last chunk.
            if(values[0]>99){

                msg = "Finishing... ";

            }else {
                msg = "Downloading... " + values[0] + "%";
            }
            bar.setMessage(msg);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            bar.dismiss();
            if(result){
                Toast.makeText(getApplicationContext(),"Update Done",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),"Error: Try Again",Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean flag = false;

            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set, so a slow read after connecting does not time
                // out.
                c.setConnectTimeout(5000);          //means after 5sec it throws exception
                c.setRequestMethod("GET");
                c.connect();

                String PATH = getCacheDir()+"/";
                File file = new File(PATH);
                // mkdirs creates the cache directory if it is missing; an existing copy of the
                // APK is deleted first so that an old file is not mixed with new data.
                file.mkdirs();
                File outputFile = new File(file, "ShavaTV.apk");
                if(outputFile.exists()){
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();

                int total_size = c.getContentLength();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                int per = 0;
                int downloaded = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    downloaded +=len1;
                    // Percent comes from the Content-Length, e.g. 512000 of 1024000 bytes gives
                    // 51200000/1024000 = 50; without a Content-Length no percentage is shown.
                    if (total_size > 0) {
                        per = (int)(downloaded*100L/total_size);
                        publishProgress(per);
                    }
                }
                fos.close();
                is.close();

                // The file is used only when it belongs to this package and carries the installed
                // app's signing certificates; otherwise it is deleted and an error is reported.
                if (!hasMatchingSignature(outputFile)) {
                    outputFile.delete();
                    return false;
                }

                // PATH ends with "/" and OpenNewVersion adds the same fixed file name that was
                // used for the download.
                OpenNewVersion(PATH);
                flag = true;

            } catch (Exception e) {
                Log.e("Launcher", "Update Error: " + e.getMessage());
                flag = false;
            }

            return flag;

        }
    }

    /**
     * Returns true only when the APK's package name equals this app's and its signature array
     * equals the installed one element by element and in the same order; any exception counts as
     * no match.
     */
    private boolean hasMatchingSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    void OpenNewVersion(String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type makes the system package installer handle the file.
        intent.setDataAndType(ChannelListActivity.installerUri(this, new File(location+"ShavaTV.apk")), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start in its own task when this is called from the download
        // task; the grant lets it read the file.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);

    }


    // ------------------------ class for play

    class AsyncTune extends AsyncTask<String, String, String> {
        String streamUrl;
        Launcher context;
        String cmd;
        Channel ch;

        /**
         * Keeps the activity for the profile calls and the command that createTmpUrl turns into a
         * stream URL.
         */
        public AsyncTune(Launcher context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        protected String doInBackground(String... params) {

            // Starts empty so that an early exit returns an empty URL.
            streamUrl = "";
            int start = 0;
            int n_tries = 0;
            do {
                // fetch a new token when retrying or when none is stored yet
                if (start != 0 || StalkerThread.getAuth() == null) {
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);
                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    // A profile status of 2 is answered with a login only when the active server
                    // has credentials; any other nonzero status ends the task.
                    if (profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean authStatus = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!authStatus) {
                            break;
                        }
                        // The profile is requested again with the same token after the login, and
                        // it must now give status 0 to go on.
                        profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                        if (profileStatus != 0) {
                            return streamUrl;
                        }
                    } else if (profileStatus != 0) {
                        return streamUrl;
                    }
                }
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                // StalkerProtocol keeps the status of its last request, so this reads the status
                // of createTmpUrl.
                int statusCode = StalkerProtocol.getLastError();

                // on 403 retry once with a new token
                if (statusCode == 403 && ++n_tries < 2) {
                    // n_tries allows one fresh token: the first 403 makes n_tries 1 and retries,
                    // the second makes it 2 and stops.
                    start = 1;
                } else {
                    start = 0;
                }
            } while (start != 0);

            return streamUrl;
        }


        @Override
        protected final void onPostExecute(String streamUrl) {

        }
    }

    class AsyncTuneRunnable implements Runnable {
        String streamUrl;
        Launcher context;
        String cmd;
        Channel ch;

        /**
         * Same token and retry logic as AsyncTune, but runs on a plain thread and uses break, so
         * every early exit goes on to the UI-thread post.
         */
        public AsyncTuneRunnable(Launcher context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {

            streamUrl = "";
            int start = 0;
            int n_tries = 0;
            do {
                // fetch a new token when retrying or when none is stored yet
                if (start != 0 || StalkerThread.getAuth() == null) {
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);
                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    if (profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean authStatus = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!authStatus) {
                            break;
                        }
                        profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                        if (profileStatus != 0) {
                            // A profile status that is still not 0 after the login stops the loop
                            // here with the URL computed so far.
                            break;
                        }
                    } else if (profileStatus != 0) {
                        break;
                    }
                }
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                int statusCode = StalkerProtocol.getLastError();
                // on 403 retry once with a new token
                if (statusCode == 403 && ++n_tries < 2) {
                    start = 1;
                } else {
                    start = 0;
                }
            } while (start != 0);

            // Work on the result has to go through runOnUiThread because this runs off the main
            // thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    // ------------------------------------------ class to fecth short epg ---------------

    class FetchShortEpgRunnable implements Runnable {
        Launcher context;
        String cmd;
        Channel ch;

        /**
         * Stores the activity, command and channel for the fetch that run performs.
         */
        public FetchShortEpgRunnable(Launcher context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }


    // -------------------- class to send macId, serial number, date, time and phone info to server by post method ----
    class sendAppDataTask extends AsyncTask<String, String, String> {

        /**
         * Form fields for the POST; each task object is used for one execute, so the map holds one
         * report.
         */
        Map<String, String> map = new HashMap<>();
        @Override
        protected String doInBackground(String... params){
            // Spaces are removed from every value, e.g. "14 : 05" becomes "14:05" and "03 - 07 -
            // 2020" becomes "03-07-2020".
            String macId = params[0].toString().replace(" ", "");
            String serialNumber = params[1].toString().replace(" ", "");
            String date = params[2].toString().replace(" ", "");
            String time = params[3].toString().replace(" ", "");
            String phoneInfo = params[4].toString().replace(" ", "");

            map.put("macid", macId);
            map.put("snnumber", serialNumber);
            map.put("date", date);
            map.put("time", time);
            map.put("phoneinfo", phoneInfo);
            try{

                // Posts the report to the resolved app info URL; a missing "result" field lands in
                // the catch and returns null.
                JSONObject global = jParser.makeHttpRequest(Constants.sendAppInfoUrl, "POST", map);
                String result = global.getString("result");
                Log.d(TAG, "doInBackground: " + result);
                try {
                    // "msg" is optional; when it is missing informationMessage keeps its old
                    // value.
                    informationMessage = global.getString("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }catch (Exception E){
                E.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result means the request or the parse failed, and such a report changes
            // nothing.
            if(result == null){
                return;
            }

            if (result != null) {
                try {
                    // An HTML page, such as a server error page, or an empty result is ignored so
                    // that it is not taken as a verdict.
                    if(result.toString().startsWith("<!DOCTYPE") || result.isEmpty()){
                        return;
                    }
                    // A "true" result records "accepted" = "yes" in the Preferences file; the
                    // value stays after restarts.
                    if (result.equals("true") || result.trim().equalsIgnoreCase("true")) {
                        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = settings.edit();
                        ed.putString("accepted", "yes");
                        ed.commit();
                    }
                    if (result.equals("false") || result.trim().equalsIgnoreCase("false")) {
                        SharedPreferences sharedPrefs = getSharedPreferences("Preferences", MODE_PRIVATE);
                        String accepted = sharedPrefs.getString("accepted", "");
                        // A "false" result leads to the expiry screen only if this device has
                        // never been accepted, so one earlier "true" keeps it from ever appearing.
                        if (!accepted.equals("yes")) {
                            final Intent intent_to_expire = new Intent(Launcher.this, AccountExpireNewActivity.class);
                            // Stops the timer before this activity finishes, so it does not go on
                            // reporting or connecting.
                            destroying = true;
                            startActivityForResult(intent_to_expire, 0);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Downloads the help note and shows its "Note" field in a dialog.
     */
    private class downloadInformationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(arg0[0]);
                con = (HttpURLConnection) url.openConnection();
                int timeOutInt = 5000;// Required in millisec.
                con.setConnectTimeout(timeOutInt);
                con.connect();

                byte[] content;
                // At most 100000 bytes are read; a longer response is cut off, and the cut-off
                // text then fails to parse as JSON.
                byte[] buffer = new byte[100000];
                int bufferLength = buffer.length;
                int total;
                // Each read fills the buffer from offset total; a read of 0 or -1 ends the loop,
                // and total is then the number of bytes received.
                for (total = 0; total < buffer.length; total += bufferLength) {
                    bufferLength = con.getInputStream().read(buffer, total, buffer.length - total);
                    if (bufferLength <= 0) {
                        break;
                    }
                }
                content = new byte[total];
                System.arraycopy(buffer, 0, content, 0, total);
                // The bytes are decoded with the platform default charset.
                String contentString = new String(content, 0, content.length);
                return contentString;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) con.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String content) {
            try {
                if (content != null && !content.isEmpty()) {
                    // An HTML page is ignored instead of being parsed as JSON.
                    if(content.startsWith("<!DOCTYPE")){
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(content);
                    // A missing "Note" key throws JSONException; the outer catch logs it and no
                    // dialog appears.
                    final String note = jsonObject.getString("Note");

                    if (note != null && !note.isEmpty()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(Launcher.this);
                        builder.setMessage(note).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    if (alertDialogIp != null && alertDialogIp.isShowing()) {
                                        alertDialogIp.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        // The new dialog replaces the reference to any earlier one, so Ok
                        // always dismisses the dialog it belongs to.
                        alertDialogIp = builder.create();
                        alertDialogIp.show();
                    }
                }
            } catch (Exception e) {
                Log.d("Dev", "exception in check if any " + e.getLocalizedMessage());
            }
        }
    }
}
