/*
 * Parses an update description from JSON into a version, a flags value, a description and a list
 * of source/destination file pairs, and shows the dialogs that offer the update. fromJSON builds
 * the object, and isForceUpdate reports whether flags equals 255. showForceUpdate offers only an
 * Update button, while showUpdate also offers Cancel; in both, Update starts
 * MyForceUpdateActivity. The file list is only exposed through getFiles.
 */
package com.tortadex.imaxlive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareUpdate {

	private String description = "";
	private String version;
	private int flags;
	
	private final String tag = "SoftwareUpdate";
	
	String forceUpdateMessage = Constants.forceUpdateMsg;
    String updateMessage = Constants.updateMsg;
	
	public class UpdateFile {
		public String source;
		public String destination;
		
		public UpdateFile(String source, String destination) {
			this.source = source;
			this.destination = destination;
		}
	};
	
	private Vector<UpdateFile> files = new Vector<UpdateFile>();
	
	public SoftwareUpdate () {}
	
	public String getVersion () {
		return version;
	}
	
	/**
	 * Only the exact value 255 counts as forced; any other value, for example 1, is a normal
	 * update.
	 */
	public Boolean isForceUpdate() {
		if (flags == 255) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getDescription () {
		return description;
	}
	
	public Vector<UpdateFile> getFiles () {
		return files;
	}
	
	private void addFile (String source, String destination) {
		UpdateFile file = new UpdateFile(source, destination);
		Log.d(tag, "Adding file => source ["+ source +"] destination ["+ destination +"]");
		files.add(file);
	}
	
	public static SoftwareUpdate fromJSON(String json) throws Exception {
		// An empty string, or text starting with "[]", yields null. A null argument throws here,
		// and a missing key throws when it is read below.
		if (json.isEmpty() || json.trim().startsWith("[]")) {
			return null;
		}
		
		SoftwareUpdate su = new SoftwareUpdate();
		
		JSONObject jsonBase =  new JSONObject(json);
		su.version = jsonBase.getString("version");
		su.flags = jsonBase.getInt("flags");
		su.description = jsonBase.getString("description");
		
		// Reading "files" as text and parsing it again accepts the array either inline or as a
		// JSON-encoded string.
		json = jsonBase.getString("files");
	    JSONArray filesList = new JSONArray(json);
		
		for (int i = 0; i < filesList.length(); i++) {
			 JSONObject file =  filesList.getJSONObject(i);
			 su.addFile(file.getString("source"), file.getString("destination"));
		}
		
		return su;	
	}
	
	/**
	 * There is no negative button, but the dialog stays cancelable by default, so back can still
	 * dismiss it.
	 */
	public void showForceUpdate(final Context ctx) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_DARK).create();
		dialog.setTitle("Software Update");
		dialog.setMessage(forceUpdateMessage);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {

	        	Intent i = new Intent(ctx, MyForceUpdateActivity.class);
	    	    ctx.startActivity(i);

	        }
	    });
		dialog.show();		
	}

    /**
     * Cancel's listener does nothing; the dialog closes on its own after any button press.
     */
    public void showUpdate(final Context ctx) {
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_DARK).create();
        dialog.setTitle("Software Update");
        dialog.setMessage(updateMessage);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(ctx, MyForceUpdateActivity.class);
                ctx.startActivity(i);

            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }); 
        dialog.show();      
    }
}
