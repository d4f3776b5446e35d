/*
 * Plays live TV channels full screen in an IjkVideoView and lets a remote control change the
 * channel. The list that the up and down keys walk, currentChannels, is filled from intent extras
 * in onCreate. It is rebuilt when a channel number is typed and replaced when a row is clicked in
 * the channel list dialog that OK opens; playingChannelIndex tracks the position in it. Handler
 * runnables that post themselves again each second tune a typed number, hide the channel info card
 * and close the dialog after idle time. Channels that need a temporary link are resolved against
 * the portal on a background thread and then started through asyncTune; all other channels go
 * straight to playChannel.
 */
package com.tortadex.imaxlive;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Full-screen live TV player with channel switching, numeric channel entry
 * and a channel list dialog that can be browsed by category.
 */
public class TvVlcPlayerActivity extends Activity{
    static final String TAG = "TvVlcPlayerActivity";
    /**
     * Pseudo-category names that onCreate places at positions 0 and 1 of
     * channelListDialogCategories; the dialog code compares them case-insensitively.
     */
    public static String catALL = "ALL";
    public static String catFav = "FAVORITE";
    IjkVideoView videoView;
    /**
     * Ordered list that the up and down channel keys step through, with playingChannelIndex as the
     * position in it. getCategoryChannels, the numeric keypad timer and the dialog's item click
     * each refill it.
     */
    ArrayList<Channel> currentChannels = new ArrayList<Channel>();
    static boolean isConnecting;
    /**
     * Static, so the first instance creates one favourites store and every later instance in the
     * process reuses it.
     */
    static FavouriteDB fav;
    static boolean isConnectRead;
    /**
     * Set by the error listener and cleared by each playChannel call; while it is set, the
     * completion listener does not restart the stream.
     */
    boolean isErrorOccured;

    boolean redrawList;
    /**
     * Channel last started by playChannel or asyncTune. replayRunnable, the category choice on OK
     * and the list-edge cases of up and down all use it.
     */
    Channel playingChannel;

    /**
     * Snapped screen size from onCreate, read through getScreenWidth and getScreenHeight; both
     * stay 0 until an instance has run onCreate.
     */
    static int displayHeight;
    static int displayWidth;

    /**
     * Categories the dialog cycles through: ALL at index 0, FAVORITE at 1, then the server's
     * categories in ChannelManager order. onItemClick relies on these two fixed positions.
     */
    Vector<String> channelListDialogCategories = new Vector<>();
    /**
     * Set in onDestroy so that the numeric keypad timer stops posting itself.
     */
    boolean destroying;

    /**
     * These flags record which dialog category the last clicked channel came from, and onKeyDown
     * reads them to pick the category the dialog opens on next time. A numeric tune clears the
     * FAVORITE and ALL flags.
     */
    boolean checkIfFavCategory;
    boolean checkIfAllCategory;
    boolean checkIfNotAll;
    boolean checkIfNotFav;

    int currentChannelIndex;
    /**
     * -1 until onCreate copies currentChannelIndex from the intent.
     */
    int playingChannelIndex = -1;

    /**
     * Posts replayRunnable 10 seconds after buffering starts. The buffering-end and
     * rendering-start callbacks remove it, so only a stall longer than that restarts the current
     * channel.
     */
    Handler reconnectHandler = new Handler();
    /**
     * Restarts playingChannel. It runs after a buffering stall, and directly when a stream
     * completes without error.
     */
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };

    /**
     * Set when a channel was tuned by number, so the next dialog opens on that channel's category.
     * A click in ALL or FAVORITE clears it.
     */
    boolean checkNumericKeyPressed;
    /**
     * Position of the typed channel within its category's uncensored list. numericKeyPadtimer
     * computes it and copies it into playingChannelIndex.
     */
    int numericPlayingChannelCount = 0;
    boolean foundChannelCount = false;

    // Tunes to the typed channel number once no digit has been entered for two seconds.
    Runnable numericKeyPadtimer = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on every one-second tick but acts only when the number overlay is shown and
                // lastShowingNumber is more than 2000 ms old; onKeyUp refreshes lastShowingNumber
                // on each digit or delete. Example: digits pressed at 0 ms and 800 ms are tuned on
                // the first tick after 2800 ms.
                if (isShowingNumber && (SystemClock.uptimeMillis() - lastShowingNumber) > 2000) {
                    numericPlayingChannelCount = 0;
                    foundChannelCount = false;
                    isShowingNumber = false;
                    numberView.setVisibility(View.GONE);
                    // clearChannelNumber empties chNumber, so this body runs at most once per
                    // tick. An unknown number only clears the entry and breaks.
                    while (chNumber.length() > 0) {
                        Channel ch = Channel.lookupChannelByNumber(getChannelNumber());
                        clearChannelNumber();
                        if (ch == null) {
                            break;
                        }
                        // Rebuilds the up and down list from the found channel's category, leaving
                        // out censored channels, and counts the uncensored channels before the
                        // match. Example: a category of A, B (censored), C, D with D typed gives
                        // the list A, C, D and a count of 2, which is D's index there.
                        currentChannels.clear();
                        for (Channel channel : ChannelManager.getNamedCategory(ch.channelCategory()).getChannels()) {
                            if (!channel.isCensored()) {
                                currentChannels.add(channel);
                                if (channel.channelName() == ch.channelName()) {
                                    foundChannelCount = true;
                                }
                                if (!foundChannelCount) {
                                    numericPlayingChannelCount++;
                                }
                            }
                        }

                        // If the info card is showing, its 5-second display is extended; otherwise
                        // channelInfoTimer is started and the card slides in. The same pattern
                        // recurs wherever the channel changes.
                        if (channelInfo.getVisibility() == View.VISIBLE) {
                            lastShowing = SystemClock.uptimeMillis();
                        } else {
                            dismissChannelInfoLayout = false;
                            Handler mhandler = new Handler();
                            mhandler.postDelayed(channelInfoTimer, 1000);
                            lastShowing = SystemClock.uptimeMillis();
                            Animation slideUp = AnimationUtils.loadAnimation(
                                    TvVlcPlayerActivity.this, R.anim.bottom_up);
                            channelInfo.startAnimation(slideUp);
                            channelInfo.setVisibility(View.VISIBLE);
                        }
                        // Clears the dialog-category flags so the next OK press opens the dialog
                        // on this channel's own category.
                        checkIfFavCategory = false;
                        checkIfAllCategory = false;
                        checkNumericKeyPressed = true;
                        playingChannelIndex = numericPlayingChannelCount;
                        playChannel(ch);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The timer keeps itself alive by posting again each second, even after an exception,
            // until onDestroy sets destroying.
            if (!destroying) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(numericKeyPadtimer, 1000);
            }
        }
    };

    /**
     * True while the typed-number overlay is shown; lastShowingNumber holds the uptime of the last
     * digit or delete.
     */
    boolean isShowingNumber;
    long lastShowingNumber;
    /**
     * Up to four typed digits, never starting with 0; clearChannelNumber empties it.
     */
    StringBuffer chNumber = new StringBuffer();
    boolean playOnlyOnce = true;

    /**
     * Elapsed-realtime stamps of the last accepted up and down presses, used to ignore repeats
     * within one second.
     */
    private long nextChannelLastClickTime = 0;
    private long prevChannelLastClickTime = 0;

    ListView episodelist;
    TextView categoryListNameIs;

    /**
     * Backing list of the dialog's adapter. It is cleared and refilled in place, so
     * notifyDataSetChanged on the same adapter shows the new category.
     */
    Vector<Channel> liveChannelsList = new Vector<>();
    /**
     * listItemPostion and listItemRowId come from intent extras. The row id picks the initial
     * channel source in getCategoryChannels, and the position picks the dialog's default category
     * in onKeyDown.
     */
    int listItemPostion;
    /**
     * Index of the shown category in channelListDialogCategories; onItemClick treats 0 as ALL and
     * 1 as FAVORITE.
     */
    int channelListDialogCategoryIndex = 0;
    Dialog episodeDialog;
    long listItemRowId;
    /**
     * When true, dialogTimer stops posting itself; it is reset to false each time OK opens the
     * dialog.
     */
    boolean stopDialogTimer = false;
    String channelsCategoryIs;
    ChannelListDialogAdapter listAdapter;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelFullNumber;
    ImageView channelFullLogo;
    View channelInfo;
    TextView numberView;

    Runnable dialogTimer = new Runnable() {
        @Override
        public void run() {
            try {
                // Closes the channel dialog once saveLastShowing is more than 6000 ms old, and
                // otherwise checks again each second. Opening, a category switch, a selection move
                // and a click all refresh saveLastShowing, so the dialog stays open while the user
                // navigates.
                if ((SystemClock.uptimeMillis() - saveLastShowing) > 6000) {
                    stopDialogTimer = true;
                    if (episodeDialog != null && episodeDialog.isShowing()) {
                        episodeDialog.dismiss();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    } else {
                    }
                } else {
                    if (!stopDialogTimer) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(dialogTimer, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set once the info card has been hidden, which stops channelInfoTimer from posting again
     * until a caller clears it to show the card.
     */
    boolean dismissChannelInfoLayout = false;
    Runnable channelInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                // Hides the info card with the slide-down animation once lastShowing is more than
                // 5000 ms old and then stops; until then it checks again every second. Callers
                // keep the card up longer by moving lastShowing forward.
                if ((SystemClock.uptimeMillis() - lastShowing) > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null) {
                        Animation slideUp = AnimationUtils.loadAnimation(
                                TvVlcPlayerActivity.this, R.anim.bottom_down);
                        channelInfo.startAnimation(slideUp);
                        channelInfo.setVisibility(View.GONE);
                    }
                } else {
                    if (!dismissChannelInfoLayout) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(channelInfoTimer, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * lastShowing times the info card and saveLastShowing times the channel dialog, both in uptime
     * milliseconds.
     */
    long lastShowing;
    long saveLastShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_vlc_player);

        // Full screen with the navigation bar hidden and no action bar, so the video fills the
        // display.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (fav == null) {
            fav = new FavouriteDB(this);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: "+metrics.density);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Snaps the measured height: 1001 to 1399 becomes 1080 and 651 to 799 becomes 720, while
        // any other value is kept. Example: a height of 1200 is stored as 1080.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG,"Height: "+ displayHeight);

        if((displayHeight > 1000) && (displayHeight < 1400)) {
            displayHeight = 1080;
        }
        else if((displayHeight > 650) && (displayHeight < 800)) {
            displayHeight = 720;
        }


        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG,"Width: "+ displayWidth);
        // The width is snapped the same way: 1851 to 1999 becomes 1920 and 1201 to 1349 becomes
        // 1280. Example: 1366 falls outside both ranges and stays 1366.
        if((displayWidth > 1850) && (displayWidth < 2000)) {
            displayWidth = 1920;
        }
        else if((displayWidth > 1200) && (displayWidth < 1350)) {
            displayWidth = 1280;
        }

        // This order fixes the indices the dialog code assumes: ALL first, FAVORITE second, server
        // categories after.
        channelListDialogCategories.add(catALL);
        channelListDialogCategories.add(catFav);
        for(String cat: ChannelManager.getCategoriesString()) {
            channelListDialogCategories.add(cat);
        }
        videoView = findViewById(R.id.video_window);
        channelInfo = findViewById(R.id.channels_info_cardview);
        channelFullLogo= findViewById(R.id.channel_full_logo);
        channelFullText= findViewById(R.id.channel_full_name);
        channelFullProgram= findViewById(R.id.channel_full_program);
        channelFullNumber= findViewById(R.id.channel_full_num);
        numberView=findViewById(R.id.numberviewsurface);
        // Starts the numeric keypad timer, which then posts itself every second until destroy.
        Handler mHandler = new Handler();
        mHandler.postDelayed(numericKeyPadtimer, 1000);


        // Shows the info card on entry, so it appears for about 5 seconds with the first channel.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            Handler mhandler = new Handler();
            mhandler.postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation slideUp = AnimationUtils.loadAnimation(
                    this, R.anim.bottom_up);
            channelInfo.startAnimation(slideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
        // The video view is kept unfocusable so it does not take focus from the activity's own key
        // handling.
        videoView.clearFocus();
        videoView.setFocusable(false);

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // The info listener is attached inside the prepared callback, so it is set again
                // on each prepare.
                iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                        switch (what) {
                            // Buffering start shows the connecting spinner and arms a 10-second
                            // replay. Any of the three cases below hides the spinner and disarms
                            // the replay. runOnUiThread keeps the view and handler work on the UI
                            // thread.
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        TvVlcPlayerActivity.this.findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
                                        reconnectHandler.postDelayed(replayRunnable, 10000);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        TvVlcPlayerActivity.this.findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                        }

                        Log.d("CHANNEL", "\n\n========= onInfo what="+what+" extra="+extra);
                        return false;
                    }
                });
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Marks the failure so that onCompletion does not replay; the next playChannel
                // clears the mark.
                isErrorOccured = true;
                Log.d("CHANNEL", "\n\n========= onError what="+what+" extra="+extra);
                TvVlcPlayerActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        TvVlcPlayerActivity.this.findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                            }
                        }, 3000);
                    }
                });

                return false;
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Log.d("CHANNEL", "\n\n========= onCompletion");
                // A stream that ends without an error is restarted on the UI thread by playing
                // playingChannel again.
                if(!isErrorOccured)
                    TvVlcPlayerActivity.this.runOnUiThread(replayRunnable);

            }
        });

        // Reads the launch extras. They must be present, and currentChannelObj must hold the
        // Channel to start with.
        currentChannelIndex = getIntent().getExtras().getInt("currentChannelIndex");
        listItemRowId = getIntent().getExtras().getLong("listItemRowId");
        listItemPostion = getIntent().getExtras().getInt("listItemPosition");
        Channel selectedChannel = (Channel)getIntent().getExtras().getSerializable("currentChannelObj");
        // Fills currentChannels from the source chosen by listItemRowId, using the selected
        // channel's category when a named category is needed.
        getCategoryChannels(listItemRowId, listItemPostion, selectedChannel.channelCategory());

        // currentChannelIndex is taken as the selected channel's position in that list, so up and
        // down continue from it.
        playingChannelIndex = currentChannelIndex;
        if(selectedChannel != null && playingChannel != null) {
            if((playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(selectedChannel.channelNumber()))
                    || (playingChannel.channelName().equalsIgnoreCase(selectedChannel.channelName()))){
                videoView.start();
            }
        }
        Log.d("Bala", "ijkVideoView Starts ");
        playChannel(selectedChannel);
    }

    /**
     * Replaces currentChannels with the source chosen by listItemRowId: 0 gives all channels, 1
     * this server's favourites, 2 nothing, and any other value the uncensored channels of
     * category. Any exception is printed and keeps whatever was added so far.
     */
    private void getCategoryChannels(long listItemRowId, int listItemPostion, String category) {
        try {
            currentChannels.clear();
            if (listItemRowId == 0) {
                ChannelManager.getAllCategory();
                currentChannels.addAll(ChannelManager.getChannelList());
            } else if (listItemRowId == 1) {
                Iterator<String> it = fav.allChannels().iterator();
                while (it.hasNext()) {
                    String ch = it.next();
                    if (ch.startsWith(Constants.connectedServerName) && Channel.channelMap.get(ch.substring(Constants.connectedServerName.length())) != null) {
                        // Favourite keys are the server name followed by the channel key; only
                        // this server's entries are kept, with the prefix stripped. An unknown key
                        // is left out.
                        currentChannels.add(Channel.channelMap.get(ch.substring(Constants.connectedServerName.length())));
                    }
                }
            } else if (listItemRowId == 2) {
                return;
            } else {
                for (Channel channel : ChannelManager.getNamedCategory(category).getChannels()) {
                    if (!channel.isCensored())
                        currentChannels.add(channel);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Moves one entry forward in currentChannels. At the last entry it does not wrap but replays
     * the current channel. Example: with 5 channels, index 2 moves to 3, while index 4 replays the
     * channel at 4.
     */
    void playNextChannel() {
        if (playingChannelIndex + 1 < currentChannels.size()) {
            playingChannelIndex++;
            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        } else {
            playChannel(playingChannel);
        }
        // Either way, the info card is shown or its 5-second display is extended.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            Handler mhandler = new Handler();
            mhandler.postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation slideUp = AnimationUtils.loadAnimation(
                    this, R.anim.bottom_up);
            channelInfo.startAnimation(slideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of playNextChannel: moves back one entry, and at index 0 replays the current channel
     * rather than wrapping to the end.
     */
    void playPrevChannel() {
        if (playingChannelIndex - 1 >= 0) {
            playingChannelIndex--;
            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        } else {
            playChannel(playingChannel);
        }
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            Handler mhandler = new Handler();
            mhandler.postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation slideUp = AnimationUtils.loadAnimation(
                    this, R.anim.bottom_up);
            channelInfo.startAnimation(slideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the snapped display width from the last onCreate, or 0 before any.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }


    /**
     * @param displayChannel is the channel to play
     */
    void playChannel(Channel displayChannel){
        if(displayChannel != null){
            Log.d("Bala","inside play channel ");
            isErrorOccured = false;
            String cmd = displayChannel.streamUrl();
            int sp = cmd.indexOf(" ");
            if(sp>0)
                cmd = cmd.substring(sp+1);
            // Channels that need a temporary link are resolved on a new thread. asyncTune then
            // sets playback, playingChannel and the info card on the UI thread, not this method.
            if(displayChannel.useTmpLink()) {

                Log.d("Bala","Use temp link ");
                new Thread(new AsyncTuneRunnable(this, cmd, displayChannel)).start();
                return;
            }
            if(videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            // Every direct stream is requested with the same fixed User-Agent and X-User-Agent
            // headers that asyncTune also sends.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            videoView.setVideoURI(Uri.parse(cmd), headers);
            videoView.start();
            Log.d("Bala", "ijkVideoView Actually Starts ");
            // playingChannel is updated only after the stream has started; replayRunnable and the
            // dialog's category choice read it.
            playingChannel = displayChannel;
            this.channelFullText.setText(displayChannel.channelName());
            this.channelFullNumber.setText(displayChannel.channelNumber());
            this.channelFullProgram.setText(displayChannel.getCurPlaying());
            // A missing or empty logo URL shows the bundled placeholder, and a failed download
            // falls back to it too. Exceptions from image loading are swallowed so that playback
            // goes on.
            try {
                if ((displayChannel.logoUrl() == null) || (displayChannel.logoUrl().isEmpty())) {
                    Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
                } else {
                    Picasso.with(this).load(displayChannel.logoUrl()).placeholder(R.drawable.placefinal).error(R.drawable.placefinal).into(channelFullLogo);
                }
            } catch (Exception ex) {
            }
            // The spinner stays until the info listener sees buffering end or rendering start, or
            // until the error listener hides it.
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);

        }
    }

    public void setRedrawList() {
        redrawList = true;
    }

    /**
     * Stores the connecting state in static fields that all instances share and marks it as not
     * yet read.
     */
    public void setConnecting(boolean connect) {
        isConnecting = connect;
        isConnectRead = false;
    }




    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Digits are handled on key up. Each one adds a character while fewer than four are typed,
        // and every digit press, accepted or not, restarts the 2-second tune delay. The digit is
        // keyCode minus KEYCODE_0, made into a character by adding '0'. Example: KEYCODE_7 gives
        // 7, then '7'.
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
            if (chNumber.length() < 4) {
                char c = (char) (keyCode - KeyEvent.KEYCODE_0);
                // a channel number never starts with 0
                if (c == 0 && chNumber.length() == 0) {
                    return true;
                } else {
                    c += '0';
                    chNumber.append(c);
                    numberView.setText(chNumber.toString());
                    numberView.invalidate();
                }
            }

            // The first digit makes the overlay visible; later digits only change its text.
            if (!isShowingNumber) {
                if (numberView != null && numberView.getVisibility() != View.VISIBLE) {
                    isShowingNumber = true;
                    numberView.setText(chNumber.toString());
                    numberView.setVisibility(View.VISIBLE);
                }
            }

            lastShowingNumber = SystemClock.uptimeMillis();
            return true;
        }
        // Delete removes the last digit and also restarts the delay. When nothing is left, the
        // timer finds an empty number, hides the overlay and does not tune.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (chNumber.length() > 0) {
                chNumber.deleteCharAt(chNumber.length()-1);
                numberView.setText(chNumber.toString());
                numberView.invalidate();
            }
            lastShowingNumber = SystemClock.uptimeMillis();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * True only while the overlay is active and at least one digit has been typed.
     */
    public boolean isShowingChannelNumber() {
        return (isShowingNumber && chNumber.length() > 0);
    }

    public String getChannelNumber() {
        return chNumber.toString();
    }

    /**
     * Hides the overlay and empties the typed number; numericKeyPadtimer calls it right after
     * reading the number.
     */
    public void clearChannelNumber() {
        isShowingNumber = false;
        numberView.setVisibility(View.GONE);
        if (chNumber.length() > 0) {
            chNumber.delete(0, chNumber.length());
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up and down each have their own one-second debounce based on elapsedRealtime.
            // Example: a second up press 400 ms after the first returns true without changing
            // channel, while a down press at that moment still works.
            if (SystemClock.elapsedRealtime() - nextChannelLastClickTime < 1000) {
                return true;
            }
            nextChannelLastClickTime = SystemClock.elapsedRealtime();

            // Row id 2 has an empty channel list, so up and down do nothing there until a channel
            // picked from the list dialog or by number fills it.
            if(listItemRowId != 2 || !currentChannels.isEmpty()) {
                playNextChannel();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (SystemClock.elapsedRealtime() - prevChannelLastClickTime < 1000) {
                return true;
            }
            prevChannelLastClickTime = SystemClock.elapsedRealtime();
            if(listItemRowId != 2 || !currentChannels.isEmpty()) {
                playPrevChannel();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // left and right only get the default key handling
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu cycles the video view's aspect ratio.
            videoView.toggleAspectRatio();
        } else if (keyCode == Constants.OKButtonKey || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == Constants.OKBtnKey) {
            stopDialogTimer = false;
            Handler mHandler = new Handler();
            mHandler.postDelayed(dialogTimer, 1000);
            saveLastShowing = SystemClock.uptimeMillis();
            // Chooses the category named in the dialog title. From position 0 the default is ALL,
            // from position 1 it is FAVORITE, and otherwise it is the playing channel's category.
            // The flags set by the last dialog click or numeric tune override that default.
            // Example: started in ALL, a channel clicked in News sets checkIfNotAll, so the next
            // OK shows News.
            if(listItemPostion==0){
                if (checkIfFavCategory) {
                    channelsCategoryIs = catFav;
                } else if (checkNumericKeyPressed) {
                    channelsCategoryIs = playingChannel.channelCategory();
                } else if( checkIfNotAll){
                    channelsCategoryIs = playingChannel.channelCategory();
                }else {
                    channelsCategoryIs = catALL;
                }
            }else if(listItemPostion==1){
                if (checkIfAllCategory) {
                    channelsCategoryIs = catALL;
                } else if (checkNumericKeyPressed) {
                    channelsCategoryIs = playingChannel.channelCategory();
                } else if(checkIfNotFav){
                    channelsCategoryIs = playingChannel.channelCategory();
                }else {
                    channelsCategoryIs = catFav;
                }
            }
            else{
                if(checkIfAllCategory){
                    channelsCategoryIs = catALL;
                }else if(checkIfFavCategory){
                    channelsCategoryIs = catFav;
                }
                else {
                    channelsCategoryIs = playingChannel.channelCategory();
                }
            }
            Log.d(TAG, "onKeyDown: "+channelListDialogCategories.indexOf(channelsCategoryIs));
            // indexOf gives -1 if the name is not in the list, and onItemClick then treats it like
            // a named category.
            channelListDialogCategoryIndex=channelListDialogCategories.indexOf(channelsCategoryIs);
            // The dialog opens on a copy of currentChannels, the list being stepped through, while
            // the title shows channelsCategoryIs. A category's own channels are loaded only after
            // left or right is pressed.
            liveChannelsList.clear();
            try {
                if (currentChannels != null) {
                    liveChannelsList.addAll(currentChannels);

                    // Each OK press builds a new dialog and adapter; episodelist,
                    // categoryListNameIs and listAdapter then point at the newest ones.
                    episodeDialog = new Dialog(this);
                    episodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    episodeDialog.setContentView(R.layout.channel_list_dialog);
                    episodeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

                            // Back dismisses the dialog; left and right switch categories while it
                            // is showing.
                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                                Log.d(TAG, "onKey: in on key back");
                                episodeDialog.dismiss();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                }
                            } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)){
                                if(episodeDialog!=null&&episodeDialog.isShowing()) {
                                    try {
                                        saveLastShowing = SystemClock.uptimeMillis();
                                        // switch to the previous category, wrapping around
                                        int index=0;
                                        // Finds the current category's position by scanning; if
                                        // the name is not in the list, the scan ends at size, so
                                        // left then picks the last entry. Example with ALL,
                                        // FAVORITE, News, Sports: left from ALL (0) goes to Sports
                                        // (3), and left from News (2) goes to FAVORITE (1).
                                        for(String category : channelListDialogCategories){
                                            if(!category.equals(channelsCategoryIs)){
                                                index++;
                                            }else{
                                                break;
                                            }
                                        }
                                        if(index==0){
                                            index = channelListDialogCategories.size()-1;
                                        }else{
                                            index-=1;
                                        }
                                        channelListDialogCategoryIndex=index;
                                        Log.d(TAG, "onKey: index is "+channelListDialogCategoryIndex);
                                        channelsCategoryIs=channelListDialogCategories.get(index);
                                        if(categoryListNameIs!=null) {
                                            categoryListNameIs.setText(channelsCategoryIs);
                                        }
                                        // Refills the shared backing list in place for the new
                                        // category: all channels, this server's favourites found
                                        // by prefix-stripped key, or the uncensored channels of a
                                        // named category.
                                        liveChannelsList.clear();
                                        if (channelsCategoryIs.equalsIgnoreCase(catALL)) {
                                            liveChannelsList.addAll(ChannelManager.getChannelList());
                                        } else if (channelsCategoryIs.equalsIgnoreCase(catFav)){
                                            Iterator<String> it = fav.allChannels().iterator();
                                            while (it.hasNext()) {
                                                String ch = it.next();
                                                if (ch.startsWith(Constants.connectedServerName) && Channel.channelMap.get(ch.substring(Constants.connectedServerName.length())) != null)
                                                    liveChannelsList.add(Channel.channelMap.get(ch.substring(Constants.connectedServerName.length())));
                                            }
                                        }else{
                                            for (Channel channel : ChannelManager.getNamedCategory(channelsCategoryIs).getChannels()) {
                                                if (!channel.isCensored())
                                                    liveChannelsList.add(channel);
                                            }
                                        }

                                        // The same adapter is notified and the selection moves to
                                        // the first row of the new category.
                                        if(episodelist != null && listAdapter!=null){
                                            listAdapter.notifyDataSetChanged();
                                            episodelist.invalidate();
                                            episodelist.setSelection(0);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)){
                                if(episodeDialog!=null&&episodeDialog.isShowing()) {
                                    try {
                                        saveLastShowing = SystemClock.uptimeMillis();
                                        // switch to the next category, wrapping around
                                        int index=0;
                                        for(String category : channelListDialogCategories){
                                            if(!category.equals(channelsCategoryIs)){
                                                index++;
                                            }else{
                                                break;
                                            }
                                        }
                                        // Right wraps from the last category back to ALL. Example
                                        // with four categories: Sports (3) goes to ALL (0), and
                                        // ALL goes to FAVORITE.
                                        if(index==channelListDialogCategories.size()-1){
                                            index = 0;
                                        }else{
                                            index+=1;
                                        }
                                        channelListDialogCategoryIndex=index;
                                        Log.d(TAG, "onKey: index is "+channelListDialogCategoryIndex);
                                        channelsCategoryIs=channelListDialogCategories.get(index);
                                        if(categoryListNameIs!=null) {
                                            categoryListNameIs.setText(channelsCategoryIs);
                                        }
                                        liveChannelsList.clear();
                                        if (channelsCategoryIs.equalsIgnoreCase(catALL)) {
                                            liveChannelsList.addAll(ChannelManager.getChannelList());
                                        } else if (channelsCategoryIs.equalsIgnoreCase(catFav)){
                                            Iterator<String> it = fav.allChannels().iterator();
                                            while (it.hasNext()) {
                                                String ch = it.next();
                                                if (ch.startsWith(Constants.connectedServerName) && Channel.channelMap.get(ch.substring(Constants.connectedServerName.length())) != null)
                                                    liveChannelsList.add(Channel.channelMap.get(ch.substring(Constants.connectedServerName.length())));
                                            }
                                        }else{
                                            for (Channel channel : ChannelManager.getNamedCategory(channelsCategoryIs).getChannels()) {
                                                if (!channel.isCensored())
                                                    liveChannelsList.add(channel);
                                            }
                                        }
                                        if(episodelist != null && listAdapter!=null){
                                            listAdapter.notifyDataSetChanged();
                                            episodelist.invalidate();
                                            episodelist.setSelection(0);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Keys not handled above, and the handled ones too, go on to the
                            // activity's default onKeyDown, whose result is returned to the
                            // dialog.
                            return TvVlcPlayerActivity.super.onKeyDown(keyCode, keyEvent);

                        }
                    });
                    episodelist = episodeDialog.findViewById(R.id.vodpluslis1);
                    categoryListNameIs = episodeDialog.findViewById(R.id.category_list_name);
                    categoryListNameIs.setText(channelsCategoryIs);
                    // Moving the selection counts as activity, so the idle timer does not close
                    // the dialog while the user scrolls.
                    episodelist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            saveLastShowing = SystemClock.uptimeMillis();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    Log.d(TAG, "onKeyDown: channels count "+liveChannelsList.size());
                    // The adapter reads liveChannelsList directly, so later in-place changes show
                    // after notifyDataSetChanged.
                    listAdapter=new ChannelListDialogAdapter(TvVlcPlayerActivity.this, R.layout.channel_dialog_item, liveChannelsList);
                    episodelist.setAdapter(listAdapter);
                    Log.d(TAG, "onKeyDown: selection is "+playingChannelIndex);
                    // Highlights the playing channel's row. playingChannelIndex is its position in
                    // currentChannels, which the list has just copied.
                    episodelist.setSelection(playingChannelIndex);
                    episodelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                saveLastShowing = SystemClock.uptimeMillis();
                                TextView chName = view.findViewById(R.id.dialog_channel_name);
                                // Finds the channel by the name shown in the clicked row.
                                final Channel selectedChannel = Channel.lookupChannel(chName.getText().toString());
                                // Makes the dialog's category the new up and down list, so the
                                // channel keys now step through it from the clicked position.
                                currentChannels.clear();
                                currentChannels.addAll(liveChannelsList);
                                Log.d(TAG, "onItemClick: "+channelListDialogCategoryIndex);
                                // Records where the pick came from, for the next OK press: index 0
                                // marks ALL, 1 FAVORITE, and any other value a named category.
                                // Example: a click in News (index 2) sets checkIfNotAll and
                                // checkIfNotFav and clears the ALL and FAVORITE flags.
                                if (channelListDialogCategoryIndex == 0) {
                                    checkIfAllCategory=true;
                                    checkIfFavCategory = false;
                                    checkIfNotAll=false;
                                    checkNumericKeyPressed = false;
                                }else{
                                    checkIfNotAll=true;
                                    checkIfAllCategory=false;
                                    if(channelListDialogCategoryIndex!=1){
                                        checkIfFavCategory = false;
                                        checkIfNotFav=true;
                                    }else if (channelListDialogCategoryIndex == 1) {
                                        checkIfFavCategory = true;
                                        checkIfNotFav=false;
                                        checkNumericKeyPressed = false;
                                    }
                                }
                                playingChannelIndex = i;
                                if (channelInfo.getVisibility() == View.VISIBLE) {
                                    lastShowing = SystemClock.uptimeMillis();
                                } else {
                                    dismissChannelInfoLayout = false;
                                    Handler mhandler = new Handler();
                                    mhandler.postDelayed(channelInfoTimer, 1000);
                                    lastShowing = SystemClock.uptimeMillis();
                                    Animation slideUp = AnimationUtils.loadAnimation(
                                            TvVlcPlayerActivity.this, R.anim.bottom_up);
                                    channelInfo.startAnimation(slideUp);
                                    channelInfo.setVisibility(View.VISIBLE);
                                }
                                // The dialog stays open after a click; the idle timer closes it 6
                                // seconds after the last activity.
                                playChannel(selectedChannel);
                            } catch (Exception e) {
                                Log.d(TAG, "TvVlcPlayerActivity: exception while clicking channel list dialog");
                                e.printStackTrace();
                            }
                        }
                    });
                    // Places the dialog at the top left, 35 pixels down, on a grey background with
                    // alpha 50 of 255, about 20 percent opaque.
                    WindowManager.LayoutParams wmlp = episodeDialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                    wmlp.y = 35;
                    episodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(50, 126, 126, 126)));
                    episodeDialog.show();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // Every key that was not consumed earlier, including up, down, menu and OK, also goes to
        // the default handling, whose result is returned.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Setting destroying first makes the numeric timer's next tick its last, and removing the
        // pending replay stops it from restarting a stream after destroy.
        destroying = true;
        Log.d("Bala", "onDestroy of ChannelList bsmart");
        reconnectHandler.removeCallbacks(replayRunnable);
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Playback stops whenever the activity is paused; exceptions from the player are
            // logged and ignored.
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            Log.d("Bala", "Exception of ChannelList bsmart");
        }
    }

    /**
     * AsyncTask form of the temporary-link resolution, with the same retry loop as
     * AsyncTuneRunnable; onPostExecute hands the result to asyncTune on the UI thread.
     */
    class AsyncTune extends AsyncTask<String, String, String> {

        String cmd;
        Channel ch;
        TvVlcPlayerActivity context;
        String streamUrl;

        public AsyncTune(TvVlcPlayerActivity ctx, String cmd, Channel channel) {
            this.context = ctx;
            this.cmd = cmd;
            this.ch = channel;
        }

        @Override
        protected String doInBackground(String... args) {
            // Starts empty, so any early return hands asyncTune an empty URL.
            streamUrl = "";
            boolean repeatTune = false;
            int repeatCount = 0;
            do {
                // re-authenticate when there is no token yet or the last link was refused
                if (repeatTune || StalkerThread.getAuth() == null) {
                    // A fresh bearer token is fetched and stored in StalkerThread before the
                    // profile request that uses it.
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);

                    String userName = null;
                    String password = null;
                    // A profile status of 0 is the only result that lets the loop go on to request
                    // a link.
                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    // A profile status of 2 with stored credentials means the portal wants a
                    // login; any nonzero result after that, or a failed login, returns the empty
                    // URL so asyncTune shows the error dialog.
                    if ((profileStatus == 2) && (StalkerThread.getActiveServer().isCredetialUsed())) {
                        userName = StalkerThread.getActiveServer().getUsername();
                        password = StalkerThread.getActiveServer().getPassword();
                        if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token, userName, password)) {
                            profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                            if (profileStatus != 0) {
                                return streamUrl;
                            }
                        } else {
                            return streamUrl;
                        }
                    } else if (profileStatus != 0) {
                        return streamUrl;
                    }
                }
                // Requests the temporary link with the current token. A 403 triggers one retry
                // with a new token: the first 403 raises repeatCount to 1, which is below 2, so
                // the loop runs again, and a second 403 raises it to 2 and ends the loop. At most
                // two links are requested.
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                if (StalkerProtocol.getLastError() == 403 && ++repeatCount < 2) {
                    repeatTune = true;
                } else {
                    repeatTune = false;
                }
            }
            while (repeatTune);
            return streamUrl;
        }

        @Override
        protected final void onPostExecute(final String unused) {
            // Uses the streamUrl field set in doInBackground rather than the parameter.
            context.asyncTune(ch, streamUrl);
        }
    }

    /**
     * Runs the same resolution as AsyncTune on a plain thread that playChannel starts, keeping the
     * network calls off the UI thread. Failures break out of the loop instead of returning, so
     * asyncTune is still called.
     */
    class AsyncTuneRunnable implements Runnable {

        String cmd;
        Channel ch;
        TvVlcPlayerActivity context;
        String streamUrl;

        public AsyncTuneRunnable(TvVlcPlayerActivity ctx, String cmd, Channel channel) {
            this.context = ctx;
            this.cmd = cmd;
            this.ch = channel;
        }

        @Override
        public void run() {
            streamUrl = "";
            boolean repeatTune = false;
            int repeatCount = 0;
            do {
                // re-authenticate when there is no token yet or the last link was refused
                if (repeatTune || StalkerThread.getAuth() == null) {
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);
                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    // A profile status of 2 with stored credentials means the portal wants a
                    // login; on a failed login or a nonzero profile status the loop is left with
                    // streamUrl still empty.
                    if (profileStatus == 2 && (StalkerThread.getActiveServer().isCredetialUsed())) {
                        String userName = StalkerThread.getActiveServer().getUsername();
                        String password = StalkerThread.getActiveServer().getPassword();
                        if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token, userName, password)) {
                            profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                            if (profileStatus != 0) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        if (profileStatus != 0) {
                            break;
                        }
                    }
                }
                // Same 403 handling as AsyncTune: at most one retry with a new token.
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                if (StalkerProtocol.getLastError() == 403 && ++repeatCount < 2) {
                    repeatTune = true;
                } else {
                    repeatTune = false;
                }
            }
            while (repeatTune);
            // asyncTune touches views, so the result is posted back to the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    /**
     * Finishes a temporary-link tune on the UI thread. It first stops current playback, then
     * checks the protocol's last error: any nonzero value shows a generic error dialog and leaves
     * nothing playing. Otherwise it plays streamUrl with the fixed headers, updates playingChannel
     * and the info card as playChannel does, and stores the channel name as the last played one.
     */
    public void asyncTune(Channel ch, String streamUrl) {

        if(videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // A 403 that was still returned on the retry ends here as well, since its error code is
        // nonzero.
        if (StalkerProtocol.getLastError() != 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Error");
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    }
                }
            });
            // Any exception from showing the dialog is ignored.
            try {
                alertDialog.show();
            } catch (Exception e) {
            }
            return;
        }


        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
        videoView.setVideoURI(Uri.parse(streamUrl), headers);
        videoView.start();

        playingChannel = ch;
        this.channelFullText.setText(ch.channelName());
        this.channelFullNumber.setText(ch.channelNumber());
        this.channelFullProgram.setText(ch.getCurPlaying());
        try {
            if ((ch.logoUrl() == null) || (ch.logoUrl().isEmpty())) {
                Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
            } else {
                Picasso.with(this).load(ch.logoUrl()).placeholder(R.drawable.placefinal).error(R.drawable.placefinal).into(channelFullLogo);
            }
        } catch (Exception ex) {
        }
        // Only temporary-link tunes record the last played channel; playChannel's direct path does
        // not.
        ServerDatabase.getInstance().setLastPlayedChannel(ch.channelName());
    }

    /**
     * Null until a channel has been started by playChannel or asyncTune.
     */
    public Channel getPlayingChannel() {
        return playingChannel;
    }

}
