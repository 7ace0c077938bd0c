/*
 * Popup content listing one menu row, an icon with the label Delete, built from the parallel
 * imageList and nameList arrays. A tap first checks connectivity. Without a network it shows a
 * dialog whose positive button opens the system Wi-Fi settings; otherwise it passes the tapped
 * position to the Messageable. Either way the tap then dismisses the popup held by
 * DeletePopupWindow.
 */
package jp.valnovel.android.hsb.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.NetWorkUtil;

/**
 * 删除时候的弹出框
 */
public class DeleteView extends BasePopupView {
	/**
	 * Equals the index of the only row, which is the position sent when Delete is tapped.
	 */
	public static final int DELETE_COMMENT = 0;
	private LayoutInflater mLayoutInflater = null;

	private int[] imageList = new int[] { R.drawable.del_flag_icon };

	private String[] nameList = new String[] { "Delete" };

	private View view;
	private ListView listView;

	private MenuRowAdapter rowAdapter;

	private ArrayList<DataHolder> list;

	private Messageable message;

	private Context context;

	public DeleteView(Context context, Messageable message) {
		super(context);
		this.context = context;
		this.message = message;
		// The list and the inflater are set before initInstance, which inflates the layout and
		// builds the adapter that reads the list.
		list = new ArrayList<DeleteView.DataHolder>();
		createDataList();
		mLayoutInflater = LayoutInflater.from(context);
		initInstance(context);
	}

	private void createDataList() {
		// The row count comes from imageList, so nameList must be at least as long; entry i of
		// each array makes row i.
		int len = imageList.length;
		for (int i = 0; i < len; i++) {
			DataHolder data = new DataHolder();
			data.imageId = imageList[i];
			data.title = nameList[i];
			list.add(data);
		}
	}

	private void initInstance(Context context) {
		// share_layout is inflated without a parent and then added as this view's only child.
		view = mLayoutInflater.inflate(R.layout.share_layout, null);

		init();
		// init must run first, because it creates rowAdapter.
		MATLog.i("count", rowAdapter.getCount() + "");

		addView(view);
	}

	private void init() {
		listView = (ListView) view.findViewById(R.id.share_lsitview);

		rowAdapter = new MenuRowAdapter();

		listView.setAdapter(rowAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
				//检查网络是否已连接
				if (!NetWorkUtil.isNetworkConnected(context)) {
					// Without a network the message is not sent, and the user is offered the Wi-Fi
					// settings instead.
					MATAlertDialog.showAlertDialog(context, null, R.string.error_3g_msg,
					        R.string.error_3g_title, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// API 11 and later use the public Wi-Fi settings action; older
								// versions open the settings app's WirelessSettings screen
								// directly by component name.
								Intent intent ;
								
								//判断手机系统的版本  即API大于10 就是3.0或以上版本  
								if(Build.VERSION.SDK_INT>10){
								    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
								}else{
								    intent = new Intent();
								    ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
								    intent.setComponent(component);
								    intent.setAction("android.intent.action.VIEW");
								}
								context.startActivity(intent);   // 打开系统wifi设置界面
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				} else {
					message.sendMessage(position);
				}
				// Runs on both branches, so the popup closes before the dialog is answered.
				DeletePopupWindow.dismissPopupWindow();
			}
		});
	}

	class DataHolder {
		public int imageId;
		public boolean isSelect;
		public String title;
	}

	@Override
	protected void cleanViews() {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when convertView is null. The text and icon are then rebound for the position
			// every time.
			if (view == null) {
				holder = new ViewHolder();
				view = mLayoutInflater.inflate(R.layout.msg_share_item_layout, null, false);

				holder.titleTv = (DTextView) view.findViewById(R.id.share_item_title);
				holder.logoIv = (ImageView) view.findViewById(R.id.share_item_logo);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			
			holder.titleTv.setText(list.get(position).title);
			holder.logoIv.setImageResource(list.get(position).imageId);

			return view;
		}

	}

	static class ViewHolder {
		DTextView titleTv;
		ImageView logoIv;
	}
}
