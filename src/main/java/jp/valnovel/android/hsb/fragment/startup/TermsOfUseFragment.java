/*
 * Builds the terms url in the constructor from the server base url, appending jp when the default
 * locale's language is Japanese and en for any other.
 */
package jp.valnovel.android.hsb.fragment.startup;

import java.util.Locale;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.startup2.MATWebviewFragmentOnSingUp;

/**
 * The terms of use page of the sign-up screens, in Japanese on a Japanese device and in English
 * otherwise.
 */
public class TermsOfUseFragment extends MATWebviewFragmentOnSingUp {

	public TermsOfUseFragment() {
		super(R.string.account_top_terms_of_use_str, MATConfig.URL + "instruction/terms?language="
				+ (Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? "jp" : "en"));
	}
}
