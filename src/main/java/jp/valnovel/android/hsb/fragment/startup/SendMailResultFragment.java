/*
 * Sends a verification mail to the address given to the constructor and polls until that address
 * is verified. init posts to "user/send_mail". On an OK reply, checkStatus starts a thread that
 * posts an empty message to handler every 2 seconds, and handler requests "user/verify_status" on
 * the main thread. When verify_email_status is 2, CheckResponseHandler stops polling and opens
 * UserRegistDetailFragment. The polling thread, the handler and both listeners share isRegistered
 * as the stop signal. onStop and onStart pause and resume the polling through pollingPaused, and a
 * reply saying the address is already registered shows a toast and goes back.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.HashMap;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.EmailStatusResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

public class SendMailResultFragment extends BaseFragment {
    private BaseActivity mActivity = null;
    private String email = null;
    /**
     * The stop flag for polling. It becomes true on verification, on STATUS_EMAIL_HAS_REGISTER,
     * and for the time the screen is stopped.
     */
    private boolean isRegistered = false;
    /**
     * True only between an onStop that cut off unfinished polling and the next onStart.
     */
    private boolean pollingPaused = false;
    private Thread checkStatuThread = null;
    private CheckResponseHandler checkEmailHandler;
    /**
     * Parameters for verify_status. They are filled once in onCreate and reused for every poll.
     */
    private HashMap<String, String> statusMap = new HashMap<String, String>();
    /**
     * This Handler is built without a Looper argument, so it binds to the thread that creates the
     * fragment. That is the main thread, because SendMailFragment creates it in a click handler,
     * so each getData call runs there even though the messages come from the polling thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isRegistered) {
                // email not verified yet, poll the status
                mActivity.getData(checkEmailHandler, "user/verify_status", statusMap, false);
            }
            super.handleMessage(msg);
        }

    };

    public SendMailResultFragment(String email) {
        this.email = email;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_head_area:
                    ( (StartActivity) mActivity).back();
                    break;

                default:
                    break;
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
        // The email set by the constructor is already in place, since construction comes before
        // onCreate.
        statusMap.put("email", email);
        checkEmailHandler = new CheckResponseHandler();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mContextView = LayoutInflater.from(mActivity).inflate(
                R.layout.login_send_mail_result_fragment_layout, null, false);
        TouchDismissUtil.dismissTouchEvent(mContextView);
        init(mContextView);
        return mContextView;
    }

    
    private void init(View mContextView) {
        mContextView.findViewById(R.id.ll_head_area).setOnClickListener(clickListener);
        // The mail request is sent every time the view is created, including when the view is
        // rebuilt after a return from the back stack.
        registerEmail();
    }

    private void registerEmail() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("device_type", "2");
        mActivity.getData(new ResponseHandler(), "user/send_mail", map);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        // Leaving the screen sets the flag that ends the polling loop and makes queued poll
        // messages do nothing. Polling resumes in onStart if it was still wanted.
        if (!isRegistered) {
            pollingPaused = true;
        }
        isRegistered = true;
        if (checkStatuThread != null) {
            checkStatuThread.interrupt();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // For example, if the user leaves while polling, onStop sets pollingPaused and
        // isRegistered to true and interrupts the thread; on return, this code resets both flags
        // and starts a fresh thread. If verification had already finished, pollingPaused stays
        // false and nothing restarts.
        if (pollingPaused) {
            pollingPaused = false;
            isRegistered = false;
            // A non-null thread shows that a successful send_mail reply had already started
            // polling. Without one, nothing is started here.
            if (checkStatuThread != null) {
                checkStatus();
            }
        }
    }

    private void gotoRegistDetail() {
        ( (StartActivity) mActivity)
                .turnToNextFragment(new UserRegistDetailFragment(email, 0));
    }

    private void checkStatus() {
        // Each call creates a new thread. An earlier thread is stopped only by isRegistered or by
        // the interrupt in onStop.
        checkStatuThread = new Thread() {
            @Override
            public void run() {
                // The loop ends when isRegistered becomes true: on verification, on status 0006,
                // or in onStop, whose interrupt also ends this thread. Each pass waits 2000 ms and
                // then posts one poll, so requests go out about every 2 seconds.
                while ( !isRegistered) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Only the message is sent from this thread; its content is ignored, and the
                    // network request is built on the handler's thread.
                    handler.sendEmptyMessage(0);
                }
            }

        };
        checkStatuThread.start();
    }

    class ResponseHandler implements ResponseListener {

        @Override
        public void onResponse(String result) {
            Response res = GsonUtils.string2Obj(result, Response.class);
            if (null != res) {
                // STATUS_OK starts polling. Any status other than the two checked here does
                // nothing and leaves the screen with no polling.
                if (res.getStatus().equals(Response.STATUS_OK)) {
                    // succ
                    checkStatus();
                } else if (res.getStatus().equals(Response.STATUS_EMAIL_HAS_REGISTER)) {
                    // has registered，then regist it finished
                    Toast.makeText(activity, "has registered!", Toast.LENGTH_LONG).show();
                    // Setting the flag before going back means that any poll message still queued
                    // does nothing.
                    isRegistered = true;
                    ( (StartActivity) mActivity).back();
                }
            }
        }
    }

    class CheckResponseHandler implements ResponseListener {

        @Override
        public void onResponse(String result) {
            EmailStatusResponse res =
                    GsonUtils.string2Obj(result, EmailStatusResponse.class);
            if (null != res) {
                // Only a status of 2 ends polling. Any other value, or a reply that fails to
                // parse, lets the loop send another poll after the next 2-second wait.
                if (res.getVerify_email_status() == 2) {
                    // success
                    isRegistered = true;
                    gotoRegistDetail();
                }
            }
        }
    }

}
