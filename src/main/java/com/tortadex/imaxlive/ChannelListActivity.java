/*
 * Runs the main two-pane channel browser: a category list on one side, the channels of the chosen
 * category on the other, and a navigation drawer and options menu for account info, help text,
 * version info and app updates. onCreate wires both lists and posts a one-second timer that fills
 * them from ChannelManager, or shows an error if StalkerProtocol reports one. The channel
 * adapter's values and currentChannels are always filled together in the same order, so a row
 * index maps straight to its Channel. Update checks poll a CheckUpdateTask through updatetimer,
 * while the direct update path fetches an APK, compares its signature with this app's and opens
 * the installer.
 */
package com.tortadex.imaxlive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sdsmdg.tastytoast.TastyToast;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/**
 * PinListener supplies onApplyPin and onCancelPin, which the PinDialog shown for the locked
 * category calls back into; the navigation listener routes drawer item taps to
 * onNavigationItemSelected.
 */
public class ChannelListActivity extends AppCompatActivity implements
        PinListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String LOCALE_PREF_FILE_NAME = "PrefLanguageChange";
    private static final String LOCAL_PREF_KEY = "applanguage";
    public static String PREFS_NAME = "tabPreferences";
    public static String PREFS_KEY_NAME = "tabonce";
    protected boolean isFullscreen;
    static final String TAG = "ChannelListActivity";
    private static final int UPDATE_REQUEST_CODE = 4123;
    private static final int FORCE_UPDATE_REQUEST_CODE = 3482;
    private static final String ENGLISH_LOCALE = "en_US";
    private static final String DANISH_LOCALE = "da";
    private Locale locale;

    /**
     * Static reference handed out by getInstance to callers without an activity reference.
     */
    static ChannelListActivity currentInstance;
    ChArrayAdapter catAdapter, chanAdapter;
    RequestQueue updateQueue;
    ListView catList, chanList;
    /**
     * isConnectRead is set true when the start-up timer reads the connection result and cleared
     * again by setConnecting.
     */
    static boolean isConnectRead = false;
    static boolean isConnecting = false;
    AlertDialog alertDialogIp, alertDialogUpdate;
    /**
     * Set through setRedrawList so that the next onActivityResult rebuilds both lists whatever its
     * request code was; it is reset as soon as the rebuild starts.
     */
    boolean redrawList;
    Channel playingChannel;
    Channel selectedChannel;
    private ImageView ivWelcome;
    NetworkUtil networkUtilObj;
    /**
     * updateShown stops updatetimer from rescheduling once an update result has been handled, and
     * forceUdpate keeps a check round from starting a second CheckUpdateTask; both are cleared by
     * the check-for-update menu and drawer items.
     */
    boolean updateShown;
    Toolbar tooolBar = null;
    boolean forceUdpate;
    CheckUpdateTask cut;
    ProgressDialog bar;
    boolean destroying;
    boolean isShowingNumber;
    long lastShowingNumber;
    StringBuffer chNumber = new StringBuffer();
    boolean playOnlyOnce = true;

    /**
     * Static so getScreenWidth and getScreenHeight can be read without an instance; they hold the
     * values snapped in onCreate and stay 0 until onCreate has run.
     */
    static int displayWidth, displayHeight;
    /**
     * Static and created only once per process, so every instance shares one favorites store; its
     * keys are the connected server name followed by the channel name.
     */
    static FavouriteDB fav;
    /**
     * Kept index-aligned with chanAdapter's values: every add or clear on one is paired with the
     * same on the other, so position i in the list view is currentChannels.get(i).
     */
    ArrayList<Channel> currentChannels = new ArrayList<>();
    int videoHeight, videoWidth;
    boolean sizeKnown;
    String selectedChannelName = "";
    /**
     * Set while a long-press dialog is open; because the long-click listener returns false, the
     * list also delivers a normal click, and this flag makes the click handler ignore it. Only the
     * dialog buttons reset it.
     */
    boolean onLongClick = false;
    /**
     * Chooses which long-press dialog appears: remove when the favorites category is shown, add
     * otherwise.
     */
    boolean favoriteClicked = false;
    /**
     * True while the locked category is shown; long presses then do nothing, so censored channels
     * can't be added to favorites.
     */
    private boolean isLockCategorySelected = false;
    /**
     * Row id and position of the last clicked category, passed to the player activity along with
     * the channel.
     */
    long listItemsRowId = 0;
    int listItemsPosition = 0;
    String macId = "";
    String serialNumber = "";
    /**
     * True for three seconds after the first back press; a second press inside that window leaves
     * the activity.
     */
    private Boolean exit = false;
    /**
     * Intent extra keys read by the player activities.
     */
    static final String CURRENT_CHANNEL_INDEX = "currentChannelIndex";
    static final String CURRENT_CHANNEL = "currentChannelObj";
    static final String LIST_ITEM_ROW_ID = "listItemRowId";
    static final String LIST_ITEM_POSITION = "listItemPosition";

    /**
     * The player choice preference file and its values; onCreate writes the android player value
     * here once.
     */
    private static final String PLAYER_SHARED_PREF_FILE = "changeplayerfile";
    private static final String PLAYER_SHARED_PREF_NAME = "currentplayer";
    private static final String VLC_PLAYER = "vlcplayer";
    private static final String ANDROID_MEDIA_PLAYER = "androidplayer";

    /**
     * Holds a one-time marker telling onCreate that the player preference has already been reset.
     */
    private static final String SET_IJK_PREF_FILE = "setijkplayerfile";
    private static final String SET_IJK_PREF_NAME = "ijkplayerpref";

    NavigationView navigationView = null;

    /**
     * Builds the screen and registers every listener; the lists are filled later by the timer
     * runnable, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_twopane);
        networkUtilObj = new NetworkUtil(this);
        Log.d(TAG, "onCreate: Channel List Activity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        TextView userMac = (TextView) headerView.findViewById(R.id.user_mac_address);
        TextView userSerial = (TextView) headerView.findViewById(R.id.user_serial_number);

        // get the mac Id
        try {
            // The first address returned is used for both the displayed ID and the serial; the
            // colons are replaced by %3A, the URL-encoded form of a colon, before generateSerial.
            // If the lookup throws or the array is empty, the exception is caught and macId and
            // serialNumber stay empty.
            String[] macIdArray = NetworkUtility.getMacAddresses(this);
            macId = macIdArray[0];
            serialNumber = StalkerProtocol.generateSerial(macIdArray[0].replace(":", "%3A"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Any failure here is only logged, so the screen still builds.
            Launcher.setCurrentChannelList(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = getSharedPreferences(SET_IJK_PREF_FILE, MODE_PRIVATE);
        String ijkplayerprefValue = prefs.getString(SET_IJK_PREF_NAME, "");

        // Runs once per install: while the marker is not "yes" the player preference is forced to
        // the android player, then the marker is written so later launches keep whatever player
        // the user picks. commit writes synchronously, so the marker is stored before the activity
        // continues.
        if (!ijkplayerprefValue.equals("yes")) {
            Log.d(TAG, "onCreate: inside pref...");
            SharedPreferences.Editor editor = getSharedPreferences(PLAYER_SHARED_PREF_FILE, MODE_PRIVATE).edit();
            editor.putString(PLAYER_SHARED_PREF_NAME, ANDROID_MEDIA_PLAYER); // Storing string
            editor.commit(); // commit changes

            // set ijk player flag as true
            SharedPreferences.Editor editor2 = getSharedPreferences(SET_IJK_PREF_FILE, MODE_PRIVATE).edit();
            editor2.putString(SET_IJK_PREF_NAME, "yes");
            editor2.commit(); // commit changes
        }

        // The drawer header shows the same ID and serial as the dialog below; both read empty if
        // the MAC lookup failed.
        userMac.setText(getResources().getString(R.string.appID) + " " + macId);
        userSerial.setText(getResources().getString(R.string.appSerial) + " " + serialNumber);

        ImageView userIdImageVIew = (ImageView) findViewById(R.id.user_id_iv);
        userIdImageVIew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListActivity.this);
                    builder.setMessage(getResources().getString(R.string.appID) + " " + macId + "\n" + getResources().getString(R.string.appSerial)
                            + " " + serialNumber)
                            .setCancelable(true)
                            .setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        dialog.cancel();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getResources().getString(R.string.userinfo));
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Starts from the "all" category state so the long-press dialog and the player extras
        // match the list the timer will fill.
        isLockCategorySelected = false;
        favoriteClicked = false;
        listItemsRowId = 0;
        listItemsPosition = 0;

        // Only the first activity instance creates the store; later instances reuse the static
        // one.
        if (fav == null) fav = new FavouriteDB(ChannelListActivity.this);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);

        // Get Height
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getHeight and getWidth return the raw display size, which the next steps snap to
        // standard TV resolutions.
        Display display = windowManager.getDefaultDisplay();
        displayHeight = display.getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        // Heights strictly between 1000 and 1400 become 1080 and those strictly between 650 and
        // 800 become 720, so 1104 becomes 1080 and 736 becomes 720; anything else is kept as
        // measured.
        if (displayHeight > 1000 && displayHeight < 1400)
            displayHeight = 1080;
        else if (displayHeight > 650 && displayHeight < 800)
            displayHeight = 720;

        // Get Width
        displayWidth = display.getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        // Widths strictly between 1850 and 2000 become 1920 and those strictly between 1200 and
        // 1350 become 1280, so 1910 becomes 1920; anything else is kept.
        if (displayWidth > 1850 && displayWidth < 2000)
            displayWidth = 1920;
        else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }

        Handler handler = new Handler();
        // The one-second delay gives the connection time to finish before timer checks
        // StalkerProtocol.getLastError and fills the lists.
        handler.postDelayed(timer, 1000);

        // Start timer to check for update
        if (!Constants.showUpdateDialogueOnlyOnce) {
            // The first update check runs five seconds after start-up; updatetimer then
            // reschedules itself every second until a result has been handled.
            Handler handler2 = new Handler();
            handler2.postDelayed(updatetimer, 5000);
        }

        catList = (ListView) findViewById(R.id.cat_list);
        chanList = (ListView) findViewById(R.id.chan_list);

        // Tablets get spaced rows; phones get a transparent selector so no highlight is drawn.
        if (getResources().getBoolean(R.bool.isTablet)) {
            catList.setDividerHeight(8);
            chanList.setDividerHeight(8);
        } else {
            catList.setSelector(android.R.color.transparent);
            chanList.setSelector(android.R.color.transparent);
        }
        // Tracks the row highlighted by key or D-pad navigation, which getSelectedChannel returns;
        // an index outside currentChannels is caught and leaves the previous channel in place.
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int i, long arg3) {
                try {
                    Channel ch = currentChannels.get(i);
                    selectedChannel = ch;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        try {
            // Positions 0, 1 and 2 of the category list are always all, favorites and locked; the
            // click handler below relies on these fixed ids. Passing an image vector selects the
            // category row layout in ChArrayAdapter.
            Vector<String> temp = new Vector<String>();
            temp.add(getResources().getString(R.string.all_cat));
            temp.add(getResources().getString(R.string.fav_cat));
            temp.add(getResources().getString(R.string.lock_cat));

            Vector<Drawable> tempImage = new Vector<Drawable>();
            tempImage.add(getResources().getDrawable(R.drawable.all1));
            tempImage.add(getResources().getDrawable(R.drawable.fav1));
            tempImage.add(getResources().getDrawable(R.drawable.lock1));

            catAdapter = new ChArrayAdapter(this, temp, tempImage);
            Vector<String> tempChannel = new Vector<String>();
            // The channel adapter starts empty and is filled by timer, by category clicks or by
            // onApplyPin.
            chanAdapter = new ChArrayAdapter(this, tempChannel);

            catList.setAdapter(catAdapter);
            chanList.setAdapter(chanAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
        catList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                try {
                    // Category changes are ignored while in full screen, leaving the current list
                    // untouched.
                    if (isFullscreen) return;
                    // Both parallel lists are emptied first so whichever branch runs rebuilds them
                    // together; for an ArrayAdapter the row id equals the position, so arg3 picks
                    // the branch.
                    currentChannels.clear();
                    chanAdapter.clearValue();

                    listItemsRowId = arg3;
                    listItemsPosition = arg2;
                    if (arg3 == 0) {
                        isLockCategorySelected = false;
                        favoriteClicked = false;
                        // getAllCategory is called before getChannelList is read; the same list
                        // then fills currentChannels and the adapter, keeping their order equal.
                        ChannelManager.getAllCategory();
                        currentChannels.addAll(ChannelManager.getChannelList());
                        for (Channel ch : ChannelManager.getChannelList()) {
                            chanAdapter.addValue(ch.channelName());
                        }
                        chanList.setSelection(0);
                    } else if (arg3 == 1) {
                        isLockCategorySelected = false;
                        favoriteClicked = true;
                        // Get favorites
                        for (String info : fav.allChannels()) {
                            try {
                                if (info.startsWith(Constants.connectedServerName)) {
                                    if (Channel.channelMap.get(info.substring(Constants.connectedServerName.length())) != null) {
                                        currentChannels
                                                .add(Channel.channelMap
                                                        .get(info
                                                                .substring(Constants.connectedServerName
                                                                        .length())));
                                        chanAdapter.addValue(info
                                                .substring(Constants.connectedServerName
                                                        .length()));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        chanAdapter.notifyDataSetChanged();
                        chanList.invalidate();
                        chanList.setSelection(0);
                    } else {
                        // The locked category shows only the PIN dialog and returns early, leaving
                        // the channel list empty until onApplyPin adds the censored channels after
                        // a correct PIN.
                        if (arg3 == 2) {
                            isLockCategorySelected = true;
                            favoriteClicked = false;
                            new PinDialog(ChannelListActivity.this,
                                    ChannelListActivity.this).show();
                            return;
                        } else {
                            isLockCategorySelected = false;
                            favoriteClicked = false;

                            // Any other row is a server category; the name shown in the row is the
                            // key passed to getNamedCategory.
                            TextView cat_name = (TextView) arg1.findViewById(R.id.cat_name);
                            String categoryName = cat_name.getText().toString();

                            Category cat = ChannelManager
                                    .getNamedCategory(categoryName);
                            for (final Channel c : cat.getChannels()) {
                                // Censored channels are left out here; they only appear through
                                // the locked category.
                                if (!c.isCensored()) {
                                    chanAdapter.addValue(c.channelName());
                                    currentChannels.add(c);
                                }
                            }
                        }
                    }
                    // Redraw and move the highlight back to the first channel for every branch
                    // that did not return early.
                    chanAdapter.notifyDataSetChanged();
                    chanList.invalidate();
                    chanList.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        chanList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int i,
                                    long arg3) {
                // Skips the click the list delivers after a long press whose dialog is still open.
                if (onLongClick) {
                    return;
                }
                Channel ch = currentChannels.get(i);

                /**
                 * Launch player activity, pass the current channel index in
                 * channel list and the current channel
                 */
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Intent startPlayerIntent = new Intent(ChannelListActivity.this,
                            TvVlcPlayerActivity.class);
                    startPlayerIntent.putExtra(CURRENT_CHANNEL_INDEX, i);
                    startPlayerIntent.putExtra(CURRENT_CHANNEL, ch);
                    startPlayerIntent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                    startPlayerIntent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                    startActivity(startPlayerIntent);
                } else {
                    Intent startPlayerIntent = new Intent(ChannelListActivity.this,
                            ChannelsPlayer.class);
                    startPlayerIntent.putExtra(CURRENT_CHANNEL_INDEX, i);
                    startPlayerIntent.putExtra(CURRENT_CHANNEL, ch);
                    startPlayerIntent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                    startPlayerIntent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                    startActivity(startPlayerIntent);
                }

            }
        });

        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                // Returning false in the locked category skips the dialog and leaves onLongClick
                // false, so the ordinary click still plays the channel.
                if (isLockCategorySelected) {
                    return false;
                }
                Log.d("Dev", "long click pressed");
                onLongClick = true;
                Channel ch = currentChannels.get(arg2);
                selectedChannelName = ch.channelName();

                AlertDialog alertDialog = new AlertDialog.Builder(
                        ChannelListActivity.this).create();
                // The dialogs are not cancelable, so one of their buttons always runs and clears
                // onLongClick.
                if (favoriteClicked) {
                    alertDialog.setTitle(getResources().getString(
                            R.string.remove_channel));
                    alertDialog
                            .setMessage(getResources().getString(
                                    R.string.remove_channel_p1)
                                    + selectedChannelName
                                    + getResources()
                                    .getString(
                                            R.string.remove_channel_p2));
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getResources().getString(R.string.remove),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("Dev", "channel is removed from Db "
                                            + Constants.connectedServerName
                                            + selectedChannelName);
                                    // After removing the key the favorites list is rebuilt from
                                    // the store, so the indices of currentChannels and the adapter
                                    // line up again.
                                    fav.removeChannel(Constants.connectedServerName
                                            + selectedChannelName);
                                    currentChannels.clear();
                                    chanAdapter.clearValue();

                                    for (String info : fav.allChannels()) {
                                        // As when the category is opened, a stored favourite that
                                        // the portal no longer lists is left out.
                                        if (info.startsWith(Constants.connectedServerName)
                                                && Channel.channelMap.get(info.substring(Constants.connectedServerName.length())) != null) {
                                            currentChannels
                                                    .add(Channel.channelMap
                                                            .get(info
                                                                    .substring(Constants.connectedServerName
                                                                            .length())));
                                            chanAdapter.addValue(info
                                                    .substring(Constants.connectedServerName
                                                            .length()));
                                        }
                                    }

                                    chanAdapter.notifyDataSetChanged();
                                    chanList.invalidate();
                                    catList.clearFocus();
                                    onLongClick = false;
                                }
                            }
                    );

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    onLongClick = false;
                                }
                            });
                    alertDialog.show();
                } else {
                    alertDialog.setTitle(getResources().getString(
                            R.string.add_channel));
                    alertDialog
                            .setMessage(getResources().getString(
                                    R.string.add_channel_p1)
                                    + selectedChannelName
                                    + getResources().getString(
                                    R.string.add_channel_p2));
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getResources().getString(R.string.add),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The key is checked first so a channel is stored only once; a
                                    // duplicate just shows a toast.
                                    if (fav.allChannels().contains(
                                            Constants.connectedServerName
                                                    + selectedChannelName)) {
                                        Toast.makeText(
                                                getBaseContext(),
                                                getResources()
                                                        .getString(
                                                                R.string.already_added),
                                                Toast.LENGTH_LONG).show();
                                        Log.d("Dev",
                                                "exists");
                                    } else {
                                        Log.d("Dev",
                                                "channel is added to Db "
                                                        + Constants.connectedServerName
                                                        .length()
                                                        + " "
                                                        + Constants.connectedServerName
                                                        + selectedChannelName);
                                        fav.addChannel(Constants.connectedServerName
                                                + selectedChannelName);
                                    }
                                    onLongClick = false;
                                }
                            }
                    );

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    onLongClick = false;
                                }
                            });

                    alertDialog.show();
                }
                return false;
            }
        });

        // Reacts whenever the navigation bar or status bar becomes visible again, that is when
        // either of the hide flags is missing from the new visibility.
        getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                                        || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                        }
                                    }, 2000);
                                }
                            }
                        });

        // Set focus here
        catList.requestFocus();
        catList.setSelection(0);
    }

    /**
     * Runs once, a second after onCreate, to either report a connection error or fill both lists
     * from ChannelManager.
     */
    Runnable timer = new Runnable() {
        public void run() {
            Log.d("Dev", "timer thread in channellistactivty ");
            isConnectRead = true;
            // A non-zero last error means the connection failed; the error dialog is shown and the
            // lists stay as they are.
            if (StalkerProtocol.getLastError() != 0) {
                AlertDialog alert = null;
                try {
                    alert = new AlertDialog.Builder(ChannelListActivity.this)
                            .create();
                    alert.setTitle(getResources().getString(R.string.errorMsg));
                    alert.setMessage(getResources().getString(
                            R.string.connecting_error_msg));
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "OKAY",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the dialog can't be built the runnable just ends; failures of show are
                    // swallowed.
                    return;
                }
                try {
                    alert.show();
                } catch (Exception e) {
                }
            } else {
                // Rebuilds the category list with the three fixed entries first, so the ids 0, 1
                // and 2 used by the click handler still mean all, favorites and locked, followed
                // by the server categories in upper case.
                catAdapter.clearValue();
                catAdapter.addValue(getResources()
                        .getString(R.string.all_cat));
                catAdapter.addValue(getResources().getString(R.string.fav_cat));
                catAdapter.addValue(getResources().getString(R.string.lock_cat));
                Log.d(TAG, "run: Channel Categories length " + ChannelManager.getCategoriesString().size());
                for (String v : ChannelManager.getCategoriesString()) {
                    catAdapter.addValue(v.toUpperCase());
                }
                catAdapter.notifyDataSetChanged();
                catList.invalidate();
                catList.requestFocus();
                // Fill the channel list shortly after the categories
                catList.postDelayed(new Runnable() {
                    public void run() {
                        currentChannels.clear();
                        chanAdapter.clearValue();
                        currentChannels.addAll(ChannelManager.getChannelList());
                        Log.d(TAG, "run: channels length " + ChannelManager.getChannelList().size());
                        for (Channel ch : ChannelManager.getChannelList()) {
                            chanAdapter.addValue(ch.channelName());
                        }
                        chanAdapter.notifyDataSetChanged();
                        chanList.invalidate();
                        chanList.clearFocus();
                    }
                }, 100);
            }

        }
    };
    SoftwareUpdate su = null;

    /**
     * Polls once a second: it starts one CheckUpdateTask per round when online, then waits for the
     * task to finish and shows the result. While offline it keeps rescheduling itself every
     * second.
     */
    Runnable updatetimer = new Runnable() {

        @Override
        public void run() {
            try {
                Log.d(TAG, "run: Update Called Channel List Activity");
                Boolean isAvailable = networkUtilObj.isConnectingToInternet();
                // The installed versionName is stored in Constants.softwareVersion before the task
                // starts; forceUdpate makes sure one round starts only one task.
                if (isAvailable && !forceUdpate) {
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        if (pInfo.versionName != null)
                            Constants.softwareVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    cut = new CheckUpdateTask();
                    cut.execute();
                    forceUdpate = true;
                }

                try {
                    // updateShown : confirm dialog should be shown only once
                    if (!updateShown && cut != null
                            && cut.getStatus() == AsyncTask.Status.FINISHED
                            && isAvailable) {
                        su = (SoftwareUpdate) cut.get();
                        if (su != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListActivity.this);
                            builder.setTitle(getResources().getString(R.string.update_title))
                                    .setMessage(getResources().getString(R.string.update_msg))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                if (alertDialogUpdate != null
                                                        && alertDialogUpdate.isShowing()) {
                                                    alertDialogUpdate.dismiss();
                                                }
                                                // With storage permission the update screen opens at
                                                // once; otherwise permission is requested and
                                                // onRequestPermissionsResult opens the screen when
                                                // it is granted.
                                                if (hasPermissions()) {
                                                    if (su != null) {
                                                        Intent intent = new Intent(ChannelListActivity.this, MyForceUpdateActivity.class);
                                                        startActivity(intent);
                                                    }
                                                } else {
                                                    requestUpdatePerms();
                                                }
                                            } catch (Exception e) {
                                            }

                                        }
                                    });

                            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        if (alertDialogUpdate != null
                                                && alertDialogUpdate.isShowing()) {
                                            alertDialogUpdate.dismiss();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            alertDialogUpdate = builder.create();
                            alertDialogUpdate.show();
                        }
                        updateShown = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rescheduling only while nothing has been shown keeps exactly one pending poll per
            // round.
            if (!updateShown) {
                Handler handler = new Handler();
                handler.postDelayed(updatetimer, 1000);
            }
        }
    };

    /**
     * Runtime permission requests exist only from API 23; below that the permission is granted at
     * install time, so there is nothing to ask.
     */
    private void requestUpdatePerms() {

        String[] INITIAL_PERMS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(INITIAL_PERMS, UPDATE_REQUEST_CODE);
        }
    }

    /**
     * Returns false as soon as any listed permission is missing; checkCallingOrSelfPermission also
     * covers the app's own process.
     */
    private boolean hasPermissions() {

        String[] INITIAL_PERMS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        for (String permission : INITIAL_PERMS) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For the in-app update request code the update screen opens when the first result is
        // granted and su still holds an update; for the direct update the update is fetched again.
        if (requestCode == FORCE_UPDATE_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fetchIndependentUpdate(Constants.indivisualUpdateURL);
        }
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (su != null) {
                    Intent intent = new Intent(ChannelListActivity.this, MyForceUpdateActivity.class);
                    startActivity(intent);
                }
            } else {
                // When permission is denied, a toast is shown only if Android says a rationale
                // should be shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, getResources().getString(R.string.oops_msg), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // versionCode stays 0 if the package lookup fails; Constants.softwareVersion is refreshed
        // as a side effect before the dialog reads it.
        if (id == R.id.nav_appversion) {
            int versionCode = 0;
            try {
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    Constants.softwareVersion = pInfo.versionName;
                    versionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListActivity.this);
                builder.setMessage(getResources().getString(R.string.versio_name) + Constants.softwareVersion
                        + " \n" + getResources().getString(R.string.version_code) + versionCode)
                        .setCancelable(true)
                        .setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(getResources().getString(R.string.version_info));
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_help) {
            try {
                new downloadInformationTask().execute(Constants.contactURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_checkforupdate) {
            // Clearing both flags starts a new update round, so the dialog can appear again even
            // after an earlier round ended.
            try {
                forceUdpate = false;
                updateShown = false;
                Handler handler2 = new Handler();
                handler2.postDelayed(updatetimer, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_forceupdate) {
            fetchIndependentUpdate(Constants.indivisualUpdateURL);
        }

        // The drawer is closed for every item, handled or not.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: Called....");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.channel_list_menu, menu);
        return true;
    }

    /**
     * Mirrors the drawer items: account info, help text, a new update round and version info;
     * unknown items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_registrationdate:
                try {
                    showSubscriptionInfo();
                } catch (Exception e) {
                    Log.d(TAG, "onClick: contact us");
                }
                return true;
            case R.id.menu_help:
                try {
                    new downloadInformationTask().execute(Constants.contactURL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.menu_update:
                try {
                    forceUdpate = false;
                    updateShown = false;
                    Handler handler2 = new Handler();
                    handler2.postDelayed(updatetimer, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            case R.id.menu_appversion:
                int versionCode = 0;
                try {
                    PackageInfo pInfo;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        Constants.softwareVersion = pInfo.versionName;
                        versionCode = pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListActivity.this);
                    builder.setMessage(getResources().getString(R.string.versio_name) + Constants.softwareVersion
                            + " \n" + getResources().getString(R.string.version_code) + versionCode)
                            .setCancelable(true)
                            .setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        dialog.cancel();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getResources().getString(R.string.version_info));
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showSubscriptionInfo() {
        try {
            new getAccountInfoTask().execute();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A first back press closes an open drawer; otherwise two presses within three seconds are
     * needed to leave.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (exit) {
                super.onBackPressed();

            } else {
                try {
                    TastyToast.makeText(getApplicationContext(), getResources().getString(R.string.press_back_again),
                            TastyToast.LENGTH_SHORT, TastyToast.INFO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                exit = true;
                // Clears the exit flag after 3000 ms, so a press after that starts the two-press
                // sequence again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3000);

                return;
            }
        }
    }

    /**
     * Returns the snapped value from onCreate, 1920 instead of 1910 for example, or 0 if no
     * instance has been created yet.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    public void setRedrawList() {
        redrawList = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Dev", "onActivityResult req=" + requestCode + ", res=" + resultCode);
        // Request code 100 or a pending redraw rebuilds both lists exactly as the start-up timer
        // does, with the same fixed first three categories and the same 100 ms delay before the
        // channels.
        if (requestCode == 100 || redrawList) {
            redrawList = false;
            catAdapter.clearValue();
            catAdapter.addValue(getResources().getString(R.string.all_cat));
            catAdapter.addValue(getResources().getString(R.string.fav_cat));
            catAdapter.addValue(getResources().getString(R.string.lock_cat));
            for (String v : ChannelManager.getCategoriesString()) {
                catAdapter.addValue(v.toUpperCase());
            }
            catAdapter.notifyDataSetChanged();
            catList.invalidate();
            catList.requestFocus();
            catList.postDelayed(new Runnable() {
                public void run() {
                    currentChannels.clear();
                    chanAdapter.clearValue();
                    currentChannels.addAll(ChannelManager.getChannelList());
                    for (Channel ch : ChannelManager.getChannelList()) {
                        chanAdapter.addValue(ch.channelName());
                    }
                    chanAdapter.notifyDataSetChanged();
                    chanList.invalidate();
                    chanList.clearFocus();
                }
            }, 100);
        }
    }

    /**
     * Fetches account data off the main thread, then shows it; the dialog reads
     * Constants.subExpiryDate and Constants.deviceExpiryDate after the call.
     */
    public class getAccountInfoTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.getAccountInfo(StalkerThread.getMac(),
                        StalkerThread.getHost(),
                        StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns an empty string, so onPostExecute always gets a non-null value and
            // shows the dialog even when the call threw.
            return "";
        }

        @Override
        protected void onPostExecute(String content) {
            if (content != null) {
                try {
                    String subscriptionObj = "";
                    if (Constants.subExpiryDate != null && !Constants.subExpiryDate.isEmpty() && Constants.subExpiryDate != "") {
                        try {
                            // A fixed sentinel text maps to "Not Available!"; any other value is
                            // read as Unix seconds and multiplied by 1000 for milliseconds, so
                            // 86400 becomes 86400000. A value that isn't a number leaves the text
                            // empty.
                            if (Constants.subExpiryDate.equals("No Info Available!")) {
                                subscriptionObj = "Not Available!";
                            } else {
                                Calendar c = Calendar.getInstance(Locale.ENGLISH);
                                c.setTimeInMillis(Long.parseLong(Constants.subExpiryDate) * 1000);
                                // The pattern gives full weekday, day of month, short month name
                                // and four-digit year, with Calendar built for an English locale.
                                subscriptionObj = DateFormat.format("EEEE, d MMM yyyy", c).toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        subscriptionObj = "Not Available!";
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListActivity.this);
                    builder.setMessage(getResources().getString(R.string.registration_date) + " " + subscriptionObj
                            + "\n" + getResources().getString(R.string.expiry_date) + " " + Constants.deviceExpiryDate)
                            .setCancelable(true)
                            .setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        dialog.cancel();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getResources().getString(R.string.accountinfo));
                    alert.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("unused")
    public class ChArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        /**
         * This vector is the list passed to ArrayAdapter, which keeps using it, so addValue and
         * clearValue change the rows directly; callers must still call notifyDataSetChanged.
         */
        private Vector<String> values;
        private Vector<Drawable> images;

        public ChArrayAdapter(Context context, Vector<String> values) {
            super(context, R.layout.text_item, values);
            this.context = context;
            this.values = values;
        }

        public ChArrayAdapter(Context context, Vector<String> values, Vector<Drawable> images) {
            super(context, R.layout.text_item2, values);
            this.context = context;
            this.values = values;
            this.images = images;
        }

        public void addValue(String value) {
            this.values.add(value);
        }

        public void addImage(Drawable value) {
            this.images.add(value);
        }

        public void clearValue() {
            this.values.clear();
        }

        public void clearImages() {
            this.images.clear();
        }

        /**
         * A new row view is inflated on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The images vector is only non-null in category mode, so its presence picks the
            // layout.
            if (images != null) {
                View rowView = inflater.inflate(R.layout.text_item2, parent,
                        false);
                TextView textView = (TextView) rowView.findViewById(R.id.cat_name);

                textView.setText(values.get(position));
                return rowView;
            } else {
                View rowView = inflater.inflate(R.layout.text_item, parent,
                        false);
                TextView textView = (TextView) rowView.findViewById(R.id.chan_name);
                ImageView imageView = (ImageView) rowView.findViewById(R.id.chan_logo);
                // The row text is used as the channel name to look up; if no Channel matches, the
                // plain name is shown and no logo is loaded.
                Channel ch = Channel.lookupChannel(values.get(position));
                if (ch == null) {
                    String currChannelName = values.get(position);
                    textView.setText(currChannelName);
                }
                if (ch != null) {
                    try {
                        // Channels without a logo URL get the placeholder; otherwise Picasso loads
                        // the URL, resized to 35 by 35, showing the placeholder until it arrives.
                        if (ch.logoUrl() == null || ch.logoUrl().isEmpty()) {
                            Picasso.with(context).load(R.drawable.placefinal2).resize(35, 35).into(imageView);
                        } else {
                            Picasso.with(context).load(ch.logoUrl())
                                    .resize(35, 35)
                                    .placeholder(R.drawable.placefinal2).into(imageView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A non-empty number is prefixed with two spaces, so number 12 and name "News"
                    // give "12  News"; without a number the plain name is shown.
                    if (ch.number() != null && !ch.number().isEmpty()) {
                        textView.setText(ch.number() + "  " + values.get(position));
                    } else {
                        textView.setText(values.get(position));
                    }
                }
                return rowView;
            }
        }
    }

    /**
     * Records the connection state and marks the result unread so the next read of isConnectRead
     * starts over.
     */
    public void setConnecting(boolean connected) {
        isConnecting = connected;
        isConnectRead = false;
    }

    public static ChannelListActivity getInstance() {
        return currentInstance;
    }

    /**
     * A wrong PIN returns silently and leaves the locked list empty; a match appends the censored
     * channels to both parallel lists and moves focus to the channel list.
     */
    public void onApplyPin(String pin) {
        String currentPin = StalkerProtocol.getParentPassword();
        if (pin.compareTo(currentPin) != 0) {
            return;
        }
        for (Channel ch : ChannelManager.getCensoredChannelList()) {
            chanAdapter.addValue(ch.channelName());
            currentChannels.add(ch);
        }
        chanAdapter.notifyDataSetChanged();
        chanList.invalidate();
        catList.clearFocus();
        chanList.requestFocus();
    }

    /**
     * Cancelling leaves the list empty but still moves focus to it, as a correct PIN would.
     */
    public void onCancelPin() {
        chanAdapter.notifyDataSetChanged();
        chanList.invalidate();
        catList.clearFocus();
        chanList.requestFocus();
    }

    /**
     * downloading the information json stored in server
     */
    private class downloadInformationTask extends AsyncTask<String, Void, String> {

        /**
         * Reads at most 100000 bytes: the loop keeps reading until the buffer is full or read
         * returns 0 or less. The bytes are decoded with the platform default charset; any failure
         * returns null.
         */
        protected String doInBackground(String... arg0) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(arg0[0]);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(5000);
                con.connect();
                byte[] buf = new byte[100000];
                int offset = 0;
                while (offset < buf.length) {
                    int len = con.getInputStream().read(buf, offset,
                            buf.length - offset);
                    if (len <= 0) {
                        break;
                    }
                    offset += len;
                }
                return new String(buf, 0, offset);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) con.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null or empty body is ignored, and so is one starting with "<!DOCTYPE", which
                // is an HTML page rather than JSON.
                if (result != null && !result.isEmpty() && !result.startsWith("<!DOCTYPE")) {
                    final JSONObject info = new JSONObject(result);
                    // getString throws if the "Note" field is missing; the exception is caught
                    // below and only logged, so no dialog appears.
                    String contactInfo = info.getString("Note");

                    if (contactInfo != null && !contactInfo.isEmpty()) {
                        AlertDialog.Builder ipBuilder = new AlertDialog.Builder(ChannelListActivity.this);
                        ipBuilder.setMessage(contactInfo)
                                .setCancelable(true)
                                .setPositiveButton("OkAY", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            if (alertDialogIp != null
                                                    && alertDialogIp.isShowing()) {
                                                alertDialogIp.dismiss();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                        alertDialogIp = ipBuilder.create();
                        alertDialogIp.show();
                    }
                }
            } catch (Exception e) {
                Log.d("Dev", "exception in check if any " + e.getLocalizedMessage());
            }
        }
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Asks the server for a JSON object whose "source" field holds the APK URL; an empty field
     * means no update and shows a toast. All calls share one Volley request queue, and network
     * errors are only logged.
     */
    private void fetchIndependentUpdate(String url) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String source = response.getString("source");
                            if (source.isEmpty()) {
                                Toast.makeText(ChannelListActivity.this, getResources().getString(R.string.no_update), Toast.LENGTH_SHORT).show();
                            } else {
                                // With storage permission the download starts at once; otherwise
                                // permission is requested under the direct-update request code.
                                if (hasPermissions()) {
                                    new DownloadNewVersion().execute(source);
                                } else {
                                    requestForceUpdatePerms();
                                }
                            }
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
        if (updateQueue == null) updateQueue = Volley.newRequestQueue(this);
        updateQueue.add(jsObjRequest);
    }

    private void requestForceUpdatePerms() {

        String[] INITIAL_PERMS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(INITIAL_PERMS, FORCE_UPDATE_REQUEST_CODE);
        }
    }

    /**
     * Reads the signatures of the downloaded archive and of the installed package; Arrays.equals
     * needs the same count and order of signatures. An unreadable or unsigned archive, or a failed
     * lookup of this package, gives false.
     */
    static boolean isSignedLikeThisApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The installer reads the checked APK from this app's own cache, which no other app can write:
     * by a content URI from Android N on, where file URIs are refused, and by its path before.
     */
    static Uri installerUri(Context context, File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk);
        }
        apk.setReadable(true, false);
        return Uri.fromFile(apk);
    }

    /**
     * location must end with a path separator, as the download directory does, and the file name
     * must match the one DownloadNewVersion writes. The APK MIME type routes the view intent to
     * the package installer, and FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    void OpenNewVersion(String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(installerUri(this, new File(location + "ShavaTV.apk")), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Downloads the APK to this app's cache, shows progress, and opens the installer only if the
     * file is signed like this app.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays indeterminate until the first progress value arrives.
            bar = new ProgressDialog(ChannelListActivity.this);
            bar.setCancelable(true);
            bar.setMessage(getResources().getString(R.string.downloading));
            bar.setIndeterminate(true);
            bar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(values[0]);
            String msg = "";
            // Values from 0 to 99 show a percentage; 100 shows the finishing message.
            if (values[0] > 99) {
                msg = "Finishing... ";

            } else {
                msg = "Downloading... " + values[0] + "%";
            }
            bar.setMessage(msg);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result only picks the toast: success after the installer was opened, the
            // try-again message after any failure or signature mismatch.
            bar.dismiss();
            if (result) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_done), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean flag = false;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(5000);
                c.setRequestMethod("GET");
                c.connect();

                // Any older copy of the file is deleted first so the new bytes are never mixed
                // with old ones.
                String PATH = getCacheDir() + "/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "ShavaTV.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                fos = new FileOutputStream(outputFile);

                is = c.getInputStream();

                int total_size = c.getContentLength();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                int per = 0;
                int downloaded = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    downloaded += len1;
                    // Percent is bytes so far times 100 over the content length, so 500000 of
                    // 2000000 bytes gives 25; without a content length no percentage is shown.
                    if (total_size > 0) {
                        per = (int) (downloaded * 100L / total_size);
                        publishProgress(per);
                    }
                }
                fos.close();
                is.close();

                // The file is checked only after both streams are closed; a signature mismatch
                // deletes it and returns false before the installer is ever opened.
                if (!isSignedLikeThisApp(ChannelListActivity.this, outputFile)) {
                    outputFile.delete();
                    return false;
                }

                // The directory is passed without the file name because OpenNewVersion adds the
                // same name itself.
                OpenNewVersion(PATH);
                flag = true;
            } catch (Exception e) {
                Log.e("ChannelListActivity", "Update Error: " + e.getMessage());
                flag = false;
            } finally {
                // Closes the streams also when the download failed part way.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception e) {
                }
            }
            return flag;

        }
    }
}
