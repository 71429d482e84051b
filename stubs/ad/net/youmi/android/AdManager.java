package net.youmi.android;

/**
 * Stand-in for the ad SDK's AdManager, which cannot be had here. BaseActivity's static block
 * calls init; this stand-in shows no ads and does nothing.
 */
public class AdManager {

	public static void init(String appId, String appSecret, int interval, boolean testMode) {
	}
}
