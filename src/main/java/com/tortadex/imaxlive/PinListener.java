package com.tortadex.imaxlive;

/**
 * Receives the PIN typed into a PinDialog, or its cancellation.
 */
public interface PinListener {
	public void onApplyPin(String pin);

	public void onCancelPin();
}
