/*
 * Stand-in for the AdMob ad service, which no registry serves. It holds only the member that
 * ArchiveViewer calls and shows no ads.
 */
package com.admob.android.ads;

public class AdManager {
	/** Names the devices that would get test ads; the stand-in has no ads, so it keeps nothing. */
	public static void setTestDevices(String[] devices) {
	}
}
