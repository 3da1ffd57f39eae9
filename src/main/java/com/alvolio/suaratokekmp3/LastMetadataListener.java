/*
 * One listener is made per item and given to MetadataFetchTask. On a failed fetch the task calls
 * onFileReady first and onShoutcastInfo(null) after it, so the URI is recorded on the owner before
 * showTrackInfo runs for this listener's item.
 */
package com.alvolio.suaratokekmp3;

/**
 * Callback for one track fetch. It stores the delivered content for result codes -3 and -1, and
 * hands the result to the owner.
 */
final class LastMetadataListener implements MetadataFetchTask.TrackCallback {
	final Audio178821 owner;
	final AudioItem item;

	LastMetadataListener(Audio178821 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFileReady(String uri, int code) {
		switch (code) {
		// keep the content delivered with these result codes
		case -3:
		case -1:
			owner.lastBadStreamUri = uri;
			break;
		// Any other result code leaves lastBadStreamUri holding whatever an earlier call stored.
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
}
