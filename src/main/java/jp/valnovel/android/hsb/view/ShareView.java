/*
 * Builds a popup body from share_layout, with one list row for each entry of imageList and
 * nameList, filled by the inner ShareAdapter. A tapped row's position reaches the Messageable only
 * when NetWorkUtil finds a network. SharePopupWindow is dismissed either way, so an offline tap
 * closes the popup while the no-network dialog shows.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.NetWorkUtil;

/**
 * The share list shown in SharePopupWindow on detail screens: Facebook and Twitter. A tap, when the
 * network is up, sends the row to the caller's Messageable (0 Facebook, 1 Twitter), which does
 * the sharing, and closes the popup.
 */
public class ShareView extends BasePopupView {

	/**
	 * imageList and nameList are parallel; the row position is the message sent.
	 */
	private int[] imageList = { R.drawable.msg_fb_share_icon, R.drawable.msg_tw_share_icon };
	/**
	 * getCount uses imageList's length, so nameList must be at least as long, or getItem and
	 * getView index past its end.
	 */
	private String[] nameList = { "Facebook", "Twitter" };

	private final Context context;
	private final Messageable message;
	private final LayoutInflater mLayoutInflater;

	public ShareView(Context context, Messageable message) {
		super(context);
		this.context = context;
		this.message = message;
		mLayoutInflater = LayoutInflater.from(context);
		View view = mLayoutInflater.inflate(R.layout.share_layout, null);
		ListView listView = (ListView) view.findViewById(R.id.share_lsitview);
		listView.setAdapter(new ShareAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Without a network the helper shows its dialog and nothing is shared.
				if (NetWorkUtil.checkNetworkWithDialog(ShareView.this.context)) {
					ShareView.this.message.sendMessage(position);
				}
				// Runs even when the network check failed.
				SharePopupWindow.dismissPopupWindow();
			}
		});
		addView(view);
	}

	private class ShareAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageList.length;
		}

		@Override
		public Object getItem(int position) {
			return nameList[position];
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id and as the message value.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// The hiding is done only when a row is inflated. A recycled row keeps those parts
			// hidden, and only its title and logo are reset for the new position.
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.msg_share_item_layout, null, false);
				// The row layout is shared with MsgShareView; its "Bad!" parts stay hidden here.
				view.findViewById(R.id.share_item_bg).setVisibility(View.GONE);
				view.findViewById(R.id.share_item_bad_tip).setVisibility(View.GONE);
				view.findViewById(R.id.share_item_bad_time).setVisibility(View.GONE);
			}
			((DTextView) view.findViewById(R.id.share_item_title)).setText(nameList[position]);
			((ImageView) view.findViewById(R.id.share_item_logo)).setImageResource(imageList[position]);
			return view;
		}
	}
}
