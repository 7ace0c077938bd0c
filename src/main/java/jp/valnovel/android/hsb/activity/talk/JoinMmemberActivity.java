/*
 * Shows the membership screen. The activity sets the title and hosts an inner fragment with a tips
 * image and two controls, one to buy the membership and one to restore an earlier purchase. Both
 * controls share one ValnovelPurchase kept by the activity, which is created on the first tap and
 * reused on later taps. The fragment passes its Handler to that object; a message with what 0
 * redraws the controls from MATConfig.payStatus. The activity passes activity results and
 * destruction on to the purchase object.
 */
package jp.valnovel.android.hsb.activity.talk;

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

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.purchase.ValnovelPurchase;
import jp.valnovel.android.hsb.util.DeviceUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

public class JoinMmemberActivity extends BackBaseActivity
{

    /**
     * Null until the first tap on either control. Both buttons read it, and so do onActivityResult
     * and onDestroy.
     */
    private ValnovelPurchase purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 设置头部文字
        title.setText(getString(R.string.account_memeber_title));
        JoinMmemberFragment joinFragment = new JoinMmemberFragment();
        replaceContent(R.id.back_container, joinFragment);
    }

    /**
     * A non-static inner class, so it can read and assign the activity's purchase field.
     */
    class JoinMmemberFragment extends BaseFragment implements View.OnClickListener
    {

        public static final String ACCOUNT_MEMBER_FRAGMENT = "JoinMmemberFragment";
        private ImageView joinMember;
        private Button restore;

        /**
         * Created with the fragment, so it runs on the main thread's looper. Messages with any
         * what other than 0 are ignored.
         */
        @SuppressLint("HandlerLeak")
        private Handler myHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == 0)
                {
                    resetUI();
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View contentView = inflater.inflate(R.layout.account_member_fragment_layout, container, false);

            TouchDismissUtil.dismissTouchEvent(contentView);

            joinMember = (ImageView)contentView.findViewById(R.id.iv_account_member_join);
            restore = (Button)contentView.findViewById(R.id.btn_check_purchase);

            View tipsView = contentView.findViewById(R.id.member_tips);
            ViewGroup.LayoutParams layoutPra = tipsView.getLayoutParams();

            // The Japanese tips image is 320 by 457 dp and the other one is 320 by 564 dp; both
            // sizes go through dip2px before being set on the view.
            if(DeviceUtil.isJa(activity))
            {
                layoutPra.height = UnitConvertUtils.dip2px(activity, 457);
                layoutPra.width = UnitConvertUtils.dip2px(activity, 320);
                tipsView.setLayoutParams(layoutPra);
                tipsView.setBackgroundResource(R.drawable.account_member_tips_jp);
            }
            else
            {
                layoutPra.height = UnitConvertUtils.dip2px(activity, 564);
                layoutPra.width = UnitConvertUtils.dip2px(activity, 320);
                tipsView.setLayoutParams(layoutPra);
                tipsView.setBackgroundResource(R.drawable.account_member_tips);
            }
            return contentView;
        }

        /**
         * A payStatus of 1 swaps in the member image and detaches and disables both controls. Any
         * other value attaches this fragment as the click listener of both and shows the join
         * image.
         */
        private void resetUI()
        {
            if(MATConfig.payStatus == 1)
            {
                joinMember.setImageDrawable(MATBitmapFactory.getDrawable(activity, R.drawable.member, null));
                joinMember.setOnClickListener(null);
                joinMember.setEnabled(false);
                restore.setOnClickListener(null);
                restore.setEnabled(false);
            }
            else
            {
                restore.setOnClickListener(this);
                joinMember.setOnClickListener(this);
                joinMember.setImageDrawable(MATBitmapFactory.getDrawable(activity,
                        R.drawable.account_top_video_share,
                        null));
            }

        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Redrawing on every resume shows a payStatus that changed while the screen was
            // hidden.
            resetUI();
        }

        @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
                case R.id.iv_account_member_join:
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_M_MEMBER);
                    // The first tap only builds the purchase object, with 0, and does not call
                    // purchaseItem; later taps call purchaseItem on the existing object.
                    if(purchase == null)
                    {
                        purchase = new ValnovelPurchase(getActivity(), myHandler, 0);
                    }
                    else
                    {
                        purchase.purchaseItem();
                    }
                    break;
                case R.id.btn_check_purchase:
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    if(purchase == null)
                    {
                        // Whichever button is tapped first builds the shared object, so its
                        // constructor argument, 0 or 1, records only that first tap.
                        purchase = new ValnovelPurchase(getActivity(), myHandler, 1);
                    }
                    else
                    {
                        purchase.queryInventory();
                    }
                    break;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is passed on whatever its requestCode, and the purchase object gets it
        // before the base class.
        if(purchase != null)
            purchase.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        if(purchase != null)
        {
            // Released before super.onDestroy.
            purchase.onDestory();
        }
        super.onDestroy();
    }
}
