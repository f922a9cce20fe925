package com.cydedex.engine;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;

/**
 * Plays a device channel (channel 0 by default) and opens sound once, on the first successful
 * start, when sound is enabled. soundPending is cleared only in that branch, so later starts never
 * reopen sound.
 */
public class DbellPlayer extends DevicePlayer
{
	protected boolean   soundPending = true;
	protected boolean   soundEnabled = true;
	
	public DbellPlayer(final DeviceItem device)
	{
		this(device, 0);
	}
	
	public DbellPlayer(final DeviceItem device, int channel)
	{
		super(device, channel);
	}

	@Override
	protected void handleEvent(ZEventCode code, String message) 
	{
		switch (code) 
		{
			case Z_START_PLAY_OK:
				super.handleEvent(code, message);
				// open the sound once, on the first successful start
				if (soundPending && soundEnabled) 
				{
					soundPending = false;
					ClientCore.OpenSound(handle);
					audioState = 1;
					if (callback != null) {
						callback.onPlayStateChanged(2, 1);
					}
				}
				break;
			default:
				super.handleEvent(code, message);
			break;
		}

	}
	
	/**
	 * Only has an effect if it is called before the first successful start, while soundPending is
	 * still true.
	 */
	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}
}
