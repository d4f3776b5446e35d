package com.tortadex.imaxlive;

import android.app.ProgressDialog;
import android.content.Context;

public class Utilities {

	ProgressDialog pDialog;

	public  void loading(Context context) {
		pDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK );
		pDialog.setMessage("Loading. Please wait....");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.show();
	}

	/**
	 * Needs loading() to have run first, or pDialog is null.
	 */
	public  void dismiss() {
		pDialog.dismiss();
	}
	
	
	/**
	  * Function to convert milliseconds time to Timer Format
	  * Hours:Minutes:Seconds
	  * */
	 public String milliSecondsToTimer(long milliseconds){
	     String finalTimerString = "";
	     String secondsString = "";
	 
	     // Convert total duration into time
	        int hours = (int)( milliseconds / (1000*60*60));
	        // Minutes are not zero-padded. For example, 3,725,000 ms gives 1 h, 2 min, 5 s, which
	        // prints as "1:2:05".
	        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
	        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
	        // Add hours if there
	        if(hours > 0){
	            finalTimerString = hours + ":";
	        }

	        // Prepending 0 to seconds if it is one digit
	        if(seconds < 10){
	            secondsString = "0" + seconds;
	        }else{
	            secondsString = "" + seconds;}

	        finalTimerString = finalTimerString + minutes + ":" + secondsString;

	     // return timer string
	     return finalTimerString;
	 }
	 
	 
	 /**
	  * Function to get Progress percentage
	  * @param currentDuration
	  * @param totalDuration
	  * */
	 public int getProgressPercentage(long currentDuration, long totalDuration){
	     Double percentage = (double) 0;
	     
	     // Both durations are truncated to whole seconds. A total under 1000 ms gives 0, making
	     // the ratio NaN (0) or Infinity (Integer.MAX_VALUE). For example, 45,500 of 180,000 ms is
	     // 45/180, which returns 25.
	     long currentSeconds = (int) (currentDuration / 1000);
	     long totalSeconds = (int) (totalDuration / 1000);
	     
	     // calculating percentage
	     percentage =(((double)currentSeconds)/totalSeconds)*100;
	     
	     // return percentage
	     return percentage.intValue();
	 }

	 /**
	  * Function to change progress to timer
	  * @param progress
	  * @param totalDuration
	  * returns current duration in milliseconds
	  * */
	 public int progressToTimer(int progress, int totalDuration) {
	     int currentDuration = 0;
	     // The total is truncated to seconds, so the result is whole seconds in ms. For example,
	     // progress 25 of 180,500 ms gives 180 s, then 45 s, which returns 45000.
	     totalDuration = totalDuration / 1000;
	     currentDuration = (int) ((((double)progress) / 100) * totalDuration);
	     
	     // return current duration in milliseconds
	     return currentDuration * 1000;
	 }
}
