package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * Looks up what a live stream is playing; its callback gets the answer or a failure code.
 */
public interface TrackResolver
{
	// failure codes: a url that gave BAD_URL or NOT_SHOUTCAST is not asked again
	int BAD_URL = -1;
	int NETWORK_ERROR = -2;
	int NOT_SHOUTCAST = -3;

	interface TrackCallback
	{
		void onTrackResolved(TrackInfo trackInfo);

		void onTrackFailed(String trackUrl, int statusMessageCode);
	}
}
