/*
 * Callback interface that receives the Server being connected to.
 */
package com.tortadex.imaxlive;

public interface ServerConnectListener {
	public void onConnecting (Server server);
}
