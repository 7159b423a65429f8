/*
 * Supplies a fresh random identifier; keeping it the same across calls is up to the caller.
 */
package ch.ixvozo.gpstrackerv2.SessionManagement;

import android.content.Context;

import java.util.UUID;

/**
 * Makes the user id that SessionManager stores and hands back until logoutUser clears it.
 */
public class Installation {

	// A new random id (UUID string) on every call; SessionManager keeps the first one.
	public static String id(Context p_context) {
		return UUID.randomUUID().toString();
	}
}
