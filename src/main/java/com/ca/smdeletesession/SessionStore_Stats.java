package com.ca.smdeletesession;

/**
 * SessionStore_Stats runs a search on a Policy Store to get statistics
 *
 */
public class SessionStore_Stats {
	/**
	 * Any failure in runStats is printed here rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			SessionStore_LdapDelete2 main = new SessionStore_LdapDelete2();
			main.runStats();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
