/*
 * Shows a list of discography entries fetched from the server and opens a detail screen for the
 * tapped entry. onCreateView inflates the layout, wires the list and starts a DataLoader whose
 * reply comes back on handler. A successful, non-empty reply is parsed into the shared beans list,
 * and then a fresh DiscoAdapter is set on the list. The adapter reads beans directly, so
 * parseResult must run before inflateViewData. A tap saves the list's scroll state before the
 * fragment is replaced, and the next inflateViewData on this instance restores it.
 */
package jp.valnovel.android.hsb.fragment.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileDiscoFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    private int y = 0;
    private ListView listView;
    private DiscoAdapter adapter;
    /**
     * Null until a reply with a non-empty discography array is parsed; the adapter treats null as
     * zero rows.
     */
    private List<ProfileDiscoBean> beans;
    private View contentView;
    private String url = MATConfig.PROFILE_TOP_DISCOGRAPHY;
    /**
     * Scroll state captured at the moment of a tap, so the position survives a later rebuild of
     * the adapter by this same instance.
     */
    private Parcelable state;
    
    /**
     * Bound to the looper of the thread that constructs the fragment. Only a success message
     * carrying non-empty text changes the list; every other message is ignored.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // 2000: data loaded successfully
            if (msg.what == MATConfig.MSG_SUCCESS)
            {
                if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString()))
                {
                    // Order matters: the adapter built next reads beans when it draws, so beans
                    // must be filled first.
                    parseResult(msg.obj.toString());
                    inflateViewData();
                }
            }
            return false;
        }
    });
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        title_res_id = R.string.profile_discography_title;
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.profile_disco_fragment_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        initComponent();
        String params = getUserTokenInfo();
        // The loader gets the handler, so its result arrives through handleMessage rather than as
        // a return value; params carries the user token info.
        DataLoader loader = new DataLoader(activity, url, handler);
        loader.setUseCahce(true);
        loader.execute(params);
        return contentView;
    }
    
    private void initComponent()
    {
        listView = (ListView) contentView.findViewById(R.id.profile_disco_listview);
        listView.setOnItemClickListener(this);
    }
    
    /**
     * One list row as read from the reply; parseResult requires all three keys in every entry.
     */
    private final class ProfileDiscoBean
    {
        public String discography_id;
        public String image;
        public String title;
    }
    
    /**
     * Copies status, top image and version fields into inherited fields, then builds a new beans
     * list from the discography array. A missing key or bad JSON throws and is caught silently: a
     * throw before the loop leaves beans as it was, while a throw inside the loop leaves a list
     * holding only the entries read so far.
     */
    private void parseResult(String value)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(value);
            if (jsonObject != null)
            {
                status = jsonObject.getString("status");
                top_img_url = jsonObject.getString("top_img_url");
                top_img_version = jsonObject.getString("top_img_version");
                version = jsonObject.getString("version");
                JSONArray diskObjs = jsonObject.getJSONArray("discography");
                // An empty array leaves the previous beans (or null) in place, so an empty reply
                // does not clear rows already shown.
                if (diskObjs != null && diskObjs.length() > 0)
                {
                    int len = diskObjs.length();
                    beans = new ArrayList<ProfileDiscoBean>();
                    for (int i = 0; i < len; i++)
                    {
                        JSONObject diskObj = diskObjs.getJSONObject(i);
                        ProfileDiscoBean bean = new ProfileDiscoBean();
                        bean.discography_id = diskObj.getString("discography_id");
                        bean.image = diskObj.getString("image");
                        bean.title = diskObj.getString("title");
                        beans.add(bean);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    
    public void onResume()
    {
        super.onResume();
    }
    
    private void inflateViewData()
    {
        adapter = new DiscoAdapter();
        listView.setAdapter(adapter);
        // Restored only after setAdapter, because the list needs its items before a saved position
        // can apply.
        if (state != null)
        {
            listView.onRestoreInstanceState(state);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        // Saved before leaving, so inflateViewData can put the list back where the user was.
        state = listView.onSaveInstanceState();
        // A row can only be tapped when getCount is above zero, so beans is non-null here.
        ProfileDiscoBean bean = (ProfileDiscoBean) adapter.getItem(pos);
        Fragment fragment = new ProfileDiscoDetailFragment();
        Bundle args = new Bundle();
        args.putString("discography_id", bean.discography_id);
        fragment.setArguments(args);
        ((MainActivity) getActivity()).replace(fragment);
    }

    private final class DiscoAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Null beans yields zero rows, so nothing is drawn before data arrives.
            return (beans != null) ? beans.size() : 0;
        }
        
        @Override
        public Object getItem(int position)
        {
            return (beans != null) ? beans.get(position) : null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // Child views are looked up once per new row; recycled rows reuse the holder stored as
            // the view's tag.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(R.layout.profile_disco_fragment_item_layout, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_disco_item_image);
                // The image height becomes dm.widthPixels minus twice the left padding, e.g. 1080
                // and 24 give 1032. Zero padding also passes the check, so the height is applied
                // to each new row.
                int padding = convertView.getPaddingLeft();
                if (padding >= 0)
                {
                    ViewGroup.LayoutParams ivLp = viewHolder.imageView.getLayoutParams();
                    ivLp.height = dm.widthPixels - padding * 2;
                    viewHolder.imageView.setLayoutParams(ivLp);
                }
                viewHolder.textView = (DTextView) convertView.findViewById(R.id.profile_disco_item_text);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Binding runs for new and recycled rows alike, so it overwrites whatever a recycled
            // row showed before.
            imageLoader.displayImage(beans.get(position).image, viewHolder.imageView, ImageLoadUtil.playerOptions);
            // String.valueOf turns a null title into the text "null" instead of throwing.
            viewHolder.textView.setText(String.valueOf(beans.get(position).title));
            return convertView;
        }
        
        private final class ViewHolder
        {
            public ImageView imageView;
            public DTextView textView;
        }
    }
}
