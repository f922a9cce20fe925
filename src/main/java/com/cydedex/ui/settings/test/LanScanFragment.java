/*
 * Lists LAN devices found by the server engine's scan and lets the user probe one over a raw
 * socket. initView wires up the refresh button and the list, then starts a scan. startScan shows
 * the loading view and, when the callback arrives, refills the shared devices list. Both the
 * adapter and the item-click handler read that list by position. Tapping a row passes that entry
 * to probeDevice, which opens a blocking TCP connection on a background AsyncTask, sends a short
 * binary request and logs each text line the device returns.
 */
package com.cydedex.ui.settings.test;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.AsyncTaskRunner;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LanScanFragment extends BaseFragment {
	private ListView listView;
	private LanDevAdapter adapter;
	/**
	 * The fragment owns this single list instance. The adapter reads it, and scan results are
	 * copied into it in place, so list positions and click positions refer to the same entries.
	 */
	private ArrayList<AddDevInfo> devices;
	private TextView refreshView;

	@Override
	protected void initView() {
		// 初始化标题栏
		setTitle("局域网扫描");

		refreshView = (TextView) findView(R.id.tv_refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startScan();
			}
		});

		// 初始化视图
		listView = (ListView) findView(R.id.list_view);
		bindLoadingView(listView);

		devices = new ArrayList<AddDevInfo>();
		adapter = new LanDevAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.logLocation();
				// The position comes from the adapter, which is backed by this same devices list,
				// so it indexes the row that was tapped.
				AddDevInfo device = devices.get(position);
				probeDevice(device);
			}
		});
		startScan();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.test_fragment_setting_lan_scan, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	private void probeDevice(final AddDevInfo device) {
		// 创建socket链接
		// 阻塞连接
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				Socket socket = null;
				try {
					Logger.logLocation();
					socket = new Socket(device.ip, device.port);
					DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
					int mStartCode = 0xaaaa5555;
					outputStream.write(mStartCode);
					int mPacketId = 0;
					outputStream.write(mPacketId);
					int mVersion1 = 0;
					outputStream.writeByte(mVersion1);
					int mVersion2 = 1;
					outputStream.writeByte(mVersion2);
					char m_single_cmd = 0x9636;// 单条命令ID
					outputStream.writeChar(m_single_cmd);
					outputStream.flush();
					Logger.info("write over");
					InputStream is = socket.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = br.readLine()) != null) { // 如果服务端信息没有发完,程序会一直卡在这里,等待服务端信息发送完!!!
						Logger.info("socket_content = " + line);
					}
					Logger.info("end -- socket_content = " + line);
					// Reader and streams are closed here only on the success path; the finally
					// block closes the socket in every case, including after an IOException.
					br.close();
					is.close();
					outputStream.close();
					return line;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					AsyncTaskRunner.closeQuietly(socket);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// The result is not used, so the probe's only output is the log.
				super.onPostExecute(result);
			}
		}.execute();
	}

	private BluetoothHelper lanScanner;

	private void startScan() {
		if (null == lanScanner) {
			lanScanner = new BluetoothHelper();
		}

		showLoading();
		ServerEngine.getInstance().scanLanDevices(new ServerEngine.ScanResultCallback() {
			@Override
			public void onScanResult(List<AddDevInfo> devInfos, String content) {
				// The callback can arrive after the fragment has gone away; returning early keeps
				// it from touching released views.
				if (!isActive())
					return;
				Logger.info("content = " + content);
				// Clearing and refilling keeps the same list object, so the adapter only needs
				// notifyDataSetChanged rather than a new adapter.
				devices.clear();
				devices.addAll(devInfos);
				adapter.notifyDataSetChanged();
				// 处理空数据加载视图
				if (null != devInfos && devInfos.size() > 0) {
					finishLoading(false);
				} else {
					finishLoading(true);
				}
			}
		});
	}

	// view holder
	private class ViewHolder {
		/**
		 * Holds the row's text views so a recycled row skips repeated findViewById lookups; it is
		 * stored as the row view's tag.
		 */
		TextView physicalIdView;
		TextView ipView;
		TextView portView;
		TextView skuView;
		TextView channelCountView;
	}

	// adapter
	private class LanDevAdapter extends BaseAdapter {

		/**
		 * Backed directly by the fragment's devices list; item ids are simply the positions.
		 */
		@Override
		public AddDevInfo getItem(int position) {
			return devices.get(position);
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A null convertView means no row is available for reuse, so one is inflated and its
			// holder attached as the tag; otherwise the holder saved earlier is read back.
			if (convertView == null)
			{
				convertView = View.inflate(context, R.layout.test_item_lan_scan, null);
				holder = new ViewHolder();

				holder.physicalIdView = (TextView) convertView.findViewById(R.id.tv_physical_id);
				holder.ipView = (TextView) convertView.findViewById(R.id.tv_ip);
				holder.portView = (TextView) convertView.findViewById(R.id.tv_port);
				holder.skuView = (TextView) convertView.findViewById(R.id.tv_sku);
				holder.channelCountView = (TextView) convertView.findViewById(R.id.tv_channel_count);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// getItem returns AddDevInfo, which is assigned to LanDevInfo here. Port and channel
			// count are converted to strings because setText with an int would be treated as a
			// resource id.
			LanDevInfo item = getItem(position);
			holder.physicalIdView.setText(item.device_id);
			holder.ipView.setText(item.ip);
			holder.portView.setText(String.valueOf(item.port));
			holder.skuView.setText(item.devModel);
			holder.channelCountView.setText(String.valueOf(item.channel_count));

			return convertView;
		}
	}

}
