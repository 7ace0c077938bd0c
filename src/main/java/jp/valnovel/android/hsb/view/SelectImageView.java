/*
 * A popup list with three rows, "Library", "Camera" and "Delete", each with its own icon. Rows are
 * built from two parallel arrays and drawn by an inner BaseAdapter. Tapping a row first checks the
 * network. When connected, the row's position is sent through the Messageable; when offline, an
 * alert offers to open the network settings. In both cases the static SelectImagePopupWindow is
 * then dismissed.
 */
package jp.valnovel.android.hsb.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.NetWorkUtil;

public class SelectImageView extends BasePopupView {

	public static final int DELETE_COMMENT = 0x000;
	private View view;
	private ListView listView;
	private MenuRowAdapter rowAdapter;
	private ArrayList<DataHolder> list;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * These two arrays are read by index together, so their order sets each row's position.
	 * imageList's length sets the row count, so nameList must be at least as long.
	 */
	private int[] imageList = { R.drawable.select_image_in_system, R.drawable.select_image_takle_photo, R.drawable.del_flag_icon };
	private String[] nameList = { "Library", "Camera", "Delete" };
	private Context context;
	private Messageable message;

	public SelectImageView(Context context, Messageable message) {
		super(context);
		this.context = context;
		this.message = message;
		list = new ArrayList<DataHolder>();
		// The rows must exist before initInstance creates the adapter.
		createDataList();
		mLayoutInflater = LayoutInflater.from(context);
		initInstance(context);
	}

	private void createDataList() {
		DataHolder data;
		int size = imageList.length;
		for (int i = 0; i < size; i++) {
			data = new DataHolder();
			data.imageId = imageList[i];
			data.title = nameList[i];
			list.add(data);
		}
	}

	@Override
	protected void cleanViews() {

	}

	private void initInstance(Context context) {
		view = mLayoutInflater.inflate(R.layout.share_layout, null);
		init();
		MATLog.i("count", rowAdapter.getCount() + "");
		addView(view);
	}

	private void init() {
		listView = (ListView) view.findViewById(R.id.share_lsitview);
		rowAdapter = new MenuRowAdapter();
		listView.setAdapter(rowAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// When offline, the tapped row is not sent at all. The alert's positive button
				// opens the settings.
				if (!NetWorkUtil.isNetworkConnected(context)) {
					// Offer to open the network settings
					MATAlertDialog.showAlertDialog(context, null, R.string.error_3g_msg, R.string.error_3g_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							// Above API level 10 the Wi-Fi settings action is used. At 10 and
							// below, the WirelessSettings component is started directly.
							if (Build.VERSION.SDK_INT > 10) {
								intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
							} else {
								intent = new Intent();
								ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
								intent.setComponent(component);
								intent.setAction("android.intent.action.VIEW");
							}
							context.startActivity(intent);
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				} else {
					// The position is the message: 0 for Library, 1 for Camera, 2 for Delete.
					message.sendMessage(position);
				}
				// Runs after either branch, so the popup closes even when the offline alert is
				// shown.
				SelectImagePopupWindow.dismissPopupWindow();
			}
		});
	}

	class DataHolder {
		public int imageId;
		public boolean isSelect;
		public String title;
	}

	static class ViewHolder {
		TextView titleTv;
		ImageView logoIv;
	}

	private class MenuRowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row reuses the ViewHolder stored in its tag, so findViewById only runs for
		 * newly inflated rows.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			view = convertView;
			if (convertView == null) {
				holder = new ViewHolder();
				view = mLayoutInflater.inflate(R.layout.msg_select_item_layout, null, false);
				holder.titleTv = (TextView) view.findViewById(R.id.share_item_title);
				holder.logoIv = (ImageView) view.findViewById(R.id.share_item_logo);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.titleTv.setText(list.get(position).title);
			// An imageId of 0 hides the logo instead of setting it.
			if (list.get(position).imageId != 0) {
				holder.logoIv.setImageResource(list.get(position).imageId);
			} else {
				holder.logoIv.setVisibility(View.GONE);
			}
			return view;
		}
	}

}
