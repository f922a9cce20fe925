/*
 * Lets the user name each accessory found in the connect step and then registers them with the
 * hub. Each found NewAccessInfo is wrapped in an AccessoryNameEntry, and a NameTextWatcher bound
 * to that row's EditText fills in its name as the user types. Next checks that every name is
 * non-empty, builds a JSON array and sends addHubDevices. On success, sensors (type 1) go on to
 * AddAccessorySensorNameFragment and vents (type 2) to AccessoryLocationFragment. Other types
 * reload the device list, post an event and close. While a request runs, Next is disabled and the
 * rows show a progress bar through the adapter's loading flag.
 */
package com.cydedex.thermostat.accessory;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAccessoryNameFragment extends BaseFragment implements View.OnClickListener {

	private DeviceItem deviceItem;
	private int accessType;

	private ScrollableListView accessoryList;
	private LoadingBtn nextButton;
	private AccessoryNameAdapter adapter;

	/**
	 * Set through setAccessories before the views are built, because initViews iterates it. After
	 * a successful add it is passed unchanged to the next step.
	 */
	private List<NewAccessInfo> accessories;

	/** Set once the add request succeeded, so Next then only retries the device list reload. */
	private boolean devicesAdded = false;

	/**
	 * The keys match those read back in onCreate. The accessory list is not stored in the
	 * arguments, so setAccessories must be chained on separately.
	 */
	public static AddAccessoryNameFragment newInstance(DeviceItem item, int accessType) {
		AddAccessoryNameFragment fragment = new AddAccessoryNameFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		bundle.putInt("extra_access_type", accessType);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Names are trimmed by NameTextWatcher, so a row holding only spaces counts as empty. An
	 * untouched row still has name null, which also counts as empty.
	 */
	private boolean allNamesFilled() {
		List<AccessoryNameEntry> list = adapter.getItems();
		for (AccessoryNameEntry entry : list) {
			if (TextUtils.isEmpty(entry.name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds one object per entry, for example
	 * [{"physical_id":"A1","device_name":"Hall","device_type":10}]. It returns null as soon as any
	 * name is empty, and submitAccessories then sends nothing. An exception while building is only
	 * printed, and the array built so far is still returned.
	 */
	private String buildAccessoryJson() {
		JSONArray jsonArray = new JSONArray();
		try {
			List<AccessoryNameEntry> list = adapter.getItems();
			for (AccessoryNameEntry entry : list) {
				if (TextUtils.isEmpty(entry.name)) {
					return null;
				}

				JSONObject jsonItem = new JSONObject();
				jsonItem.put("physical_id", entry.accessoryInfo.physical_id);
				jsonItem.put("device_name", entry.name);
				jsonItem.put("device_type", entry.accessoryInfo.device_type);
				jsonArray.put(jsonItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	/**
	 * Disables Next first, so repeated taps cannot send the add twice. Next is enabled again only
	 * when the add or the reload fails.
	 */
	private void submitAccessories() {
        nextButton.setEnabled(false);

        if (devicesAdded) {
            adapter.showLoading();
            finishAddingDevices();
            return;
        }

        String accessJson = buildAccessoryJson();
        if (!TextUtils.isEmpty(accessJson)) {
            adapter.showLoading();

            DeviceRequests.addHubDevices(deviceItem.isNewPlatformDevice(), deviceItem.physical_id, 0, accessJson, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (!isActive()) {
                        return;
                    }

                    // Types 1 and 2 need one more setup screen and receive the same accessory
                    // list. Every other type is finished once the device list has been reloaded.
                    if (ResultUtils.isSuccess(result)) {
                        if (accessType == 1) {
                            replaceFragment(AddAccessorySensorNameFragment.newInstance(deviceItem, accessType).setAccessories(accessories), false);
                        } else if (accessType == 2) {
                            replaceFragment(AccessoryLocationFragment.newInstance(deviceItem, accessType).setAccessInfos(accessories), false);
                        } else {
                            // Recorded before the reload, so if the reload fails the next tap on
                            // Next skips the add and only reloads.
                            devicesAdded = true;
                            finishAddingDevices();
                        }
                    } else {
                        // Re-enables Next and hides the row spinners, so the user can edit the
                        // names and try again.
                        nextButton.setEnabled(true);
                        adapter.hideLoading();
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });

        }
	}

	/**
	 * Leaves only after the device list reload succeeds. If the reload fails, an error is shown
	 * and Next retries the reload.
	 */
	private void finishAddingDevices() {
		// 重新加载所有设备
		DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {

			// A non-success result goes to onReloadFailed, just as onFailure does, so the screen
			// stays open with Next enabled again.
			@Override
			public void onResult(int result, List<DeviceItem> succList) { if (!com.cydedex.config.ResultUtils.isSuccess(result)) { onReloadFailed(result); return; }
				EventBus.post(new EventMessage(338));
				finish();
			}

			public void onFailure(int result, boolean hasMore, List<DeviceItem> succList) {
				onReloadFailed(result);
			}

		});
	}

	/**
	 * Returns early once the fragment is inactive, because it touches the button, the adapter and
	 * a toast.
	 */
	private void onReloadFailed(int result) {
		if (!isActive()) {
			return;
		}
		nextButton.setEnabled(true);
		adapter.hideLoading();
		AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
	}

    /**
     * Returns this so the call can be chained onto newInstance.
     */
    public AddAccessoryNameFragment setAccessories(List<NewAccessInfo> accessories) {
    	this.accessories = accessories;
    	return this;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
    	if (accessType == 1) {
    		setTitle(R.string.txt_thermostat_add_accessory_sensor_1);
    	} else if (accessType == 2) {
    		setTitle(R.string.txt_thermostat_add_accessory_vent_1);
    	} else {
    		setTitle(R.string.title_adddev_add_accessory);
    	}
    }

    @Override
    protected void initViews() {
    	accessoryList = (ScrollableListView) findView(R.id.lv_device_list);
    	nextButton = (LoadingBtn) findView(R.id.btn_next);
    	nextButton.setOnClickListener(this);

    	// Each entry starts with name null, so every row opens empty and shows the physical id in
    	// its hint.
    	List<AccessoryNameEntry> nameList = new ArrayList<>();
    	for (NewAccessInfo accessInfo : accessories) {
    		nameList.add(new AccessoryNameEntry(accessInfo));
    	}

    	adapter = new AccessoryNameAdapter(getActivity(), nameList);
    	accessoryList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
            case R.id.btn_next: {
                if (allNamesFilled()) {
                	submitAccessories();
                } else {
                	AppUtil.showShortToastRes(R.string.txt_adddev_device_name_empty);
                }
                break;
            }
    		default:
    			break;
    	}
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
    	return inflater.inflate(R.layout.fragment_thermostat_add_accessory_name, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	deviceItem = (DeviceItem) serializeFromArguments("device_item");
    	accessType = intFromArguments("extra_access_type", 1);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Pairs a found accessory with the name the user typed. The adapter holds these same objects,
     * so what the watchers write is exactly what allNamesFilled and buildAccessoryJson read.
     */
    public static class AccessoryNameEntry {
    	public NewAccessInfo accessoryInfo;
    	public String name = null;

    	public AccessoryNameEntry(NewAccessInfo accessoryInfo) {
    		this.accessoryInfo = accessoryInfo;
    	}
    }

    /**
     * Stores the trimmed text in its entry after every edit; the other two callbacks are left
     * empty.
     */
    static class NameTextWatcher implements TextWatcher {

    	private AccessoryNameEntry entry;

		public NameTextWatcher(AccessoryNameEntry entry) {
    		this.entry = entry;
    	}

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count,
    			int after) {

    	}

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {

    	}

    	@Override
    	public void afterTextChanged(Editable s) {
			entry.name = s.toString().trim();
    	}

    }

    private class AccessoryNameAdapter extends BaseAdapter2<AccessoryNameEntry> {

    	public boolean loading = false;
    	/**
    	 * One watcher per entry, reused on every rebind, so an EditText can always remove exactly
    	 * the watcher it was given. Entries do not override equals, so lookups go by object
    	 * identity.
    	 */
    	final HashMap<AccessoryNameEntry, NameTextWatcher> entryWatchers = new HashMap<AccessoryNameEntry, NameTextWatcher>();

		public AccessoryNameAdapter(Context context, List<AccessoryNameEntry> entrys) {
			super(context, entrys, R.layout.devadd_item_name_ipc);
		}

		private NameTextWatcher getWatcher(AccessoryNameEntry entry) {
			NameTextWatcher watcher = null;
			if (entry != null) {
				if (entryWatchers.containsKey(entry)) {
					watcher = entryWatchers.get(entry);
				} else {
					watcher = new NameTextWatcher(entry);
					entryWatchers.put(entry, watcher);
				}
			}

			return watcher;
		}

		@Override
		public void convert(ViewHolder holder, AccessoryNameEntry entry, AccessoryNameEntry before) {
			// The spinner is updated on every bind. The rest runs only when the entry differs from
			// before, so the rebinds caused by showLoading and hideLoading leave typed text alone.
			holder.setVisibility(R.id.pbar_loading, loading ? View.VISIBLE : View.GONE);
			if (entry != before) {
				SimpleDraweeView previewPic = (SimpleDraweeView) holder.getView(R.id.iv_dev_icon);
				EditText nameEdit = (EditText) holder.getView(R.id.edit_name);
				if (TextUtils.isEmpty(entry.accessoryInfo.pic_url)) {
					previewPic.setActualImageResource(AccessItem.getAccIcon(entry.accessoryInfo.device_type));
				} else {
					ImageLoader.setViewImage(UrlUtil.buildImageUrl(entry.accessoryInfo.pic_url), previewPic);
				}
				nameEdit.setHint(getString(R.string.txt_adddev_devid_prefix, entry.accessoryInfo.physical_id));

				NameTextWatcher nameWatcher = getWatcher(entry);
				// The old watcher is removed before setText. Otherwise this entry's name would
				// also be written into the entry the view showed before.
				NameTextWatcher prev = (NameTextWatcher) nameEdit.getTag();
				if (prev != null) {
					nameEdit.removeTextChangedListener(prev);
				}
				nameEdit.setTag(nameWatcher);
				nameEdit.setText(entry.name);
				nameEdit.addTextChangedListener(nameWatcher);
			}
		}

		/**
		 * Notifies only when the flag actually changes, so repeated calls do not rebind the rows.
		 */
		public void showLoading() {
			if (!loading) {
				loading = true;
				notifyDataSetChanged();
			}
		}

		public void hideLoading() {
			if (loading) {
				loading = false;
				notifyDataSetChanged();
			}
		}

    }

}
