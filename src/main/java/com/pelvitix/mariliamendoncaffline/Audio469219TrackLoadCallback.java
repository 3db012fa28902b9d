/*
 * Passes a finished download for one item to the owner's showTrackInfo; on failure it only records
 * the url in lastFailedUrl, with no message to the user.
 */
package com.pelvitix.mariliamendoncaffline;

final class Audio469219TrackLoadCallback implements Downloader.DownloadListener
{
	final Audio469221 owner;
	final AudioItem item;
	
	Audio469219TrackLoadCallback(Audio469221 owner, AudioItem item) 
	{ 
		this.owner = owner; 
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult shoutcastInfo)
	{
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onFailure(String url, int error)
	{
		// only these error codes keep the request url
		if(error == -3 || error == -1)
			owner.lastFailedUrl = url;
	}
}
