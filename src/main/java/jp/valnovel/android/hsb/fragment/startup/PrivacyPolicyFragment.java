/*
 * Chooses the language once, in the constructor, by comparing the device's default language with
 * Japanese, and passes the title string and the built url to the sign-up web view base.
 */
package jp.valnovel.android.hsb.fragment.startup;

import java.util.Locale;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.startup2.MATWebviewFragmentOnSingUp;

/**
 * The privacy policy page of the sign-up screens, in Japanese on a Japanese device and in English
 * otherwise.
 */
public class PrivacyPolicyFragment extends MATWebviewFragmentOnSingUp {

	public PrivacyPolicyFragment() {
		super(R.string.account_top_privacy_policy_str, MATConfig.URL + "instruction/privacy?language="
				+ (Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? "jp" : "en"));
	}
}
