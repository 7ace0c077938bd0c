/*
 * Popup content listing the names of the app's effector settings. The adapter reads the names
 * once, when it is built, from the effector manager of the Valnovel_Test_P2 singleton. Tapping a
 * row passes its position to the Messageable, then calls MusicTopListWindow.dismissPopupWindow.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;

/**
 * 自己イフェクター選択ポップアップ
 */
public class EffectorSelectListView extends BasePopupView {

	private LayoutInflater mLayoutInflater = null;

	private View view;
	private ListView listView;

	private EffectorAdapter efAdapter;

	private Messageable message;

	public EffectorSelectListView(Context context, Messageable message) {
		super(context);
		this.message = message;
		// The inflater must exist before initInstance, which uses it to inflate the layout and,
		// later, the row views.
		mLayoutInflater = LayoutInflater.from(context);
		initInstance(context);
	}

	private void initInstance(Context context) {
		view = mLayoutInflater.inflate(R.layout.effector_select_fragment_layout, null);

		init();

		addView(view);
	}

	private void init() {
		listView = (ListView) view.findViewById(R.id.effectlist_lsitview);
		efAdapter = new EffectorAdapter();
		listView.setAdapter(efAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
				// The position is the index into the names list, in the order getEqSettingName
				// returned them.
				message.sendMessage(position);
				MusicTopListWindow.dismissPopupWindow();
			}
		});
	}

	/**
	 * イフェクター名描画アダプター
	 */
	private class EffectorAdapter extends BaseAdapter {

		List<String> efTitle = new ArrayList<String>();

		public EffectorAdapter(){

			Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
			// Replaces the empty initial list; the names are read only here.
			efTitle = app.getMyEffectorManager().getEqSettingName();
		}

		@Override
		public int getCount() {
			return efTitle.size();
		}

		@Override
		public Object getItem(int position) {
			return efTitle.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			// Row views are recycled: a new row is inflated and its title view cached only when
			// convertView is null.
			if (view == null) {
				holder = new ViewHolder();
				view = mLayoutInflater.inflate(R.layout.effector_select_item_layout, null, false);

				holder.titleTv = (DTextView) view.findViewById(R.id.effect_list_item_title);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.titleTv.setText(efTitle.get(position));

			return view;
		}
	}

	static class ViewHolder {
		DTextView titleTv;
	}

	@Override
	protected void cleanViews() {
	}
}
