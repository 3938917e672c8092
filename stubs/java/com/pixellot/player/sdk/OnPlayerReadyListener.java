// Stand-in for the proprietary Pixellot player SDK, which renders panoramic video on a device.
package com.pixellot.player.sdk;

import com.google.android.exoplayer2.SimpleExoPlayer;

public interface OnPlayerReadyListener {
	void onError(Exception e);

	void onPlayerReady();

	void onPlayerStateChanged(int playbackState);

	void onPlayerCreated(SimpleExoPlayer player);

	void onPlayerReleased();
}
