/*
 * Feeds a sectioned grid of media items in which each section is one calendar day, headed by
 * today, yesterday or the date text. setItems sorts the items newest first and numbers each
 * distinct getYmdTime day in order. getHeaderId returns that number, so items from one day share a
 * header. In edit mode the adapter also keeps selectedItems, which the selection and removal
 * methods keep in step with the shown items; otherwise it stays null and the selection methods
 * return early or return null. Video rows load their duration asynchronously and write it only if
 * the row still shows the same item.
 */
package com.cydedex.ui.settings.gallery;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.adapter.BaseListAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 相册Adapter
 *
 */
public class GalleryAdapter extends BaseListAdapter<MediaItem>
{
    /**
     * Static, so it is shared by every adapter instance; setItems resets it to 1 before numbering.
     */
    private static int sectionCounter = 1;

    protected final boolean editMode;

    /**
     * Created only when editMode is true; it stays null otherwise.
     */
    protected List<MediaItem> selectedItems = null;

    /**
     * Maps a day string to its section number for the current item list and is rebuilt on each
     * setItems.
     */
    private Map<String, Integer> sectionIndexMap = new HashMap<>();

    public GalleryAdapter(Context context, boolean editModel) {
        super(context, null, R.layout.item_gallary_grid_header, R.layout.item_gallery_grid);
        editMode = editModel;
        if (editModel){
            selectedItems = new ArrayList<>();
        }
    }

    public List<MediaItem> getSelectedItems() {
        if (editMode) {
            return selectedItems;
        }
        return null;
    }

    /**
     * The current state is read from the iv_item_select view, not from selectedItems, so the view
     * must match the list, as bindItemView arranges. Exceptions, such as a row without that view,
     * are printed and ignored.
     */
    public void toggleSelection(AdapterView<?> parent, View v, int position, long id) {
        if (!editMode)
            return;

        try {
            MediaItem mediaItem = getItem(position);
            ImageView imageView = (ImageView) v.findViewById(R.id.iv_item_select);
            if (imageView.isSelected()) {
                // currently selected item, unselect it.
                selectedItems.remove(mediaItem);
                imageView.setSelected(false);
            } else {
                // currently unselected item, select it.
                selectedItems.add(mediaItem);
                imageView.setSelected(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeItem(MediaItem item) {
        items.remove(item);
        if (editMode){
            selectedItems.remove(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike removeItem, it does not call notifyDataSetChanged, so the caller must. It returns
     * early when either list is empty by AppUtils.isListEmpty.
     */
    public void removeItems(final List<MediaItem> items) {
        if (AppUtils.isListEmpty(items))
            return;
        if (AppUtils.isListEmpty(this.items))
            return;

        for (MediaItem item : items) {
            this.items.remove(item);
            if (editMode){
                selectedItems.remove(item);
            }
        }
    }

    @Override
    public void setItems(List<MediaItem> data) {
        // Sorts the caller's list in place. For example, sorted items on days A, A, B get sections
        // 1, 1, 2, and two headers.
        Collections.sort(data, new MediaTimeComparator());
        sectionCounter = 1;
        sectionIndexMap.clear();
        ListIterator<MediaItem> listIterator = data.listIterator();
        while (listIterator.hasNext()) {
            MediaItem item = listIterator.next();
            String day = item.getYmdTime();
            if(!sectionIndexMap.containsKey(day)) {
                item.setSection(sectionCounter);
                sectionIndexMap.put(day, sectionCounter);
                sectionCounter++;
            } else {
                item.setSection(sectionIndexMap.get(day));
            }
        }
        super.setItems(data);
        if (editMode){
            // A new list drops any previous selection.
            selectedItems.clear();
        }
    }

    public void syncSelectionWithItems() {
        if (!editMode)
            return;

        // Works as a select-all toggle: when the selection count equals getCount it clears the
        // selection, otherwise it selects every item.
        if (selectedItems.size() == getCount()) {
            selectedItems.clear();

            return;
        }

        if (AppUtils.isListEmpty(items))
            return;

        selectedItems.clear();
        for (MediaItem item : items) {
            selectedItems.add(item);
        }
    }

    @Override
    public long getHeaderId(int position) {
        return items.get(position).getSection();
    }

    @Override
    public void bindItemView(ViewHolder holder, MediaItem mediaItem, boolean bNeedUpdateView) {
        holder.setVisibility(R.id.iv_item_select, editMode ? View.VISIBLE: View.GONE);
        // Tags the time view with its item so the async duration callback can tell whether the
        // recycled row has since been bound to another item.
        holder.getView(R.id.tv_video_time).setTag(R.id.tv_video_time, mediaItem);

        if (mediaItem.isVideo()) {
            holder.setVisibility(R.id.iv_video_icon, View.VISIBLE);
            holder.setVisibility(R.id.tv_video_time, View.VISIBLE);
            // Duration is requested only when bNeedUpdateView is set; the text is blanked first so
            // a recycled row does not keep an old duration.
            if (bNeedUpdateView) {
                holder.setText(R.id.tv_video_time, "");

                Logger.logLocation();

                LocalPlayer.requestVideoInfo(mediaItem.mVideo, new LocalPlayer.VideoInfoCallback() {
                    @Override
                    public void onResult(boolean success, ClockTime start_time, ClockTime end_time) {
                        if (!success)
                            return;
                        if (!mediaItem.equals(holder.getView(R.id.tv_video_time).getTag(R.id.tv_video_time)))
                            return;

                        // Duration is end minus start in seconds, and zero or less shows 00:01.
                        // For example, 125 gives 02:05; 3725 gives 1 hour with 125 left over, so
                        // 01:02:05.
                        int nSeconds = end_time.getSeconds() - start_time.getSeconds();
                        String text;
                        if (nSeconds <= 0) {
                            text = String.format("%02d:%02d", 0, 1);
                        } else {
                            if(nSeconds<3600){
                                text = String.format("%02d:%02d", (nSeconds / 60), nSeconds % 60);
                            }else {
                                int minuteFirst = nSeconds % 3600;
                                text = String.format("%02d:%02d:%02d", nSeconds / 3600, minuteFirst / 60, minuteFirst % 60);
                            }
                        }
                        holder.setText(R.id.tv_video_time,text);
                    }
                });
            }
        } else if (mediaItem.isAlert()){
            holder.setVisibility(R.id.iv_video_icon, View.VISIBLE);
            holder.setVisibility(R.id.tv_video_time, View.VISIBLE);
            holder.setText(R.id.tv_video_time, "test_alert");
        } else {
            holder.setVisibility(R.id.iv_video_icon, View.GONE);
            holder.setVisibility(R.id.tv_video_time, View.GONE);
        }

        ImageLoader.setViewImage(UrlUtil.toFileUrl(mediaItem.mPicture), (SimpleDraweeView)holder.getView(R.id.iv_item_image));

        if (editMode){
            ImageView ic_item_select = (ImageView) holder.getView(R.id.iv_item_select);
            // The selection mark follows selectedItems, so a recycled row never keeps another
            // item's mark.
            ic_item_select.setSelected(selectedItems.contains(mediaItem));
        }
    }

    @Override
    public void bindHeaderView(ViewHolder holder, MediaItem mediaItem) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        Calendar eventCalendar = Calendar.getInstance();
        eventCalendar.setTimeInMillis(mediaItem.mTime);

        int calendarYear = calendar.get(Calendar.YEAR);
        int calendarEventYear = eventCalendar.get(Calendar.YEAR);

        int calendarDay = calendar.get(Calendar.DAY_OF_YEAR);
        int calendarEventDay = eventCalendar.get(Calendar.DAY_OF_YEAR);


        // Today needs the same year and day of year as now, and yesterday needs the same year and
        // a day one less. An item from the last day of the previous year therefore shows its date
        // text on the first day of a year.
        if (calendarYear == calendarEventYear && calendarDay == calendarEventDay) {
            holder.setTextRes(R.id.tv_header,R.string.today);
        } else if (calendarYear == calendarEventYear && calendarDay == calendarEventDay + 1) {
            holder.setTextRes(R.id.tv_header,R.string.yesterday);
        } else {
            holder.setText(R.id.tv_header,mediaItem.getYmdTime());
        }
    }

    public class MediaTimeComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
            // Compares the decimal text of mTime with rhs first, so the larger text sorts first.
            // For times with the same number of digits, such as 1700000000500 and 1700000000100,
            // the later time comes first.
            return String.valueOf(rhs.mTime).compareTo(String.valueOf(lhs.mTime));
        }
    }
}
