/*
 * Shows a popup list of five fixed room or talk categories and reports which one was tapped. The
 * constructor picks the title set and styling resources, then inflates the list layout and
 * attaches MenuRowAdapter to it. A tap plays a click sound, sends the row position through the
 * Messageable callback and closes the popup window.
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
import android.widget.TextView;

import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ThemeHelper;

public class TalkTopListView extends BasePopupView {
	private View view;
	private LayoutInflater mLayoutInflater = null;
	private ListView listView;
	/**
	 * The two arrays are parallel, so a position means the same category in either set, e.g. 2 is
	 * the friends' room or the friends' talk.
	 */
	private final String[] roomTitles = {"All Room", "Artist Room","Artist's Friends' Room","My Room","Favorite Room"};
	private final String[] talkTitles = {"All Talk", "Artist Talk","Artist's Friends' Talk","My Talk","Favorite Room Talk"};
	private String[] titles;
	
	private MenuRowAdapter rowAdapter;
	private Messageable message;
	private int arrowId  = 0;
	private int itemBg = 0;
	public TalkTopListView(Context context,Messageable message, int arrowId,int itemBg,boolean isRoom) {
		super(context);
		this.message = message;
		this.arrowId = arrowId;
		this.itemBg = itemBg;
		if(isRoom){
			titles = roomTitles;
		}
		else {
			titles = talkTitles;
		}
		mLayoutInflater = LayoutInflater.from(context);
		initInstance(context);
	}

	
	private void initInstance(Context context) {
		view = mLayoutInflater.inflate(R.layout.musictop_fragment_layout, null);
		init();
		this.addView(view);
	}
	
	private void init(){
		listView = (ListView)view.findViewById(R.id.musictop_lsitview);
		rowAdapter = new MenuRowAdapter();
		listView.setAdapter(rowAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_PLAYLIST_BUTTON);
				
				// The receiver gets the raw row index, 0 to 4, in the order of the title arrays.
				message.sendMessage(position);
				MusicTopListWindow.dismissPopupWindow();

			}
		});
	}
	
	private class MenuRowAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no data object; they are identified by position alone, which getItemId
			// also returns.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Background, text colour and arrow icon are applied only when a row is first
			// inflated; recycled rows keep them and just get a new title, so changing itemBg,
			// arrowId or the theme later would not restyle rows already built.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.musictop_item_layout, null, false);
				convertView.findViewById(R.id.mradio_item_layout).setBackgroundResource(itemBg);
				holder.titleTv = (TextView)convertView.findViewById(R.id.musictop_item_title);
				holder.titleTv.setTextColor(ThemeHelper.getInstance().getThemeColor());
				holder.arrowIv = (ImageView)convertView.findViewById(R.id.mradio_item_arrow);
				holder.arrowIv.setImageResource(arrowId );
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.titleTv.setText(titles[position]);

			return convertView;
		}
		
		
		
	}
	
	
	/**
	 * Holds a row's views in its tag so recycled rows skip findViewById.
	 */
	static  class ViewHolder{
		TextView titleTv;
		ImageView arrowIv;
		
	}


	@Override
	protected void cleanViews() {
		
	}

}
