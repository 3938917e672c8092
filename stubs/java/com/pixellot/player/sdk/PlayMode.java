// Stand-in for the proprietary Pixellot player SDK, which renders panoramic video on a device.
package com.pixellot.player.sdk;

public enum PlayMode {
	HD, HIGHLIGHT, PANORAMIC
}
