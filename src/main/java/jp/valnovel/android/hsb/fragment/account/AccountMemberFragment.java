/*
 * Shows the membership screen and runs the join-member and restore-purchase flows through one
 * ValnovelPurchase helper. That helper reports back through myHandler. onResume calls resetUI,
 * which reads MATConfig.payStatus and either locks both buttons behind a member image or makes
 * this fragment their click listener. The first tap on either button creates the helper in mode 0
 * (join) or 1 (restore), and later taps call purchaseItem or queryInventory on that same helper.
 * Activity results are passed to the helper, and onDestroy calls its onDestory.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.purchase.ValnovelPurchase;
import jp.valnovel.android.hsb.util.DeviceUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

/**
 * Membership screen. The join and restore buttons both go through one ValnovelPurchase helper, which
 * reports back to myHandler.
 */
public class AccountMemberFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so every instance shares the flag and it outlives the fragment. Only myHandler sets
     * it, and nothing here clears it.
     */
    public static boolean isAccountMember = false;
    public static final String ACCOUNT_MEMBER_FRAGMENT = "account_member_fragment";
    private ValnovelPurchase purchase;
    private ImageView joinMember;
    private Button restore;
    /**
     * The lint suppression covers the anonymous Handler, which keeps a reference to this fragment
     * while messages are pending.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A what of 0 counts as success and any other code is ignored. resetUI reads
            // MATConfig.payStatus rather than this flag, so the buttons only switch to the member
            // state if payStatus is already 1.
            if (msg.what == 0) {
                isAccountMember = true;
                resetUI();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_res_id = R.string.account_memeber_title;
        Tracker t = MATConfig.TRACKER;
        // Sends one analytics event each time the fragment is created, with category and action
        // taken from string resources and no label.
        t.send(new HitBuilders.EventBuilder()
                .setCategory(MATConfig.RES.getString(R.string.ga_event_registration))
                .setAction(MATConfig.RES.getString(R.string.ga_action_registration))
                .setLabel(null).build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.account_member_fragment_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        joinMember = (ImageView) contentView.findViewById(R.id.iv_account_member_join);
        restore = (Button) contentView.findViewById(R.id.btn_check_purchase);
        View tipsView = contentView.findViewById(R.id.member_tips);
        ViewGroup.LayoutParams params = tipsView.getLayoutParams();
        // The tips image is sized per language: 320 dp wide, with a height of 457 dp for Japanese
        // and 564 dp otherwise, converted to pixels for this device.
        if (DeviceUtil.isJa(activity)) {
            params.height = UnitConvertUtils.dip2px(activity, 457);
            params.width = UnitConvertUtils.dip2px(activity, 320);
            tipsView.setLayoutParams(params);
            tipsView.setBackgroundResource(R.drawable.account_member_tips_jp);
        } else {
            params.height = UnitConvertUtils.dip2px(activity, 564);
            params.width = UnitConvertUtils.dip2px(activity, 320);
            tipsView.setLayoutParams(params);
            tipsView.setBackgroundResource(R.drawable.account_member_tips);
        }
        return contentView;
    }

    private void resetUI() {
        // A payStatus of 1 counts as a member: listeners are removed as well as the views
        // disabled, so taps cannot reach onClick. Any other value attaches the listeners, and
        // since they are set only here, the buttons do nothing until resetUI first runs.
        if (MATConfig.payStatus == 1) {
            joinMember.setImageDrawable(MATBitmapFactory.getDrawable(activity, R.drawable.member, null));
            joinMember.setOnClickListener(null);
            joinMember.setEnabled(false);
            restore.setOnClickListener(null);
            restore.setEnabled(false);
        } else {
            restore.setOnClickListener(this);
            joinMember.setOnClickListener(this);
            joinMember.setImageDrawable(MATBitmapFactory.getDrawable(activity, R.drawable.account_top_video_share, null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the status every time the screen returns, for example after the billing flow
        // comes back.
        resetUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_account_member_join:
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_M_MEMBER);
                // One helper is created and then reused for both buttons. Its construction mode
                // depends on which button was tapped first, and later taps call the matching
                // method on that same instance.
                if (purchase == null) {
                    purchase = new ValnovelPurchase(getActivity(), myHandler, 0);
                } else {
                    purchase.purchaseItem();
                }
                break;
            case R.id.btn_check_purchase:
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                if (purchase == null) {
                    purchase = new ValnovelPurchase(getActivity(), myHandler, 1);
                } else {
                    purchase.queryInventory();
                }
                break;
        }
    }

    /**
     * Returns the helper's answer, or false when no helper exists yet so the caller can handle the
     * result itself.
     */
    public boolean onResult(int request, int resultCode, Intent data) {
        if (purchase != null) {
            return purchase.onActivityResult(request, resultCode, data);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to the helper before calling super so it sees billing results. With no helper
        // this only calls super.
        if (purchase != null) {
            purchase.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Releases the helper before the fragment is destroyed, and is skipped when no button was
        // ever tapped.
        if (purchase != null)
            purchase.onDestory();
        super.onDestroy();
    }
}
