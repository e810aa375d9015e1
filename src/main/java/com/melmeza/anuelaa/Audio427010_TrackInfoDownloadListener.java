package com.melmeza.anuelaa;

final class Audio427010_TrackInfoDownloadListener implements CacheFetchTask.Listener {
	final Audio427010 owner;
	final AudioItem item;
	
	Audio427010_TrackInfoDownloadListener(Audio427010 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the returned page text in lastBadHtml; any other error code
		// leaves it unchanged.
		if (reason == CacheFetchTask.NOT_STATISTICS || reason == CacheFetchTask.UNREACHABLE) {
			owner.lastBadHtml = html;
		}
	}
}
