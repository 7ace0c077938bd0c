/*
 * Runs the second step of phone number certification: when its view is built it asks the server to
 * send a code to the number chosen on the previous screen, mirrors the typed code into four digit
 * boxes, and on OK posts the code back for checking. A successful check under a transfer type
 * copies the returned user id, token and transfer id into MATConfig and the local store, and then
 * the done screen is added on top. A static Timer shared by all instances counts down a resend
 * lock after each successful send, and the constructor replaces it, so a new instance drops any
 * countdown left by the last one. Error statuses show alerts, but only a failed send also leaves
 * the screen.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.Timer;
import java.util.TimerTask;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.talk.IOSocketManager;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment.TelSetType;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UserRegistResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * Phone number certification.
 */
public class CertifyPhoneNumberFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Decides the type parameter sent to the server, whether device fields are added, whether the
     * title bar is hidden and which errors get which alert.
     */
    private SetPhoneNumberFragment.TelSetType mType;
    private View contentView;
    private String mTel;
    /**
     * Extra query text appended only to the code-check request; it stays empty except for the two
     * transfer types, where onCreateView fills it with the push registration id and a fixed device
     * type.
     */
    private String deviceParam = "";

    private EditText certifyCode;

    /**
     * One box and one underline per code digit; the text watcher indexes these 0 to 3, so the
     * layout must supply all four views.
     */
    private TextView[] codeView = new TextView[4];
    private View[] underLines = new View[4];

    /**
     * Seconds left before another send is allowed; set on the main thread when a send succeeds and
     * counted down on the timer thread.
     */
    protected int times;
    /**
     * True from a successful send until the countdown reaches zero; while it is true,
     * sendTelNumber shows the wait alert instead of sending.
     */
    protected boolean isSended = false;
    /**
     * Static, so one timer serves every instance of this fragment.
     */
    static Timer timer = new Timer();
    protected final int OVER_TIME_RESEND = 5 * 60;

    /**
     * Stores the number and type, then cancels the shared timer and makes a fresh one, because a
     * cancelled Timer rejects later schedule calls; any countdown from an earlier screen stops
     * with it.
     */
    CertifyPhoneNumberFragment(String tel, TelSetType type) {
        super();
        mTel = tel;
        mType = type;
        // 再送信禁止時間タイマー
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        timer.purge();
        timer = new Timer();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.certify_phone_number_layout,
                container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        // The device fields are built before the first request so they are ready when the code is
        // checked; GCMRegistrar supplies the id this device got from the push service.
        if (mType == TelSetType.SIGNUP_TRANSFER
                || mType == TelSetType.APP_TRANSFER) {
            deviceParam = "&device_token="
                    + GCMRegistrar.getRegistrationId(activity)
                    + "&device_type=2";
        }
        initComponent(contentView);
        // In-app flows hide this layout's own title bar and set title_res_id, a BaseFragment
        // field, to the certification title instead.
        if (mType == TelSetType.APP_REGIST || mType == TelSetType.APP_TRANSFER
                || mType == TelSetType.APP_UPDATE_TEL) {
            // アプリ内からの遷移時はタイトルバーを非表示
            title_res_id = R.string.certify_tel_title;
            contentView.findViewById(R.id.title_bar).setVisibility(View.GONE);
        }
        // A code is requested as soon as the view is built; if the resend lock is still on, the
        // wait alert appears instead.
        sendTelNumber();// 電話番号送信
        return contentView;
    }

    private void initComponent(View mContextView) {
        certifyCode = (EditText) contentView
                .findViewById(R.id.phonenumber_certify_code);
        contentView.findViewById(R.id.phonenumber_ok_btn)
                .setOnClickListener(CertifyPhoneNumberFragment.this);
        contentView.findViewById(R.id.tel_certify_send).setOnClickListener(
                CertifyPhoneNumberFragment.this);
        contentView.findViewById(R.id.back_btn).setOnClickListener(
                CertifyPhoneNumberFragment.this);
        codeView[0] = (TextView) contentView.findViewById(R.id.code_1);
        codeView[1] = (TextView) contentView.findViewById(R.id.code_2);
        codeView[2] = (TextView) contentView.findViewById(R.id.code_3);
        codeView[3] = (TextView) contentView.findViewById(R.id.code_4);

        underLines[0] = contentView.findViewById(R.id.code_1_underline);
        underLines[1] = contentView.findViewById(R.id.code_2_underline);
        underLines[2] = contentView.findViewById(R.id.code_3_underline);
        underLines[3] = contentView.findViewById(R.id.code_4_underline);
        // Mirrors the edit field into the four boxes on every change.
        certifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                for (int i = 0; i < 4; i++) {
                    // Box i shows the character at index i, or a space once the text is shorter;
                    // for example "123" fills boxes 0 to 2 and blanks box 3.
                    codeView[i].setText(s.length() > i ? String.valueOf(s
                            .toString().charAt(i)) : " ");
                    // Underline i is dark while i is at most the text length, so with "12"
                    // underlines 0, 1 and 2 are dark and 3 is light, and with empty text only
                    // underline 0 is dark.
                    if (s.length() >= i) {
                        underLines[i].setBackgroundColor(Color
                                .parseColor("#555555"));
                    } else {
                        underLines[i].setBackgroundColor(Color
                                .parseColor("#999999"));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // 電話番号を送信し、再送信制限タイマーを開始
    private void sendTelNumber() {
        // The wait alert fills its placeholders from the remaining seconds; "$$" is replaced
        // before "$", or the single-sign replace would consume the doubled marker. With times =
        // 125 the seconds part becomes 5 and the minutes part 2.
        if (isSended) {
            MATAlertDialog.showAlertDialog(activity, getResources().getString(
                    R.string.tel_certify_error_resend_in_5m)
                    .replace("$$", times % 60 + "").replace("$", times / 60 + ""));
        } else {
            // DataLoader posts the server reply to this handler; the request itself carries the
            // user token query, the number and the type code.
            DataLoader dataLoader = new DataLoader(activity,
                    MATConfig.SETTING_TEL_NUMBER, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // No reply (offline or a failed request) sends nothing, and the
                            // resend button can try again.
                            if (msg.obj == null) {
                                return;
                            }
                            Response res = GsonUtils.string2Obj(msg.obj
                                    .toString(), Response.class);
                            // On success, focus moves to the code field and the soft keyboard is
                            // toggled so the user can type the code they received.
                            if (res.getStatus().equals(Response.STATUS_OK)) {
                                certifyCode.requestFocus();
                                InputMethodManager imm = (InputMethodManager) activity
                                        .getSystemService("input_method");
                                imm.toggleSoftInput(0,
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                                isSended = true;
                                // Starts the five minute lock: 300 seconds, counted down once per
                                // second on the shared timer.
                                times = 5 * 60;
                                // The first run comes with no delay, so times drops to 299 at once
                                // and the lock clears on the 300th run, about 299 seconds later;
                                // cancel() stops only this task, so the timer stays usable for the
                                // next send.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (--times <= 0) {
                                            isSended = false;
                                            cancel();
                                        }
                                    }
                                }, 0, 1000);
                            } else {
                                // Status 1001 gets an alert only for the two registration types
                                // and the number update type; the transfer types fall to default
                                // and get no alert.
                                if (res.getStatus().equals("1001")) {
                                    switch (mType) {
                                    case SIGNUP_REGIST:
                                        MATAlertDialog
                                                .showAlertDialog(
                                                        activity,
                                                        R.string.tel_certify_error_used_in_singup);
                                        break;
                                    case APP_REGIST:
                                    case APP_UPDATE_TEL:
                                        MATAlertDialog
                                                .showAlertDialog(
                                                        activity,
                                                        R.string.tel_certify_error_used_in_app);
                                        break;
                                    default:
                                        break;
                                    }
                                } else if (res.getStatus().equals("1002")) {
                                    MATAlertDialog
                                            .showAlertDialog(
                                                    activity,
                                                    R.string.tel_certify_error_number_unregist);
                                } else if (res.getStatus().equals("1003")) {
                                    // Statuses 1002 and 1003 show the same alert.
                                    MATAlertDialog
                                            .showAlertDialog(
                                                    activity,
                                                    R.string.tel_certify_error_number_unregist);
                                } else if (res.getStatus().equals("1004")) {
                                    MATAlertDialog
                                            .showAlertDialog(
                                                    activity,
                                                    R.string.tel_certify_error_code_overdue);
                                } else if (res.getStatus().equals("1005")) {
                                    MATAlertDialog.showAlertDialog(activity,
                                            R.string.tel_certify_error_type_error);
                                } else if (res.getStatus().equals("1006")) {
                                    MATAlertDialog.showAlertDialog(activity,
                                            R.string.tel_certify_error_code_error);
                                } else if (res.getStatus().equals("1007")) {
                                    MATAlertDialog
                                            .showAlertDialog(
                                                    activity,
                                                    R.string.tel_certify_error_number_error);
                                }
                                // Every non-OK status, including ones that got no alert above,
                                // closes this screen.
                                activity.onBackPressed();
                            }
                        }
                    });
            // Only the user token, number and type are sent here; deviceParam is not part of this
            // request.
            dataLoader.execute(getUserTokenInfo() + "&tel=" + mTel + "&type="
                    + mType.getmType());
        }
    }

    @Override
    public void onClick(View v) {
        // The push sound plays for every click, the back button included.
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        switch (v.getId()) {
        case R.id.phonenumber_ok_btn:
            // Sends whatever the field holds, even fewer than four characters, with deviceParam
            // appended for the transfer types.
            DataLoader dataLoader = new DataLoader(activity,
                    MATConfig.SETTING_TEL_CERTIFY_CODE, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // No reply leaves the code in place to be checked again.
                            if (msg.obj == null) {
                                return;
                            }
                            UserRegistResponse res = GsonUtils.string2Obj(
                                    msg.obj.toString(),
                                    UserRegistResponse.class);
                            if (res.getStatus().equals(Response.STATUS_OK)) {
                                // For a transfer, the user id, token, top image url and transfer
                                // id in the reply overwrite the values held in MATConfig.
                                if (mType == TelSetType.APP_TRANSFER
                                        || mType == TelSetType.SIGNUP_TRANSFER) {
                                    // 他スマホに引き継ぎ
                                    MATConfig.USER_ID = res.getUser_id();
                                    MATConfig.USER_TOKEN = res.getUser_token();
                                    MATConfig.TOP_IMAGE_URL = res
                                            .getTop_img_url();
                                    MATConfig.TRANSFER_ID = res
                                            .getTransfer_id();
                                    // 起動済の場合socket再接続必要
                                    if (mType == TelSetType.APP_TRANSFER) {
                                        IOSocketManager.getInstance()
                                                .reInit();
                                    }
                                    // 端末に保存
                                    if (MATConfig.USER_ID != null
                                            && MATConfig.USER_TOKEN != null) {
                                        DataStoreUtil ds = DataStoreUtil
                                                .getInstance(activity);
                                        ds.setDataInDb(
                                                "tag_userid",
                                                MATConfig.USER_ID);
                                        ds.setDataInDb(
                                                "tag_usertoken",
                                                MATConfig.USER_TOKEN);
                                        ds.setDataInDb(
                                                "tag_transfer_id",
                                                MATConfig.TRANSFER_ID);
                                    }
                                }
                                // Every success, transfer or not, adds the done screen for this
                                // type on top.
                                jumpFragment(
                                        new CertifyPhoneNumberDoneFragment(
                                                mType), null);
                            } else if (res.getStatus().equals("1001")) {
                                switch (mType) {
                                case SIGNUP_REGIST:
                                    MATAlertDialog.showAlertDialog(activity,
                                            R.string.tel_certify_error_used_in_singup);
                                    break;
                                case APP_REGIST:
                                    MATAlertDialog.showAlertDialog(activity,
                                            R.string.tel_certify_error_used_in_app);
                                    break;
                                case APP_UPDATE_TEL:
                                    MATAlertDialog.showAlertDialog(activity,
                                            R.string.tel_certify_error_used_in_app);
                                    break;
                                default:
                                    break;
                                }
                            } else if (res.getStatus().equals("1002")) {
                                MATAlertDialog.showAlertDialog(activity,
                                        R.string.tel_certify_error_number_unregist);
                            } else if (res.getStatus().equals("1003")) {
                                MATAlertDialog.showAlertDialog(activity,
                                        R.string.tel_certify_error_number_unregist);
                            } else if (res.getStatus().equals("1004")) {
                                MATAlertDialog.showAlertDialog(activity,
                                        R.string.tel_certify_error_code_overdue);
                            } else if (res.getStatus().equals("1005")) {
                                MATAlertDialog.showAlertDialog(activity,
                                        R.string.tel_certify_error_type_error);
                            } else if (res.getStatus().equals("1006")) {
                                MATAlertDialog.showAlertDialog(activity,
                                        R.string.tel_certify_error_code_error);
                            } else if (res.getStatus().equals("1007")) {
                                MATAlertDialog.showAlertDialog(activity,
                                        R.string.tel_certify_error_number_error);
                            }
                        }
                    });
            dataLoader
                    .execute(getUserTokenInfo()
                            + "&tel="
                            + mTel
                            + "&type="
                            + mType.getmType()
                            + "&code=" + certifyCode.getText().toString() + deviceParam);

            break;
        case R.id.back_btn:
            activity.onBackPressed();
            break;
        case R.id.tel_certify_send:
            sendTelNumber();
            break;
        default:
            break;
        }
    }

    /**
     * Adds the given fragment to the main content area.
     * 
     * @param fragment
     *            the fragment.
     * @param tag
     *            the tag, or null for none.
     */
    private void jumpFragment(Fragment fragment, String tag) {
        // Uses add rather than replace, so this screen stays beneath the done screen in the
        // container; no addToBackStack call is made here.
        FragmentTransaction trans = getActivity().getSupportFragmentManager()
                .beginTransaction();
        // A null tag uses the untagged add.
        if (tag == null) {
            trans.add(R.id.main_content_area, fragment);
        } else {
            trans.add(R.id.main_content_area, fragment, tag);
        }
        trans.commit();
    }
}
