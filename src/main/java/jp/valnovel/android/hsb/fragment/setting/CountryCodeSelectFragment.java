/*
 * Shows a list of countries read from the app assets and hands the one the user taps back to the
 * caller. The list is loaded once in onCreate into dataList, which the inner adapter reads for
 * every row, and the row that matches the country passed to the constructor gets a check mark. A
 * tap passes that row's Country to the Callback and then goes back, as do the back button and the
 * back key.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment.TelSetType;

public class CountryCodeSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View contentView;
    private ListView countryCodeListView;
    private ArrayList<Country> dataList;
    private SetPhoneNumberFragment.TelSetType mType;
    private Country mCountry;
    private Callback mCallback;

    /**
     * callback and currentCountry may be null: a null callback means a tap only goes back, and a
     * null country means no row is marked.
     */
    public CountryCodeSelectFragment(Callback callback, SetPhoneNumberFragment.TelSetType type, Country currentCountry) {
        mCallback = callback;
        mType = type;
        mCountry = currentCountry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the view exists, so the adapter set in initComponent already has its rows.
        getCountryData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.country_code_select_layout, container, false);
        initComponent(contentView);
        // As on the certification screen, in-app types hide the title bar and set title_res_id
        // instead.
        if (mType == TelSetType.APP_REGIST || mType == TelSetType.APP_TRANSFER || mType == TelSetType.APP_UPDATE_TEL) {
            // アプリ内からの遷移時はタイトルバーを非表示
            title_res_id = R.string.select_country;
            contentView.findViewById(R.id.title_bar).setVisibility(View.GONE);
        }
        return contentView;
    }

    private void initComponent(View view) {
        countryCodeListView = (ListView) contentView.findViewById(R.id.country_code_list);
        contentView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        countryCodeListView.setAdapter(new CountryCodeAdapter());
        countryCodeListView.setOnItemClickListener(this);
        // Keyのイベント
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // 画面遷移
                    activity.onBackPressed();
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    break;
                default:
                    break;
                }
                // Returning false lets the key event go on to other handlers after this one.
                return false;
            }
        });
    }

    // 各行は「国名#国番号」の形式
    private void getCountryData() {
        // Each line is split at its first '#': "Japan#81" gives name "Japan" and code "81". A line
        // without '#' makes indexOf return -1 and substring throw StringIndexOutOfBoundsException,
        // which the IOException catch does not handle; on an IOException the list keeps the rows
        // read so far, possibly none.
        dataList = new ArrayList<Country>();
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(activity.getAssets()
                    .open("CountryCode.txt")));
            String oneLine = br.readLine();
            while (oneLine != null) {
                Country country = new Country();
                country.name = oneLine.substring(0, oneLine.indexOf('#'));
                country.code = oneLine.substring(oneLine.indexOf('#') + 1, oneLine.length());
                dataList.add(country);
                oneLine = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one row's views in the row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView countryName;
        TextView countryCode;
        ImageView countrySelected;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mCallback != null) {
            // The callback runs before going back, so the caller receives the choice while this
            // screen is still shown.
            mCallback.call((Country) ((Adapter) parent.getAdapter()).getItem(position));
        }
        activity.onBackPressed();
    }

    /**
     * Country bean.
     */
    public class Country {
        /**
         * Package-private fields, read directly by the adapter and by callers in this package.
         */
        String name;
        String code;
    }

    class CountryCodeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Country getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            ViewHolder holder;
            // A null convertView means a new row must be inflated; otherwise the recycled row and
            // its holder are reused.
            if (convertView == null) {
                itemView = LayoutInflater.from(activity).inflate(R.layout.country_code_item_view, null);
                holder = new ViewHolder();
                holder.countryName = (TextView) itemView.findViewById(R.id.item_country_name);
                holder.countryCode = (TextView) itemView.findViewById(R.id.item_country_code);
                holder.countrySelected = ((ImageView) itemView.findViewById(R.id.item_selected));
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }
            holder.countryName.setText(getItem(position).name);
            holder.countryCode.setText(getItem(position).code);
            // Both code and name must match, so a different country with the same code is not
            // marked; every row sets the mark either way, because a recycled row may still show
            // its old state.
            if (mCountry != null && mCountry.code.equals(getItem(position).code)
                    && mCountry.name.equals(getItem(position).name)) {
                holder.countrySelected.setVisibility(View.VISIBLE);
            } else {
                holder.countrySelected.setVisibility(View.INVISIBLE);
            }
            return itemView;
        }

    }

    /**
     * Callback.
     */
    public interface Callback {
        /**
         * Receives the chosen country from onItemClick.
         */
        void call(Country country);
    }
}
