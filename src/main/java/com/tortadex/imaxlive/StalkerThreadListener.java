/*
 * Callback handed to StalkerThread that takes a connecting-state flag.
 */
package com.tortadex.imaxlive;

public interface StalkerThreadListener {
	public void setConnecting(boolean isTrue);
	
}
