/*
 * Holds one server's connection settings (host, MAC, optional credentials, active flag) plus a
 * static list shared by all loaded servers. ServerDatabase fills that list by calling clear and
 * then addServer once per row, and the list adapter reads it by position through count and
 * getServer. Each static method locks on the list itself. getServers hands back the live list
 * rather than a copy, and its lock ends on return, so code that iterates the result should hold
 * the list's lock itself.
 */
package com.tortadex.imaxlive;

import java.io.Serializable;
import java.util.Vector;

public class Server implements Serializable {
	private static final long serialVersionUID = 11L;
	
	int id;
	String host;
	String mac;
	String username = "";
	String password = "";
	boolean useCredential;
	boolean active;
	/**
	 * Positions in this list follow insertion order, which is independent of each server's id
	 * field.
	 */
	static Vector<Server> servers = new Vector<Server>();
	
	public Server (int id, String host, String mac) {
		this.id = id;
		this.host = host;
		this.mac = mac;
	}

	public void setCredential (String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public void useCredential(boolean flag) {
		useCredential = flag;
	}
	
	public void clearCredential() {
		this.useCredential = false;
		this.username = "";
		this.password = "";
	}
	
	public void setActive(boolean flag) {
		active = flag;		
	}

	public int getId() {
		return id;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getHost() {
		return host;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean isCredetialUsed() {
		return useCredential;
		
	}
	
	public boolean isActive() {
		return active;
		
	}
	
	public String getMac() {
		return mac;
	}

	
	public static Vector<Server> getServers() {
		synchronized (servers) {
			return servers;			
		}
	}
	
	public static void addServer (Server server) {
		synchronized (servers) {
			servers.add(server);
		}
	}
	
	/**
	 * Takes a list position, as the adapter passes, rather than the id field; a position outside
	 * 0..count()-1 makes Vector.get throw ArrayIndexOutOfBoundsException.
	 */
	public static Server getServer (int id) {
		synchronized (servers) {
			return servers.get(id);			
		}
	}
	

	public static void updateServer (
			int id, 
			String host, 
			String mac, 
			String username, 
			String password, 
			boolean use_credential, 
			boolean is_active
		) 
	{
		// Matches on the id field and changes only the first match, in place; an unknown id leaves
		// the list untouched. Username and password are stored even when use_credential is false.
		synchronized (servers) {
			for (Server s:servers) {
				if (s.getId() == id) {
					s.setHost(host);
					s.setMac(mac);
					s.setCredential(username, password);
					s.useCredential(use_credential);
					s.setActive(is_active);
					break;
				}
			}
			
		}
	}
	
	public static int count() {
		synchronized (servers) {
			return servers.size();			
		}
	}
	
	public static void clear () {
		synchronized (servers) {
			servers.clear();			
		}		
	}
}
