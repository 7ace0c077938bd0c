/*
 * Asks the server to send a password reset mail for the given address, then polls every three
 * seconds until the server reports the address as verified, and then moves on to
 * InputNewPasswordFragment. registerEmail sends the request from onCreateView, and its OK reply
 * starts the polling thread. That thread posts to handler, so each status request is sent from the
 * main thread. The static isChecked flag ends the loop and blocks further requests. onStop sets it
 * and interrupts the thread.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.ChangePsdStatusResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class CheckEmailResultFragment extends BaseFragment{

	/**
	 * Static, so every instance of this fragment shares it; onCreate resets it to false.
	 */
	private static boolean isChecked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isChecked = false;
		mActivity = (BaseActivity) getActivity();
		// email was already set by the constructor, so this map carries the address on every
		// status poll.
		statusMap.put("email", email);
		checkEmailHandler = new CheckResponseHandler();
	}
	private BaseActivity mActivity = null;
	private View mContextView = null;
	private String email = null;
	private HashMap<String, String> statusMap = new HashMap<String, String>();
	private Thread checkStatuThread = null;
	private boolean pollingStopped = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContextView = LayoutInflater.from(mActivity).inflate(R.layout.login_send_mail_result_fragment_layout, null, false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init();
		return mContextView;
	}
	
	private void init() {
		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(clickListener);
		registerEmail();
	}
	
	private void registerEmail() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		activity.getData(new ResponseHandler(), "user/mail_for_forget_password", map);
	}
	
	public CheckEmailResultFragment(String email) {
		this.email = email;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only a stop that came while polling was still running sets pollingStopped, so a fragment
		// that already reached the verified state stays stopped. A null thread means the send
		// request never got an OK, so nothing restarts.
		if(pollingStopped) {
			pollingStopped = false;
			isChecked = false;
			if(checkStatuThread != null)
				checkStatus();
		}
	}
	
	@Override
	public void onStop() {
		if(!isChecked)
			pollingStopped = true;
		isChecked = true;
		if(checkStatuThread != null)
			checkStatuThread.interrupt();
		super.onStop();
	}
	
	@SuppressWarnings("unused")
	private void gotoSetNesPsd() {
		((StartActivity)mActivity).turnToNextFragment(new InputNewPasswordFragment(email));
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_head_area:
				((StartActivity)mActivity).back();
				break;
			}
		}
	};
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A poll queued before isChecked was set is dropped here.
			if(!isChecked) {
				mActivity.getData(checkEmailHandler, "user/forget_password_verify_status", statusMap , false);
			}
			super.handleMessage(msg);
		}
		
	};
	
	private CheckResponseHandler checkEmailHandler;
	
	private void checkStatus() {
		checkStatuThread = new Thread(){
			@Override
			public void run() {
				while(!isChecked) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						return;// interrupted by onStop: this thread ends, onStart starts a new one
					}
					handler.sendEmptyMessage(0);
				}	
			}
		};
		checkStatuThread.start();
	}
	
	@SuppressWarnings("unused")
	class CheckResponseHandler implements ResponseListener {
		@Override
		public void onResponse(String result) {
			// Replies that arrive after verification or after onStop are ignored, so a late reply
			// does not open the next fragment again.
			if(isChecked)
				return;
			ChangePsdStatusResponse res = GsonUtils.string2Obj(result, ChangePsdStatusResponse.class);
			if(res != null && res.getVerify_status() == 1 && !isChecked)
			{
				isChecked = true;
				gotoSetNesPsd();
			}
			
		}
	}
	
	@SuppressWarnings("unused")
	class ResponseHandler implements ResponseListener {
		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result,Response.class);
			// Any reply other than an OK status leaves polling unstarted and shows no message.
			if(res != null && res.getStatus().equals(Response.STATUS_OK))
				checkStatus();
		}
	}
	
}
