/*
 * Shows the ticket sales sites for one schedule and opens a site in the browser when its row is
 * tapped. The activity reads the schedule id from the intent and hosts a fragment that sends a
 * request to "schedule/ticket" through DataLoader when its view is built. The loader reports back
 * through the fragment's Handler. A success message with a non-empty body is parsed by Gson into a
 * TicketResponse, and its tickets replace the contents of dataList. That same list backs the
 * adapter that draws the rows and serves the click handler.
 */
package jp.valnovel.android.hsb.activity.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.dto.Ticket;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.TicketResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;

public class TicketActivity extends BackBaseActivity {

    private Fragment mFragment;

    /**
     * Stays -1 when the intent has no "scheduleId" extra, and the -1 is then sent unchanged as the
     * schedule_id of the request.
     */
    private int mScheduleId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText(getString(R.string.account_ticket_title));
        topImage.setVisibility(View.GONE);
        mScheduleId = getIntent().getIntExtra("scheduleId", -1);
        // A new activity object starts with a null field, so one fragment is built per activity
        // instance and gets the schedule id through its constructor, not through arguments.
        if (mFragment == null) {
            mFragment = new TicketFragment(mScheduleId);
        }
        replaceContent(R.id.back_container, mFragment);
    }

    class TicketFragment extends BaseFragment implements View.OnClickListener {

        public TicketFragment(int scheduleId) {
            this.scheduleId = scheduleId;
        }

        private View contentView;
        private int scheduleId;

        /**
         * Single backing list that parseResult fills and the adapter reads, so both always see the
         * same tickets.
         */
        private ArrayList<Ticket> dataList = new ArrayList<Ticket>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            contentView = inflater.inflate(R.layout.ticket_fragment_layout, container, false);
            TouchDismissUtil.dismissTouchEvent(contentView);
            initComponents();
            // The loader posts its outcome to the handler below; the query is the token info plus
            // the schedule id, so schedule 12 appends "&schedule_id=12".
            DataLoader dataLoader = new DataLoader(activity, MATConfig.URL + "schedule/ticket", handler);
            dataLoader.execute(getUserTokenInfo() + "&schedule_id=" + scheduleId);
            return contentView;
        }

        private ListView listView = null;
        private TicketAdapter adapter = null;

        private void initComponents() {
            listView = (ListView) contentView.findViewById(R.id.ticket_lsitview);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            adapter = new TicketAdapter();
            listView.setAdapter(adapter);
            // This is a plain ListView with no header row, so the click position indexes dataList
            // directly.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Ticket ticket = adapter.getItem(position);
                    WebUtils.showBrowser(activity, ticket.getTicket_site_url());
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    break;
            }
        }

        /**
         * Created without an explicit Looper, so it binds to the thread that builds the fragment,
         * which is the one running the activity's onCreate.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MATConfig.MSG_SUCCESS:
                        // Only MSG_SUCCESS with a non-null, non-empty body is handled; every other
                        // message leaves the list as it was.
                        if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                            parseResult(String.valueOf(msg.obj));
                            inflateViewData();
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        private void parseResult(String value) {
            // If Gson returns null, the previous tickets stay on screen; on success the list is
            // cleared before adding, so a reload replaces the tickets rather than appending them.
            TicketResponse res = GsonUtils.string2Obj(value, TicketResponse.class);
            if (res != null) {
                dataList.clear();
                dataList.addAll(res.getTicket());
                adapter.notifyDataSetChanged();
            }
        }

        private void inflateViewData() {

        }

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
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                ViewHolder holder = null;
                // A new row is inflated and its child views are cached in a ViewHolder tag only
                // when no recycled view is given; recycled rows reuse that tag.
                if (convertView == null) {
                    holder = new ViewHolder();
                    itemView = mLayoutInflater.inflate(R.layout.ticket_item_layout, null, false);
                    holder.ticketIcon = (ImageView) itemView.findViewById(R.id.ticket_item_icon);
                    holder.titleTv = (DTextView) itemView.findViewById(R.id.ticket_item_name);
                    itemView.setTag(holder);
                } else {
                    holder = (ViewHolder) itemView.getTag();
                }

                Ticket ticket = dataList.get(position);
                if (ticket != null) {
                    // The type string is parsed as an int, and the value 1 selects the alternate
                    // icon; an empty type, or any other number, falls back to the default ticket
                    // icon.
                    if (!TextUtils.isEmpty(ticket.getType()) && Integer.parseInt(ticket.getType()) == 1) {
                        holder.ticketIcon.setImageResource(R.drawable.ticket_peatix_icon);
                    } else {
                        holder.ticketIcon.setImageResource(R.drawable.ticket_icon);
                    }
                    holder.titleTv.setText(ticket.getTicket_site_name());
                }
                return itemView;
            }
        }
    }

    /**
     * Holds a row's icon and title views, kept in the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView ticketIcon;
        DTextView titleTv;
    }

}
