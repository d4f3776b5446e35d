/*
 * Plays live channels full screen. The launching intent supplies a channel and a list source,
 * which is built into currentChannels. playChannel either plays the channel's stream URL directly
 * or, for channels that need a temporary link, starts a background thread whose URL comes back to
 * asyncTune on the UI thread. playingChannelIndex indexes currentChannels for the next/prev
 * buttons, while playingChannel holds the channel last handed to the player. Player info callbacks
 * arm and cancel replayRunnable on reconnectHandler so a stalled buffer tunes the same channel
 * again. The arrow buttons and info panel fade out after a delay and come back on touch.
 */
package com.tortadex.imaxlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class ChannelsPlayer extends Activity {

	static final String TAG = "ChannelsPlayer";
	IjkVideoView videoView;
	
	ArrayList<Channel> currentChannels = new ArrayList<Channel>();
	/**
	 * Position passed in the intent; copied into playingChannelIndex once the list is built.
	 */
	int currentChannelIndex;
	/**
	 * Index into currentChannels used by next/prev; -1 until onCreate sets it, and the buttons
	 * move it only within 0..size-1.
	 */
	int playingChannelIndex = -1;
	
	/**
	 * Set by the direct branch of playChannel and by asyncTune; replayRunnable and onRestart play
	 * this channel again.
	 */
	Channel playingChannel;
	
	boolean destroying;
	long listItemRowId;
	int listItemPostion;

	ImageView next, prev;
	
	ImageView channelFullLogo;
	TextView channelFullText, channelFullProgram;

	/**
	 * SystemClock.elapsedRealtime values of the last accepted next/prev clicks, used for a
	 * one-second debounce.
	 */
	private long nextChannelLastClickTime = 0;
	private long prevChannelLastClickTime = 0;
	boolean redrawList;
	/**
	 * Static, so the values set through setConnecting are shared by every instance of this
	 * activity.
	 */
	static boolean isConnectRead;
	static boolean isConnecting;
	boolean isShowingNumber;
	long lastShowingNumber;
	/**
	 * Shared across instances; created by the first onCreate that finds it null and read when
	 * building the favourites list.
	 */
	static FavouriteDB fav;
	/**
	 * Set by the error listener and cleared at the start of each playChannel; while set, the
	 * completion listener does not replay.
	 */
	boolean isErrorOccured;
	
	Animation animationFadeOut = null;
	Animation animationFadeIn = null;
	Handler handler = null;
	View logo_info;
	/**
	 * replayRunnable is posted here with a 10 s delay on buffering start, and removed on rendering
	 * start, buffering end, pause and destroy.
	 */
	Handler reconnectHandler = new Handler();
	Runnable replayRunnable = new Runnable() {

		@Override
		public void run() {
			playChannel(playingChannel);
			
		}
		
	};
		/**
		 * Screen size from onCreate, snapped to 720p/1080p values, exposed statically through
		 * getScreenWidth and getScreenHeight.
		 */
		static int displayHeight;
	static int displayWidth;
	/**
	 * Needs the intent extras currentChannelIndex, listItemRowId, listItemPosition and
	 * currentChannelObj, since getExtras() is used without a check; builds the list, starts
	 * playback and schedules the first overlay hide.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.channels_player);

		if (fav == null) {
			fav = new FavouriteDB(this);
		}

		// The window stays full screen and keeps the screen on while this activity shows.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: "+metrics.density);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Snap near-standard heights and widths to 720p / 1080p.
		displayHeight = display.getHeight();
		Log.d(TAG,"Height: "+displayHeight);
		// For example, a reported height of 1050 becomes 1080 and 700 becomes 720; heights outside
		// both ranges stay as reported.
		if(displayHeight>1000&&displayHeight<1400)displayHeight=1080;
		else if(displayHeight>650&&displayHeight<800)displayHeight=720;
		displayWidth = display.getWidth();
		Log.d(TAG,"Width: "+displayWidth);
		// For example, a width of 1900 becomes 1920 and 1300 becomes 1280; other widths stay as
		// reported.
		if(displayWidth>1850&&displayWidth<2000)displayWidth=1920;
		else if(displayWidth>1200&&displayWidth<1350)displayWidth=1280;
		videoView = (IjkVideoView) this.findViewById(R.id.video_window);
		next = (ImageView) this.findViewById(R.id.next);
		prev = (ImageView) this.findViewById(R.id.prev);
		animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		handler = new Handler();
		logo_info = findViewById(R.id.channel_info);
		channelFullLogo = (ImageView) this.findViewById(R.id.channel_full_logo);
		channelFullText = (TextView) this.findViewById(R.id.channel_full_name);
		channelFullProgram = (TextView) this.findViewById(R.id.channel_full_program);
		// The video surface is made non-focusable so it does not take input focus.
		videoView.clearFocus();
	    videoView.setFocusable(false);
		// The info listener is attached inside onPrepared, so it is set on the prepared player of
		// each new stream.
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

			public void onPrepared(IMediaPlayer player) {
				player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
					
					@Override
					public boolean onInfo(IMediaPlayer ijkMediaPlayer, int what,
							int extra) {
						switch (what) {
						// Buffering start shows the connecting indicator and arms a replay in 10 s. If
						// none of the cases below arrives before then, the channel is tuned again.
						case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
							// Each buffering start posts another replay; removeCallbacks in the
							// cases below drops every pending copy of replayRunnable at once.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
									reconnectHandler.postDelayed(replayRunnable, 10 * 1000);
								}
							});
							break;
						case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
						case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
						case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
									reconnectHandler.removeCallbacks(replayRunnable);
								}
							});
							break;
						default:
						

						}
						Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
						return false;
					}
				});
			}

		});

		// Marks the error so a later completion callback does not replay; it hides the indicator
		// and does not itself retry.
		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

			public boolean onError(IMediaPlayer player, int what,
					int extra) {
				isErrorOccured = true;
				Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.connecting_indicator).setVisibility(View.GONE);
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
							}
						}, 3000);
					}
				});
				return false;
			}
		});

		// A stream that ends with no recorded error is played again through replayRunnable, so a
		// live channel restarts after its stream ends.
		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

			public void onCompletion(IMediaPlayer player) {
				Log.d("CHANNEL", "\n\n========= onCompletion");
				if (isErrorOccured)
					return;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						replayRunnable.run();
					}
				});
			}
		});
		// Input params for initial setup
		currentChannelIndex = getIntent().getExtras().getInt("currentChannelIndex");
		listItemRowId = getIntent().getExtras().getLong("listItemRowId");
		listItemPostion = getIntent().getExtras().getInt("listItemPosition");
		Channel chn = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");

		// Get the channel list for the given category here only.
		getCategoryChannels(listItemRowId,listItemPostion,chn.channelCategory());
		// Next/prev step from the index the caller passed; with listItemRowId 2 the list stays
		// empty and the buttons do not change channel.
		playingChannelIndex = currentChannelIndex;

		if (chn != null && playingChannel != null) {
			if ((playingChannel.channelNumber() != null && playingChannel
					.channelNumber().equalsIgnoreCase(chn.channelNumber()))
					|| playingChannel.channelName()
							.equalsIgnoreCase(chn.channelName())) {
				videoView.start();
			} 
		}
		Log.d("Tovin","ijkVideoView Starts ");
		
		// For temporary-link channels, playingChannel is only set later, when asyncTune runs.
		playChannel(chn);
		
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
		    @Override
		    public void onSystemUiVisibilityChange(int flags) {

		            if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ||
		            	(flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {	
		            
		                     new Handler().postDelayed(new Runnable() {
		                        @Override
		                        public void run() {
		                        }
		                    }, 2000);
		            }
		    }
		});
		
		// The overlay first hides after 3 s; each button press or touch resets the timer to 5 s.
		handler.postDelayed(hideButtons, 3*1000);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(hideButtons);
				handler.postDelayed(hideButtons, 5*1000);
				// Clicks within 1000 ms of the last accepted one still extend the overlay but do
				// not change channel; for example, clicks at 0 and 600 ms tune once, and one at
				// 1200 ms tunes again.
				if (SystemClock.elapsedRealtime() - nextChannelLastClickTime < 1000){
					return;
					}
				nextChannelLastClickTime = SystemClock.elapsedRealtime();
				// Row id 2 marks a launch from a notification, which has no list to step through.
				if (listItemRowId != 2)playNextChannel();
			}
			
		});
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(hideButtons);
				handler.postDelayed(hideButtons, 5*1000);
				if (SystemClock.elapsedRealtime() - prevChannelLastClickTime < 1000)return;
				prevChannelLastClickTime = SystemClock.elapsedRealtime();
				if (listItemRowId != 2)playPrevChannel();
			}
		});
	}
	/**
	 * Fades out and hides both arrows and the info panel; posted on handler from onCreate, the
	 * click listeners and onTouchEvent, and removed in onDestroy.
	 */
	private Runnable hideButtons = new Runnable() {
		
		@Override
		public void run() {
Log.d("Marek", "here");
		next.startAnimation(animationFadeOut);
		prev.startAnimation(animationFadeOut);
		logo_info.startAnimation(animationFadeOut);
		next.setVisibility(View.GONE);
		prev.setVisibility(View.GONE);
		logo_info.setVisibility(View.GONE);
		
		}
	};
	/**
	 * Only ACTION_DOWN is handled, and the visibility of next stands for the whole overlay.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Buttons already shown: only restart the hide timer.
			if(next.isShown()) {
				Log.d("Marek", "it is visible");
				handler.removeCallbacks(hideButtons);
				handler.postDelayed(hideButtons, 5*1000);	
			} else {
				next.startAnimation(animationFadeIn);
				prev.startAnimation(animationFadeIn);
				logo_info.startAnimation(animationFadeIn);
				next.setVisibility(View.VISIBLE);
				prev.setVisibility(View.VISIBLE);
				logo_info.setVisibility(View.VISIBLE);
				handler.postDelayed(hideButtons, 5*1000);	
			}
	     }
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Rebuilds currentChannels from the source chosen by listRowId: 0 all channels, 1 favourites,
	 * 2 nothing, any other value the category named by url. An exception is printed and leaves
	 * only what was added before it, possibly an empty list.
	 */
	private void getCategoryChannels(long listRowId,int listPosition, String url) {
		try {
			currentChannels.clear();
			if (listRowId == 0) {
				ChannelManager.getAllCategory();
				currentChannels.addAll(ChannelManager.getChannelList());
			} else if (listRowId == 1) {
				List<String> favouriteChannels = fav.allChannels();
				for (String id : favouriteChannels) {
					// Favourite ids carry the server name as a prefix. Only entries for the
					// connected server that the portal still lists are kept, looked up by the id
					// after the prefix.
					if(id.startsWith(Constants.connectedServerName) && Channel.channelMap.get(id.substring(Constants.connectedServerName.length())) != null){
						// For example, with server name "srvA", a stored id "srvA123" is looked up
						// in channelMap as "123".
						currentChannels.add(Channel.channelMap.get(id.substring(Constants.connectedServerName.length())));
					}
				}
			} else if (listRowId == 2) {
				// Notification Selected.
				return;
			} else {
				Category cat = ChannelManager.getNamedCategory(url);
				List<Channel> listChannels = cat.getChannels();
				for (Channel chan : listChannels) {
					// Censored channels are left out of category lists, so next/prev never land on
					// them.
					if(!chan.isCensored()) currentChannels.add(chan);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * At the last entry the index stays put and the current channel is played again, with no wrap;
	 * for example, with 5 channels and index 4, it does not advance. stopPlayback runs only when
	 * the index moves.
	 */
	void playNextChannel(){
		if(playingChannelIndex+1<currentChannels.size()){
			playingChannelIndex++;
			videoView.stopPlayback();
			playChannel(currentChannels.get(playingChannelIndex));
		}else{
			playChannel(playingChannel);
		}
	}
	/**
	 * Mirror of playNextChannel: at index 0 the current channel is played again rather than
	 * wrapping to the end.
	 */
	void playPrevChannel(){
		if(playingChannelIndex-1>=0){
			playingChannelIndex--;
			videoView.stopPlayback();
			playChannel(currentChannels.get(playingChannelIndex));
		}else{
			playChannel(playingChannel);
		}
	}

	/**
	 * Both return 0 until some onCreate has run, since the static fields start at zero.
	 */
	public static int getScreenWidth() {
		return displayWidth;
	}
	public static int getScreenHeight() {
		return displayHeight;
	}

	/**
	 * A null channel is ignored. Temporary-link channels return once the background thread is
	 * started, so the connecting indicator and playingChannel are set here only on the direct
	 * branch, which plays the URL with fixed User-Agent headers and updates the name, programme
	 * and logo.
	 */
	void playChannel(Channel channel){
		if(channel!=null){
			Log.d("Tovin","inside play channel ");
			 // Cleared before tuning so that completion of the new stream can replay again.
			 isErrorOccured = false;		
			String cmd = channel.streamUrl();

			int sp = cmd.indexOf(" ");
			if (sp > 0)
				cmd = cmd.substring(sp + 1);

			if (channel.useTmpLink()) {
				Log.d("Tovin","Use temp link ");
				// AsyncTuneRunnable makes the network calls on a new thread and passes the URL to
				// asyncTune on the UI thread.
				new Thread(new AsyncTuneRunnable(this, cmd, channel)).start();
				return;
			} else {

				if(videoView.isPlaying())videoView.stopPlayback();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
				headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
				videoView.setVideoURI(Uri.parse(cmd), headers);
				videoView.start();
				Log.d("Tovin","ijkVideoView Actually Starts ");

				// Set after start so that replayRunnable and onRestart play this channel again.
				playingChannel = channel;

				channelFullText.setText(playingChannel.channelName());
				channelFullProgram.setText(playingChannel.getCurPlaying());
				// Logo errors are swallowed so tuning goes on; a null or empty logo URL shows the
				// placeholder drawable.
				try{
				if (playingChannel.logoUrl()!=null && !playingChannel.logoUrl().isEmpty()) {
					Picasso.with(this).load(playingChannel.logoUrl()).placeholder(R.drawable.placefinal).error(R.drawable.placefinal).into(channelFullLogo);
				}
				else{
					Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
				}
				}catch(Exception e){
					// Not able to set the image into channel logo;
				}
			}

			// Stays visible until an info callback reports rendering start or buffering end, or an
			// error is reported.
			findViewById(R.id.connecting_indicator).setVisibility(
					View.VISIBLE);
		}
	}
	
	public void setRedrawList(){
		redrawList = true;
	}
	/**
	 * Stores the shared connecting flag and marks it as not yet read.
	 */
	public void setConnecting(boolean connecting) {
		
		isConnecting = connecting;
		isConnectRead = false;

	}
	/**
	 * True only while a number is being shown and chNumber holds at least one character.
	 */
	public boolean isShowingChannelNumber(){
		return isShowingNumber && chNumber.length()>0;
	}
	public String getChannelNumber(){
		return chNumber.toString();
	}
	/**
	 * The search key is consumed, while Menu toggles the aspect ratio and is still passed to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		
	if(keyCode == KeyEvent.KEYCODE_MENU){ // Menu key toggles aspect ratio
		videoView.toggleAspectRatio(); 	
	}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Removes both pending callbacks so neither hideButtons nor a replay runs after the activity
	 * is destroyed.
	 */
	@Override
	public void onDestroy() {
		destroying = true;
		Log.d(TAG, "onDestroy: channels Player");
		handler.removeCallbacks(hideButtons);
		reconnectHandler.removeCallbacks(replayRunnable);
		if(videoView.isPlaying())videoView.stopPlayback();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop: channels Player");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try{Log.d(TAG, "onResume: channels Player");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returning from stopped plays the last channel again, since onPause stopped playback;
	 * exceptions here are only printed.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart: channels Player");
		try{
			Log.d(TAG, "onRestart: "+playingChannel.channelName());
			if(playingChannel!=null)playChannel(playingChannel);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	protected void onPause(){
		super.onPause();
		try{
			Log.d(TAG, "onPause: channels Player");
			// Playback and a pending replay always stop when the activity leaves the foreground.
			// onRestart tunes again.
			reconnectHandler.removeCallbacks(replayRunnable);
			videoView.stopPlayback();
		}
		catch(Exception e){
			// Exceptions from removing the callback or stopping the player are only logged.
			Log.d("Tovin","Exception of ChannelList bsmart");
		}	
	}
		
	/**
	 * Runs on the UI thread with the URL from the background loop. A nonzero
	 * StalkerProtocol.getLastError, such as a second 403, shows a generic error dialog and leaves
	 * playingChannel unchanged; otherwise the stream starts as in playChannel's direct branch and
	 * the channel name is stored as the last played in ServerDatabase.
	 */
	public void asyncTune(Channel channel, String streamUrl){
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		if(StalkerProtocol.getLastError()!=0){
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Error");
			dialog.setMessage("Error");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			try{
				dialog.show();
			}catch(Exception e){
			}
		}else{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
			headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
			videoView.setVideoURI(Uri.parse(streamUrl), headers);
			videoView.start();
			playingChannel = channel;
			channelFullText.setText(playingChannel.channelName());
			channelFullProgram.setText(playingChannel.getCurPlaying());
			try{
			if (playingChannel.logoUrl()!=null && !playingChannel.logoUrl().isEmpty()) {
				Picasso.with(this).load(playingChannel.logoUrl()).placeholder(R.drawable.placefinal).error(R.drawable.placefinal).into(channelFullLogo);
			}else{
				Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
			}
			}catch(Exception e){
				
			}
			ServerDatabase.getInstance().setLastPlayedChannel(channel.channelName());
		}
	}

	public Channel getPlayingChannel() {
		return playingChannel;
	}
	
	/**
	 * Read by isShowingChannelNumber and getChannelNumber.
	 */
	StringBuffer chNumber = new StringBuffer();
	boolean playOnlyOnce = true;
	
	/**
	 * AsyncTask form of the same token, profile and temporary-URL loop as AsyncTuneRunnable;
	 * onPostExecute passes the streamUrl field, the value doInBackground also returns, to
	 * asyncTune.
	 */
	class AsyncTune extends AsyncTask<String, String, String> {
		ChannelsPlayer context;
		String cmd;
		String streamUrl;
		Channel channel;

		public AsyncTune(ChannelsPlayer context, String cmd, Channel chn) {
			this.context = context;
			this.cmd = cmd;
			this.channel = chn;
		}

		@Override
		protected String doInBackground(String... params) {
			streamUrl = "";
			boolean needProfile = false;
			int numOfAuth403 = 0;
			// At most two passes: the first 403 from createTmpUrl forces a fresh bearer and
			// profile, and a second 403 ends the loop with that URL. A break leaves streamUrl
			// empty on the first pass, or with the 403 URL on the second.
			do {

				if (needProfile || StalkerThread.getAuth() == null) {
					String bearer = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());

					// The new bearer is stored before the profile check, so it stays stored even
					// when that check fails.
					StalkerThread.setAuth(bearer);

					int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer,
							context);

					// 2: profile needs credentials, 0: no error
					if (profileStatus == 2
							&& StalkerThread.getActiveServer().isCredetialUsed()) {

						// doAuth with the active server's username and password is tried once; if
						// it returns false the loop ends.
						if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), bearer,
								StalkerThread.getActiveServer().getUsername(),
								StalkerThread.getActiveServer().getPassword()))
							break;

						profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer,
								context);

						if (profileStatus != 0) {
							break;
						}

					} else if (profileStatus != 0)
						break;
				}

				needProfile = false;
				// getAuth now returns either the bearer just fetched or the one stored by an
				// earlier tune.
				streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

				if (StalkerProtocol.getLastError() == 403) {
					numOfAuth403++;
					if (numOfAuth403 < 2)
						needProfile = true;
				}
			} while (needProfile);
			return streamUrl;
		}

		@Override
		protected final void onPostExecute(String result) {
			context.asyncTune(channel, streamUrl);
		}
	}

	/**
	 * Runnable form used by playChannel: the loop runs on whatever thread calls run, and the
	 * result goes to asyncTune through runOnUiThread.
	 */
	class AsyncTuneRunnable implements Runnable {
		ChannelsPlayer context;
		String cmd;
		String streamUrl;
		Channel channel;

		public AsyncTuneRunnable(ChannelsPlayer context, String cmd, Channel chn) {
			this.context = context;
			this.cmd = cmd;
			this.channel = chn;
		}

		@Override
		public void run() {
			streamUrl = "";
			boolean needProfile = false;
			int numOfAuth403 = 0;
			// For example, 403 and then 403 again gives numOfAuth403 2 and stops the loop, while
			// 403 and then success stops after the second pass with the new URL.
			do {

				// A bearer token and profile are fetched when no auth is stored yet or after a 403.
				// Otherwise the stored token is reused for createTmpUrl.
				if (needProfile || StalkerThread.getAuth() == null) {
					String bearer = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());

					StalkerThread.setAuth(bearer);

					int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer,
							context);

					// 2: profile needs credentials, 0: no error
					if (profileStatus == 2	&& StalkerThread.getActiveServer().isCredetialUsed()) {

						// If doAuth fails, the loop ends; on the first pass streamUrl is still
						// empty.
						if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), bearer,StalkerThread.getActiveServer().getUsername(),StalkerThread.getActiveServer().getPassword()))break;

						profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer,context);

						if (profileStatus != 0) {
							break;
						}
					} else if (profileStatus != 0)
						break;
				}

				needProfile = false;
				streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

				// Only a 403 causes a retry; any other error ends the loop, and asyncTune reports
				// it through getLastError.
				if (StalkerProtocol.getLastError() == 403) {
					numOfAuth403++;
					if (numOfAuth403 < 2)
						needProfile = true;
				}

			} while (needProfile);
			// Once execution in the background thread completes, the UI thread
			// can use the result.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					context.asyncTune(channel, streamUrl);
				}
			});
		}
	}
}
