/*
 * Shows the settings top screen, a scrollable column of tappable areas that each open another
 * screen in the activity's main content area. onCreateView inflates the layout and has
 * initComponents paint the background and point every area's click at this fragment. The first
 * time the screen is built it shows the setting tutorial, guarded by a stored flag. onClick picks
 * a target fragment from the tapped view's id, plays the push sound and passes it to jumpFragment,
 * which adds it over this fragment with a back-stack entry; the purchase area instead replaces
 * this fragment. The web-page areas build their address from MATConfig.URL, a path and, for most,
 * a language choice.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountAppVersionFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountSettingFragment;
import jp.valnovel.android.hsb.fragment.account.MATWebviewFragment;
import jp.valnovel.android.hsb.response.AccountTopResponse;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactory;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.DeviceUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class SettingTopFragment extends BaseFragment implements View.OnClickListener {

  private LinearLayout settingLayout;
  private LinearLayout transferLayout;
  private LinearLayout appverLayout;
  private LinearLayout faqLayout;
  private LinearLayout termsLayout;
  private LinearLayout policyLayout;
  int currentIndex = 0;

  private View contentView;

  AccountTopResponse accountTopRes = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stores this screen's title string resource in the field inherited from BaseFragment.
    title_res_id = R.string.account_setting_title;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view must be inflated before initComponents, which looks up every area inside
    // contentView.
    contentView = inflater.inflate(R.layout.setting_top_fragment_layout, container, false);
    TouchDismissUtil.dismissTouchEvent(contentView);
    initComponents();

    // The flag defaults to true, so on the first creation the tutorial is shown and the flag is
    // then saved as false; every later creation skips this block.
    if (DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_setting", true)) {
      TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.SETTING_FIRST_OPEN);
      DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_setting", false);
    }

    return contentView;
  }

  private void initComponents() {

    // The background fades top to bottom from a fixed light colour to the colour that
    // PlayerSkinFactory gives for the account screens.
    GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {Color.parseColor("#f0efec"), PlayerSkinFactory.getAccountColor()});
    // setBackground exists only from API 16 (Jelly Bean), so older devices use the older
    // setBackgroundDrawable call with the same drawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      contentView.findViewById(R.id.account_top_bg).setBackground(grad);
    } else {
      contentView.findViewById(R.id.account_top_bg).setBackgroundDrawable(grad);
    }

    final ScrollView sv = (ScrollView) contentView.findViewById(R.id.scrollview);
    // Every touch on the scroll view hands interception back to its parent, so an ancestor can
    // take over gestures again.
    sv.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Let the parent intercept touch events again
        sv.getParent().requestDisallowInterceptTouchEvent(false);
        // Returning false leaves the event unconsumed, so the ScrollView still scrolls as usual.
        return false;
      }
    });

    LinearLayout purchaseLayout = (LinearLayout) contentView.findViewById(R.id.account_top_purchase_area);
    purchaseLayout.setOnClickListener(this);

    settingLayout = (LinearLayout) contentView.findViewById(R.id.account_top_setting_area);
    settingLayout.setOnClickListener(this);

    transferLayout = (LinearLayout) contentView.findViewById(R.id.account_top_transfer_area);
    transferLayout.setOnClickListener(this);

    appverLayout = (LinearLayout) contentView.findViewById(R.id.account_top_appver_area);
    appverLayout.setOnClickListener(this);

    faqLayout = (LinearLayout) contentView.findViewById(R.id.account_top_faq_area);
    faqLayout.setOnClickListener(this);

    termsLayout = (LinearLayout) contentView.findViewById(R.id.account_top_terms_area);
    termsLayout.setOnClickListener(this);

    policyLayout = (LinearLayout) contentView.findViewById(R.id.account_top_policy_area);
    policyLayout.setOnClickListener(this);

    // The trading and tutorial areas are not kept in fields; only their click listener is set.
    contentView.findViewById(R.id.account_top_trading_area).setOnClickListener(this);

    contentView.findViewById(R.id.account_top_tutorial_area).setOnClickListener(this);

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onClick(View v) {
    // Each case below assigns its own fragment; a view id that matches no case does nothing.
    Fragment accountFragment = null;
    switch (v.getId()) {
      case R.id.account_top_purchase_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        accountFragment = new AccountPurchaseFragment();
        // Unlike jumpFragment's add, replace removes this fragment from the container, and the
        // back-stack entry brings it back on Back.
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.main_content_area, accountFragment, "AccountPurchaseFragment");
        trans.addToBackStack(null);
        trans.commit();
        break;
      }
      case R.id.account_top_transfer_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        accountFragment = new AccountSettingFragment();
        jumpFragment(accountFragment);
        break;
      }
      case R.id.account_top_setting_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        accountFragment = new AppSettingFragment();
        jumpFragment(accountFragment);
        break;
      }
      case R.id.account_top_tutorial_area:
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        accountFragment = new APPSettingTutorialFragment();
        jumpFragment(accountFragment);
        break;
      case R.id.account_top_faq_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        // The FAQ page takes a number for the language: a Japanese device gets an address ending
        // in faq/top?language=2, any other device language=1.
        accountFragment =
                new MATWebviewFragment(R.string.account_top_faq, MATConfig.URL + "faq/top?language="
                        + (DeviceUtil.isJa(activity) ? 2 : 1));
        jumpFragment(accountFragment);
        break;
      }
      case R.id.account_top_terms_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        // Terms and privacy use the codes jp and en in the query rather than the FAQ's 2 and 1.
        if (DeviceUtil.isJa(activity)) {
          accountFragment =
                  new MATWebviewFragment(R.string.account_top_terms_of_use_str, MATConfig.URL
                          + "instruction/terms?language=jp");
        } else {
          accountFragment =
                  new MATWebviewFragment(R.string.account_top_terms_of_use_str, MATConfig.URL
                          + "instruction/terms?language=en");
        }
        jumpFragment(accountFragment);
        break;
      }
      case R.id.account_top_policy_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        if (DeviceUtil.isJa(activity)) {
          accountFragment =
                  new MATWebviewFragment(R.string.account_top_privacy_policy_str, MATConfig.URL
                          + "instruction/privacy?language=jp");
        } else {
          accountFragment =
                  new MATWebviewFragment(R.string.account_top_privacy_policy_str, MATConfig.URL
                          + "instruction/privacy?language=en");
        }
        jumpFragment(accountFragment);
        break;
      }
      case R.id.account_top_trading_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        // The trading page address has no language parameter, so every device gets the same page.
        accountFragment =
                new MATWebviewFragment(R.string.account_top_trading, MATConfig.URL
                        + "instruction/transaction");
        jumpFragment(accountFragment);
        break;
      }
      case R.id.account_top_appver_area: {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        accountFragment = new AccountAppVersionFragment();
        jumpFragment(accountFragment);
        break;
      }
    }
  }

  /**
   * Convenience form used by every case except purchase; it adds the fragment without a tag.
   */
  private void jumpFragment(Fragment nf) {
    jumpFragment(nf, null);
  }

  private void jumpFragment(Fragment nf, String tag) {
    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
    // A null tag uses the add overload without a tag, so the fragment cannot later be found by
    // tag.
    if (tag == null) {
      // add leaves this fragment in the container beneath the new one, and addToBackStack lets
      // Back pop the new one and show this screen again.
      trans.add(R.id.main_content_area, nf);
    } else {
      trans.add(R.id.main_content_area, nf, tag);
    }
    trans.addToBackStack(null);
    trans.commit();
  }

}
