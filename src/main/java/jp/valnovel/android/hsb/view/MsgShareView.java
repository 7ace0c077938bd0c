/*
 * Builds a popup list of message actions (Facebook, Twitter, a Bad!/Boo! vote and Delete) and
 * reports the chosen row to a Messageable. The constructor fills the shared row list through
 * createDataList and removes rows based on the packed type, the user flag and the pay status. It
 * then inflates the layout and attaches MenuRowAdapter. The adapter reads the static
 * RoomChatActivity.reTime countdown to draw the vote row. Clicks check the network first, then
 * send a row code that does not depend on whether the Facebook row was removed.
 */
package jp.valnovel.android.hsb.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.util.NetWorkUtil;

public class MsgShareView extends BasePopupView {
    
    public static final int SHARE_TYPE_MY = 0;
    public static final int SHARE_TYPE_OTHER = 1;

    private LayoutInflater mLayoutInflater = null;

    private View view;
    private ListView listView;
    private MenuRowAdapter rowAdapter;
    /**
     * imageList and nameList are parallel arrays: index i of each forms one row. imageList entries
     * are also compared later to find the Facebook and vote rows.
     */
    private int[] imageList = {
            R.drawable.msg_fb_share_icon, R.drawable.msg_tw_share_icon,
            R.drawable.talk_bad_icon, R.drawable.del_flag_icon
    };
    private final String boo = "Boo!";
    private final String bad = "Bad!";
    private String[] nameList = new String[] {
            "Facebook", "Twitter", "Bad!", "Delete"
    };
    private ArrayList<DataHolder> list;
    private Messageable message;
    private int type;
    private boolean isBad = false;
    private Context context;

    public MsgShareView(Context context, Messageable msg, int type , boolean isBad , boolean isUser) {
        super(context);
        this.context = context;
        message = msg;
        this.isBad = isBad;
        // The argument packs two values: the upper 16 bits choose SHARE_TYPE_MY or
        // SHARE_TYPE_OTHER, and the lower 16 bits flag whether the Facebook row is dropped. For
        // example, (1 << 16) | 1 gives this.type = 1 and a lower half of 1.
        this.type = type >> 16;
        list = new ArrayList<MsgShareView.DataHolder>();
        // createDataList must run after this.type is set, because its switch reads the field,
        // while the raw argument is passed for the lower-half check.
        createDataList(type);
        // Unless pay status is 1 and isUser is true, the last row is removed: index 1 when
        // Facebook was already dropped, index 2 otherwise. For SHARE_TYPE_OTHER with a lower half
        // of 0, [Facebook, Twitter, Bad!] becomes [Facebook, Twitter].
        if(MATConfig.payStatus != 1 || !isUser){
            if(((type<<16)>>16) == 1){
                list.remove(1);
            }else{
                list.remove(2);
            }
        }
        mLayoutInflater = LayoutInflater.from(context);
        initInstance(context);
    }
    private void createDataList(int type){
        DataHolder holder = null;
        for(int i = 0 , size = imageList.length ; i < size ; i ++){
            holder = new DataHolder();
            holder.imageId = imageList[i];
            holder.title = nameList[i];
            list.add(holder);
        }
        // Starting from [Facebook, Twitter, Bad!, Delete], SHARE_TYPE_MY drops Bad! and
        // SHARE_TYPE_OTHER drops Delete; any other upper value keeps all four rows.
        switch(this.type){
            case SHARE_TYPE_MY:
                list.remove(2);
                break;
            case SHARE_TYPE_OTHER:
                list.remove(3);
                break;
        }
        // Shifting left and then right sign-extends the low 16 bits, so only a lower half exactly
        // equal to 1 drops the Facebook row.
        if(((type<<16)>>16) == 1){
            list.remove(0);
        }
    }

    private void initInstance(Context context)
    {
        view = mLayoutInflater.inflate(R.layout.share_layout, null);
        init();
        // 0xff0000 has a zero alpha byte, so this colour is fully transparent.
        view.setBackgroundColor(0xff0000);
        addView(view);
    }
    
    /**
     * Redraws every row so the vote row's countdown text shows the current
     * RoomChatActivity.reTime.
     */
    public void setReleaseTime(){
        rowAdapter.notifyDataSetChanged();
    }
    
    /**
     * Only stores the flag; the Bad!/Boo! title changes at the next redraw, for example after
     * setReleaseTime.
     */
    public void setIsBad(boolean isBad){
        this.isBad = isBad;
    }

    private void init()
    {
        listView = (ListView) view.findViewById(R.id.share_lsitview);
        rowAdapter = new MenuRowAdapter();
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                    long id)
            {
                // Without a connection no message is sent. The alert's positive button opens the
                // system wireless settings, and the other button only closes the dialog.
                if(!NetWorkUtil.isNetworkConnected(context)){
                    MATAlertDialog.showAlertDialog(MsgShareView.this.context,
                            null, R.string.error_3g_msg, R.string.error_3g_title,
                            new DialogInterface.OnClickListener() {
						@Override	
                                public void onClick(DialogInterface paramDialogInterface, int paramInt){
                                    Intent localIntent;
                                    // Above API level 10 the Wi-Fi settings action is used; older
                                    // releases need an explicit component for the settings app's
                                    // wireless screen.
                                    if (Build.VERSION.SDK_INT > 10)
                                        localIntent = new Intent(
                                                "android.settings.WIFI_SETTINGS");

                                    else{
                                        localIntent = new Intent();
                                        ComponentName localComponentName = new ComponentName(
                                                "com.android.settings",
                                                "com.android.settings.WirelessSettings");
                                        localIntent.setComponent(localComponentName);
                                        localIntent.setAction("android.intent.action.VIEW");
                                    }

                                    MsgShareView.this.context.startActivity(localIntent);
                                    paramDialogInterface.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt){
                                    paramDialogInterface.dismiss();
                                }
                            });
                }else{
                    // If the first row is not Facebook, positions shift by one so the codes match
                    // the full list: 0 Facebook, 1 Twitter, 2 the third row (Bad! for others'
                    // messages, Delete for one's own). With Facebook dropped, tapping Twitter at
                    // position 0 sends 1.
                    if(MsgShareView.this.list.get(0).imageId != imageList[0])
                        message.sendMessage(position + 1);
                    else
                        message.sendMessage(position);

                }

            }
        });
    }

    /**
     * Rows are recycled through ViewHolder tags, so each branch of getView resets the visibility
     * of the countdown views.
     */
    private class MenuRowAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View itemView = convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = mLayoutInflater.inflate(R.layout.msg_share_item_layout, null, false);

                holder.titleTv = (DTextView) itemView.findViewById(R.id.share_item_title);
                holder.logoIv = (ImageView) itemView.findViewById(R.id.share_item_logo);
                holder.bgIv = itemView.findViewById(R.id.share_item_bg);
                holder.badTipTv = (TextView) itemView.findViewById(R.id.share_item_bad_tip);
                holder.badTimeTv = (TextView) itemView.findViewById(R.id.share_item_bad_time);
                itemView.setTag(holder);
            }else{
                holder = (ViewHolder) itemView.getTag();
            }
            holder.titleTv.setText(list.get(position).title);
            holder.logoIv.setImageResource(list.get(position).imageId);
            // The vote row is found by its icon rather than its position, because removing rows
            // shifts positions.
            if(list.get(position).imageId == imageList[2]){
                // The countdown appears only on others' messages while reTime is positive.
                if(RoomChatActivity.reTime > 0 && type == SHARE_TYPE_OTHER){
                    holder.badTipTv.setVisibility(View.VISIBLE);
                    holder.badTimeTv.setVisibility(View.VISIBLE);
                    holder.badTimeTv.setText(formatTime());
                }else{
                    holder.badTimeTv.setVisibility(View.GONE);
                    holder.badTipTv.setVisibility(View.GONE);
                }
                // On others' messages the title reads Boo! while a countdown runs and isBad is
                // set, and Bad! otherwise.
                if(type == SHARE_TYPE_OTHER){
                    if(RoomChatActivity.reTime > 0 && isBad){
                        holder.titleTv.setText(boo);
                    }else{
                        holder.titleTv.setText(bad);
                    }
                    holder.titleTv.setTextColor(Color.BLACK);
                }
            }else{
                holder.badTimeTv.setVisibility(View.GONE);
                holder.badTipTv.setVisibility(View.GONE);
                holder.bgIv.setVisibility(View.GONE);
                holder.titleTv.setTextColor(Color.parseColor("#01a9d0"));
            }
            return itemView;
        }
        
        /**
         * Formats reTime seconds as two-digit minutes and seconds: 125 gives m = 2, s = 5 and
         * "02:05"; 45 gives "00:45"; 6000 gives "100:00", because 100 or more minutes print in
         * full.
         */
        private String formatTime(){
            StringBuilder sb = new StringBuilder();
            int m =  RoomChatActivity.reTime / 60;
            int s = RoomChatActivity.reTime % 60;
            if(m == 0){
                if(s < 10) sb.append("00:").append(0).append(s);
                else sb.append("00:").append(s);
            }else{
                if(m < 10){
                    if(s < 10) sb.append(0).append(m).append(":").append(0).append(s);
                    else sb.append(0).append(m).append(":").append(s);
                }else{
                    if(s < 10) sb.append(m).append(":").append(0).append(s);
                    else sb.append(m).append(":").append(s);
                }
            }
            return sb.toString();
        }

    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        DTextView titleTv;
        ImageView logoIv;
        TextView badTipTv;
        TextView badTimeTv;
        View bgIv;
    }

    class DataHolder
    {
        public int imageId;
        public String title;
        public boolean isSelect;
    }

    @Override
    protected void cleanViews()
    {
    }

}
