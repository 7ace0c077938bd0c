/*
 * Builds its layout in code, a centred message above a button on white. The button's click is its
 * only action: unwinding the back stack to the login screen.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;

/**
 * Shown once a new password is set. Its button leads back to the login screen.
 */
public class ChangePsdSuccessFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.WHITE);

		DTextView message = new DTextView(activity);
		message.setText("Your password has been changed.");
		message.setTextColor(Color.BLACK);
		message.setGravity(Gravity.CENTER);
		layout.addView(message);

		Button loginButton = new Button(activity);
		loginButton.setText("Login");
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});
		layout.addView(loginButton);

		TouchDismissUtil.dismissTouchEvent(layout);
		return layout;
	}

	/**
	 * Pops the password reset screens (mail address, waiting for the mail, new password, this one)
	 * until the login screen shows again.
	 */
	private void backToLogin() {
		FragmentManager fm = getFragmentManager();
		// Each pass pops one entry and then reads the fragment in main_content_area again. The
		// empty-stack test ends the loop even when no LoginFragment is found.
		while (fm.getBackStackEntryCount() > 0
				&& !(fm.findFragmentById(R.id.main_content_area) instanceof LoginFragment)) {
			// The immediate pop runs the transaction now, so the next check sees its result; a
			// queued pop would leave the condition unchanged and the loop would never end.
			fm.popBackStackImmediate();
		}
	}
}
