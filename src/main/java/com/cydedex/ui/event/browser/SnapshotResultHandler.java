/*
 * Callback run after a snapshot attempt: on failure it saves a bitmap itself, taken from the
 * picture file loaded through Fresco while playing, or from the picture view's drawing cache
 * otherwise.
 */
package com.cydedex.ui.event.browser;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.data.MediaItem;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.media.play.AbstractPlayFragment;

class SnapshotResultHandler implements AbstractPlayFragment.ResultCallback
{
	final VideoBrowseFragment outer;
	final MediaItem item;

	SnapshotResultHandler(VideoBrowseFragment outer, MediaItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(boolean result)
	{
		// Nothing to do when the attempt succeeded or when two or more saves are already pending.
		if( result || outer.pendingSnapshots >= 2 ) return;
		if( outer.isPlaying() )
		{
			ImageLoader.loadImage(UrlUtil.toFileUrl(outer.mediaItem.mPicture),
					new SnapshotImageListener(this));
		}
		else
		{
			outer.saveSnapshot(item, outer.pictureView.getDrawingCache());
		}
	}
}
