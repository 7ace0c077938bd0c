/*
 * Shows a fixed five-entry music menu in a popup view. Tapping a row plays a click sound, sends
 * the row position to the Messageable and closes the popup held by MusicTopListWindow. The arrow
 * image and the row background come from the constructor, and the title colour comes from
 * ThemeHelper.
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
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ThemeHelper;

public class MusicTopListView extends BasePopupView {

    private LayoutInflater mLayoutInflater = null;

    private View view;
    private ListView listView;
    private MenuRowAdapter rowAdapter;
    private Messageable message;
    private int arrowId;
    private int itemBg;

    /**
     * arrowId and itemBg are drawable resource ids applied to each row when it is first inflated.
     */
    public MusicTopListView(Context context, Messageable msg,int arrowId, int itemBg) {
        super(context);
        message = msg;
        this.arrowId = arrowId;
        this.itemBg = itemBg;
        mLayoutInflater = LayoutInflater.from(context);
        initInstance(context);
    }
    
    private void initInstance(Context context) {
        view = mLayoutInflater.inflate(R.layout.musictop_fragment_layout, null);
        init();
        addView(view);
    }
    
    private void init(){
        listView = (ListView) view.findViewById(R.id.musictop_lsitview);
        rowAdapter = new MenuRowAdapter();
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position,
                long id) {
            HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_PLAYLIST_BUTTON);
            // Positions map to titles: 0 My Playlist, 1 Music List, 2 Live List, 3 Off Vocal List,
            // 4 Demo.
            message.sendMessage(position);
            // Closes the popup that MusicTopListWindow last showed; if none was shown, the call
            // does nothing.
            MusicTopListWindow.dismissPopupWindow();
        }
        });
    }
    
    
    private class MenuRowAdapter extends BaseAdapter{
        
        
        String[] titles = new String[]{"My Playlist" , "Music List" , "Live List" , "Off Vocal List" , "Demo"};

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows have no data objects, so null is returned and only the position identifies a
            // row.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = mLayoutInflater.inflate(R.layout.musictop_item_layout, null, false);
                // The background, the theme colour and the arrow are the same for every row, so
                // they are set only on fresh inflation and recycled rows keep them; only the title
                // is bound again below.
                itemView.findViewById(R.id.mradio_item_layout).setBackgroundResource(itemBg);
                holder.titleTv = (DTextView) itemView.findViewById(R.id.musictop_item_title);
                holder.titleTv.setTextColor(ThemeHelper.getInstance().getThemeColor());
                holder.arrowIv = (ImageView) itemView.findViewById(R.id.mradio_item_arrow);
                holder.arrowIv.setImageResource(arrowId);
                itemView.setTag(holder);
            }else{
                holder = (ViewHolder) itemView.getTag();
            }
            holder.titleTv.setText(titles[position]);
            return itemView;
        }
        
    }
    
    static class ViewHolder
    {
        DTextView titleTv;
        ImageView arrowIv;
    }

    @Override
    protected void cleanViews() {
    }

}
