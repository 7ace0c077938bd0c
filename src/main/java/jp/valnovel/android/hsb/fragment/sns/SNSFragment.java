/*
 * Shows a list of social-network links fetched from the server. onCreateView sets up the list and
 * its adapter, then starts a DataLoader request to MATConfig.SNS_TOP with the user's token
 * parameters. The reply arrives in the handler, which parses it into an SnsResponse, refills
 * dataList with the entries that have a name and tells the adapter to redraw. The adapter reads
 * dataList directly, so both share that one list. Tapping a row opens its URL in a web view, and
 * the first opening also shows the SNS tutorial once.
 */
package jp.valnovel.android.hsb.fragment.sns;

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

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.dto.Sns;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.SnsResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.WebUtils;
import jp.valnovel.android.hsb.view.DTextView;

public class SNSFragment extends BaseFragment {

  private ListView listView;

  /**
   * The one list behind the adapter; only the handler changes it, and the adapter reads it for
   * counts, items and rows.
   */
  private ArrayList<Sns> dataList = new ArrayList<Sns>();
  private SnsAdapter adapter;
  private String url = MATConfig.SNS_TOP;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    title_res_id = R.string.sns_top_title;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.snsfragment_layout, container, false);
    TouchDismissUtil.dismissTouchEvent(contentView);

    this.initComponent(contentView);


    // A request is sent each time the view is created. Its results reach the handler below and
    // replace the contents of dataList.
    String params = this.getUserTokenInfo();
    DataLoader dataLoader = new DataLoader(activity, url, handler);
    dataLoader.execute(params);

    // Same once-only pattern as the settings screen: the flag defaults to true and is saved as
    // false after the tutorial has been shown.
    if (DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_sns", true)) {
      TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.SNS_FIREST_OPEN);
      DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_sns", false);
    }
    return contentView;
  }

  private void initComponent(View contentView) {
    listView = (ListView) contentView.findViewById(R.id.sns_lsitview);
    // A null divider plus zero height removes any separator line between rows.
    listView.setDivider(null);
    listView.setDividerHeight(0);
    adapter = new SnsAdapter(activity);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        Sns sns = adapter.getItem(position);
        // Rows without a URL do nothing on tap; otherwise the web view opens with an empty title.
        if (sns.getUrl() != null) {
          WebUtils.gotoWebView(activity, "", sns.getUrl());
        }
      }
    });
  }

  /**
   * Receives DataLoader's result; only a success message with a non-empty payload changes the
   * list, and anything else leaves the rows already shown.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      if (msg.what == MATConfig.MSG_SUCCESS) {// 成功
        if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {

          SnsResponse res = GsonUtils.string2Obj(String.valueOf(msg.obj), SnsResponse.class);

          // If parsing yields null or the status is not OK, dataList is left unchanged.
          if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
            // Clearing first keeps repeated loads from adding duplicates of the same entries.
            dataList.clear();
            int size = res.getSnss().size();
            for (int i = 0; i < size; i++) {
              // Entries with an empty or null name are dropped: a reply of three entries where one
              // has an empty name gives two rows.
              if (!TextUtils.isEmpty(res.getSnss().get(i).getName())) {
                dataList.add(res.getSnss().get(i));
              }
            }
            // Without this call the ListView would not pick up the new contents of dataList.
            adapter.notifyDataSetChanged();

          }
        }
      }
    }
  };


  /**
   * Holds a row's views so a recycled row skips the findViewById lookups.
   */
  static class ViewHolder {
    ImageView logoIv;
    DTextView titleTv;
  }

  private class SnsAdapter extends BaseAdapter {
    LayoutInflater mLayoutInflater;
    /**
     * Codes matched against each entry's link_type string to choose its logo.
     */
    private final int TypeFacebook = 1, TypeTwitter = 2, TypeInstagram = 3, TypeLine = 4,
            TypeVine = 5, TypeSina = 6;

    public SnsAdapter(BaseActivity mActivity) {
      mLayoutInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public int getCount() {
      return dataList.size();
    }

    @Override
    public Sns getItem(int position) {
      return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row position doubles as the item id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View itemView = convertView;

      // A fresh row is inflated only when none is offered for reuse; its holder is stored as the
      // view's tag and read back when the row is reused.
      if (convertView == null) {
        holder = new ViewHolder();
        itemView = mLayoutInflater.inflate(R.layout.sns_item_layout, null, false);
        holder.logoIv = (ImageView) itemView.findViewById(R.id.sns_logo);
        holder.titleTv = (DTextView) itemView.findViewById(R.id.sns_title);
        itemView.setTag(holder);
      } else {
        holder = (ViewHolder) itemView.getTag();
      }

      Sns sns = dataList.get(position);
      if (sns != null) {
        holder.titleTv.setText(sns.getName());
        String type = sns.getLink_type();
        if (type != null && !TextUtils.isEmpty(type)) {
          // The string is parsed as a number and mapped to a logo, so "3" shows the Instagram
          // logo; any code other than 1 to 5 sets no image here.
          switch (Integer.parseInt(type)) {
            case TypeFacebook:
              holder.logoIv.setImageResource(R.drawable.account_setting_facebook);
              break;
            case TypeTwitter:
              holder.logoIv.setImageResource(R.drawable.account_setting_twitter);
              break;
            case TypeInstagram:
              holder.logoIv.setImageResource(R.drawable.sns_instagram);
              break;
            case TypeLine:
              holder.logoIv.setImageResource(R.drawable.sns_line);
              break;
            case TypeVine:
              holder.logoIv.setImageResource(R.drawable.sns_vine);
              break;
          }
        }
      }

      return itemView;
    }

  }

}
