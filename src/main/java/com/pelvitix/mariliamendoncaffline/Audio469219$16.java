package com.pelvitix.mariliamendoncaffline;

final class Audio469219$16 implements AsyncLoader2.DownloadListener
{
	final Audio469219 owner;
	final AudioItem item;
	
	Audio469219$16(Audio469219 owner, AudioItem item) 
	{ 
		this.owner = owner; 
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
	{
		Audio469219.access$3300(owner, item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String partialRequestUrl, int error)
	{
		// only these error codes keep the request url
		if(error == -3 || error == -1)
			owner.partialRequestUrl = partialRequestUrl;
	}
}
