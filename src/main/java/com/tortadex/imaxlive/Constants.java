package com.tortadex.imaxlive;

import android.view.KeyEvent;

/**
 * App-wide values. The endpoint addresses are stored encoded; Launcher.resolve() replaces each of
 * them with its usable form once, before any of them is used.
 */
public class Constants {

	static String getServerName = "q6nOk9GaLWP62eFRAAj1OVypZMJ0QATVfkgbhSShNvtwAZTR8YR4Vz7eL0rbH0S9";
	static String getServerNameFromSecondSource = "hk_6zn6UQCR7UE1NBnkuPqu3nu08rvmUJB8ZcY3rzuflo1BgVuR6NmXoHdlRSfM6";
	static String sendAppInfoUrl = "xjn5RHmpgci-Mq7hpUCUHOkivW76RZ9MHt_Iu3Swigwc3hIG68TwJvoZW6ll_keX";
	static String sendUserEmailUrl = "SMvYU8go-0mBpp_kQsIM44svLJx7JUfUmOLQuQ4qG8tqKZkGuW0Rk7TnOGDl61VP";
	static String contactURL = "iDQF8z-m2L_05SZpVojCkBk6Yna4p8sM2xVUZGwEueIW010_yHkCJ-vXvIvDX3hO";
	static String updateScriptUrl = "zdj7tJ9OsXGpwc8uvOuS9ml2Ts-BSJ_Ab9KZKSYabdfWclK66zzyIijMX7yQ55k_";
	static String indivisualUpdateURL = "6iRK_zUDUaNoYH_AaYgUPs6vIeG31xk1uU8IDYKSWnlrcVqZTQtTAk2Mjh_hRlXq";

	/** versionName of the installed app, refreshed by the activities that read it. */
	static String softwareVersion = "";
	static String forceUpdateMsg = "A new version is required to go on watching. Please update now.";
	static String updateMsg = "A new version of the app is available. Do you want to update now?";
	/** Portal address from the lookup; also the prefix of every favourites key. */
	static String connectedServerName = "";
	/** Profile status of the last connection: 0 ok, 1 inactive account, 2 login needed. */
	static int stalkerProtocolStatus = -1;
	static boolean showUpdateDialogueOnlyOnce = false;
	static boolean checkServerAdded = false;
	/** Registration date as Unix seconds in text, or "No Info Available!". */
	static String subExpiryDate = "";
	static String deviceExpiryDate = "";
	/** Keys that also mean OK on remotes: Enter and the numeric pad's Enter. */
	static int OKButtonKey = KeyEvent.KEYCODE_ENTER;
	static int OKBtnKey = KeyEvent.KEYCODE_NUMPAD_ENTER;
}
