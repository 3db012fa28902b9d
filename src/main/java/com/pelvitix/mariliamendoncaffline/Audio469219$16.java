package com.pelvitix.mariliamendoncaffline;

final class Audio469219$16 implements Downloader.DownloadListener
{
	final Audio469221 owner;
	final AudioItem item;
	
	Audio469219$16(Audio469221 owner, AudioItem item) 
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
	public final void onFailure(String partialRequestUrl, int error)
	{
		// only these error codes keep the request url
		if(error == -3 || error == -1)
			owner.lastBadHtml = partialRequestUrl;
	}
}
