/*
 * Runnable that passes a captured bitmap to the fragment's saveSnapshot, reaching the fragment and
 * media item through the listener's owner chain.
 */
package com.cydedex.ui.event.browser;

import android.graphics.Bitmap;

class SaveSnapshotRunnable implements Runnable
{

	SaveSnapshotRunnable(SnapshotImageListener listener, Bitmap bitmap)
	{
		owner = listener;
		bitmap1 = bitmap;
	}

	@Override
	public void run()
	{
		owner.owner.outer.saveSnapshot(owner.owner.item, bitmap1);
	}

	final SnapshotImageListener owner;
	final Bitmap bitmap1;
}
