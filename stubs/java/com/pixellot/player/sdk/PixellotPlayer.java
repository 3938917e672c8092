// Stand-in for the proprietary Pixellot player SDK, which renders panoramic video on a device.
// No hardware surface appears off a device, so the view hands its listener a texture of its own
// once it is laid out with a size, as a device would.
package com.pixellot.player.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class PixellotPlayer extends TextureView {
	private SurfaceTexture texture;

	public PixellotPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (texture == null && w > 0 && h > 0 && getSurfaceTextureListener() != null)
			getSurfaceTextureListener().onSurfaceTextureAvailable(texture = new SurfaceTexture(0), w, h);
	}
}
