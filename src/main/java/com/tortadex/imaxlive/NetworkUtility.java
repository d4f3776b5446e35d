package com.tortadex.imaxlive;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the hardware addresses of the device's network interfaces.
 */
public class NetworkUtility {

	/** Reported when no interface shows its address, as Android does for hidden addresses. */
	static final String UNKNOWN_MAC = "02:00:00:00:00:00";

	/**
	 * Returns the addresses as AA:BB:CC:DD:EE:FF in interface order; never an empty array.
	 */
	public static String[] getMacAddresses(Context context) {
		List<String> macs = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hw = ni.getHardwareAddress();
				if (hw == null || hw.length != 6) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				boolean allZero = true;
				for (byte b : hw) {
					if (sb.length() > 0) sb.append(':');
					sb.append(String.format("%02X", b));
					allZero &= b == 0;
				}
				if (!allZero) macs.add(sb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (macs.isEmpty()) {
			macs.add(UNKNOWN_MAC);
		}
		return macs.toArray(new String[0]);
	}
}
