/*
 * Passes one item's metadata fetch results back to Audio178819: stream info goes to
 * showShoutcastTrackInfo, and the URI for the two listed codes goes into lastBadStreamUri.
 */
package com.alvolio.suaratokekmp3;

/**
 * Callback for one track fetch. It stores the delivered content for result codes -3 and -1, and
 * hands errors to the owner.
 */
final class Audio178819_StreamInfoCallback implements MetadataFetchTask.TrackCallback {
	final Audio178819 owner;
	final AudioItem item;

	Audio178819_StreamInfoCallback(Audio178819 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFileReady(String uri, int code) {
		switch (code) {
		// keep the uri delivered with these result codes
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
		// The item this callback was created with is passed along with the info.
		owner.showShoutcastTrackInfo(item, shoutcastInfo);
	}
}
