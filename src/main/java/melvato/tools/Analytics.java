/*
 * Analytics calls are written to AppLog and sent nowhere; init records only the tracking id and
 * ignores the context and app key.
 */
package melvato.tools;

import android.content.Context;

/**
 * The analytics service is not reachable, so events go to the app's log.
 */
public class Analytics {
	public static void init(Context context, String trackingId, String appKey) {
		AppLog.info("Analytics:" + trackingId);
	}

	public static void sendEvent(String category, String action, String label) {
		AppLog.info("Event:" + category + "/" + action + "/" + label);
	}
}
