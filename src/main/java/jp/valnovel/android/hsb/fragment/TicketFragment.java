/*
 * Shows the ticket-selling sites for one schedule and opens the chosen site in a browser.
 * onCreateView inflates the layout and sets up the list and adapter, then starts a DataLoader
 * request to "schedule/ticket" carrying the user token and the schedule id. The reply comes back
 * as a Message to the handler, which parses it into dataList and refreshes the adapter. dataList
 * is the single list shared by the parser and the adapter. A tap on a row opens that site's URL
 * and then posts an access record for the site, ignoring the reply.
 */
package jp.valnovel.android.hsb.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.Ticket;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.TicketResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;

/**
 * @ClassName: TicketFragment
 * @Description: チケット購入リストのFragment
 *
 */
public class TicketFragment extends BaseFragment implements View.OnClickListener {

	private View contentView;
	private ArrayList<Ticket> dataList = new ArrayList<Ticket>();
	/**
	 * Set only through the constructor and sent as schedule_id in the list request.
	 */
	private int scheduleId;
	private ListView listView = null;
	private TicketAdapter adapter = null;

	/**
	 * 通信を実施するためのHandler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.what;

			// Only a success message with a non-empty body is handled; a failure or an empty body
			// leaves the list as it was.
			if (result == MATConfig.MSG_SUCCESS) {
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					String resultString = String.valueOf(msg.obj);
					parseResult(resultString);
					inflateViewData();
				}
			}
		}
	};

	public TicketFragment(int schedule_id) {
		super();
		this.scheduleId = schedule_id;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title_res_id = R.string.account_ticket_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.ticket_fragment_layout,
				container, false);
		
		TouchDismissUtil.dismissTouchEvent(contentView);
		
		initComponents();

		// The request starts only after initComponents, so the adapter already exists when the
		// handler's parse step calls notifyDataSetChanged on it.
		DataLoader dataLoader = new DataLoader(activity,
				MATConfig.URL.concat("schedule/ticket"), handler);
		// Example: for scheduleId 42 the query is the token string followed by "&schedule_id=42".
		dataLoader.execute(getUserTokenInfo() + "&schedule_id=" + scheduleId);

		return contentView;
	}

	/**
	 * 画面の部品を初期化する
	 */
	private void initComponents() {
		listView = (ListView) contentView.findViewById(R.id.ticket_lsitview);
		// Both calls remove the list's own separators; each row draws its own bottom line instead,
		// and getView hides it on the last row.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		adapter = new TicketAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position indexes dataList directly, matching getItemId, which returns the
				// position itself.
				Ticket ticket = adapter.getItem(position);
				WebUtils.showBrowser(activity, ticket.getTicket_site_url());
				// The access record is sent after the browser is launched, and its empty listener
				// means the reply, success or not, changes nothing on screen.
				addHistory(ticket.getTicket_site_id());
			}
		});
	}

	/**
	 * チケット閲覧回数の書き込み
	 * 
	 * @param ticket_site_id
	 */
	private void addHistory(int ticket_site_id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ticket_site_id", String.valueOf(ticket_site_id));
		activity.getData(new ResponseListener() {

			@Override
			public void onResponse(String result) {
			}
		}, "schedule/access_ticket_site", params);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}

	/*
	 * チケットリストの取得を解析
	 */
	private void parseResult(String value) {
		TicketResponse res = GsonUtils.string2Obj(value, TicketResponse.class);
		if (res != null) {
			// The list is cleared and refilled in place because the adapter reads this same
			// object; a null parse result keeps the old rows.
			dataList.clear();
			dataList.addAll(res.getTicket());
			adapter.notifyDataSetChanged();
		}
	}

	private void inflateViewData() {
	}

	/**
	 * チケットリストデータアダプタ
	 */
	private class TicketAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater = null;

		public TicketAdapter() {
			mLayoutInflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Ticket getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			View v = convertview;
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				v = mLayoutInflater
						.inflate(R.layout.ticket_item_layout, null, false);

				holder.ticketIcon = (ImageView) v
						.findViewById(R.id.ticket_item_icon);
				holder.titleTv = (DTextView) v
						.findViewById(R.id.ticket_item_name);
				holder.lineView = v.findViewById(R.id.ticket_item_bt_line);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Ticket ticket = dataList.get(position);
			if (ticket != null) {
				// A type that parses to 1 selects the alternate icon; an empty type or any other
				// number gets the default icon. Both branches set an image because recycled rows
				// keep the previous one.
				if (!TextUtils.isEmpty(ticket.getType()) && Integer.parseInt(ticket.getType()) == 1) {
					holder.ticketIcon.setImageResource(R.drawable.ticket_peatix_icon);
				} else {
					holder.ticketIcon.setImageResource(R.drawable.ticket_icon);
				}
				holder.titleTv.setText(ticket.getTicket_site_name());
			}
			// Example with three tickets: rows 0 and 1 show the bottom line and row 2 hides it.
			// Visibility is set in both branches because a recycled row may carry the last row's
			// GONE state.
			if (position == getCount() - 1) {
				holder.lineView.setVisibility(View.GONE);
			} else {
				holder.lineView.setVisibility(View.VISIBLE);
			}
			return v;
		}
	}

	/**
	 * Stored in each row's tag so that a recycled row reuses its child views without calling
	 * findViewById again.
	 */
	static class ViewHolder {
		ImageView ticketIcon;
		DTextView titleTv;
		View lineView;
	}
}
