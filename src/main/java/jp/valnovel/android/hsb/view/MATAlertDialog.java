/*
 * Static helpers that build and show AlertDialogs in two ways. One way uses AlertDialog.Builder
 * with an optional custom view and resource-id or string message and title. The other inflates the
 * common_alert layout and fills its title and message views. Many overloads convert resource ids
 * to strings and delegate to the string versions. Several show the dialog only when the Context,
 * cast to Activity, is not finishing, or post the show through an IDuHandler's handler.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import jp.valnovel.android.hsb.IDuHandler;
import jp.valnovel.android.hsb.R;

public class MATAlertDialog {
	public static void showAlertDialog(Context context, View view, int resId) {

		AlertDialog.Builder builder = createDialog(context, view, resId, 0);

		// A single button that only dismisses the dialog.
		builder.setPositiveButton("ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int arg1) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	public static void showAlertDialog(Context context, String title){
		showAlertDialog(context, title, null);
	}
	public static void showAlertDialog(final Context context, int titleId, final View.OnClickListener listener){
		// The title becomes the layout's title text, and the message is left empty.
		final AlertDialog dialog = createDialog(context, context.getText(titleId).toString(), null);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				dialog.dismiss();
				// The wrapped listener receives null as its View after dismissal, so it must not
				// depend on the argument.
				listener.onClick(null);
			}
		});
		// The cast requires the context to be an Activity.
		Activity mActivity = (Activity)context;
		if(activityIsActive(mActivity)){
			dialog.show();
		}
	}
	public static void showAlertDialog(Context context, int titleId){
		showAlertDialog(context, context.getText(titleId).toString());
	}
	public static void showAlertDialog(final Context context, int msg, int title) {
		showAlertDialog(context, context.getString(msg), context.getString(title));
	}
	public static void showAlertDialog(final Context context, String msg, String title) {
		final AlertDialog dialog = createDialog(context, msg, title);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				dialog.dismiss();
			}
		});
		Activity mActivity = (Activity)context;
		if(activityIsActive(mActivity)){
			dialog.show();
		}
	}
	public static void showAlertDialog(final Context context, int msg, int title,final DialogInterface.OnClickListener listener){
		showAlertDialog(context, context.getString(msg), context.getString(title), true, listener);
	}
	public static void showAlertDialog(final Context context, int msg, int title,boolean cancelAble ,final DialogInterface.OnClickListener listener){
		showAlertDialog(context, context.getString(msg), context.getString(title), cancelAble, listener);
	}
	/**
	 * The listener runs before dismiss and always receives 0 as the button index.
	 */
	public static void showAlertDialog(final Context context,String msg , String title, boolean cancelAble , final DialogInterface.OnClickListener listener){
		final AlertDialog dialog = createDialog(context, msg, title);
		dialog.setCancelable(cancelAble);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				if(listener != null){
					listener.onClick(dialog, 0);
				}
				dialog.dismiss();
			}
		});
		Activity mActivity = (Activity)context;
		if(activityIsActive(mActivity)){
			dialog.show();
		}
	}
	public static void showAlertDialog(final Context context,
			View view, int messageId, int titleId,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, String okS, String cancelS) {

		final AlertDialog.Builder builder = createDialog(context, view,
				messageId, titleId);
		// A button is added only when its listener is non-null, so passing both as null yields a
		// dialog with no buttons that also cannot be cancelled.
		if (positiveListener != null) {
			builder.setPositiveButton(okS, positiveListener);
		}

		if (negativeListener != null) {
			builder.setNegativeButton(cancelS, negativeListener);
		}
		builder.setCancelable(false).create().show();
		
	}
	
	public static void showAlertDialog(final Context context,
			View view, String messageId, String titleId,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, String okS, String cancelS) {

		final AlertDialog.Builder builder = createDialog(context, view,
				messageId, titleId);
		if (positiveListener != null) {
			builder.setPositiveButton(okS, positiveListener);
		}

		if (negativeListener != null) {
			builder.setNegativeButton(cancelS, negativeListener);
		}
		builder.setCancelable(false).create().show();
		
	}

	public static void showAlertDialog(final Context context,
			View view, int messageId, int titleId,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {

		final AlertDialog.Builder builder = createDialog(context, view,
				messageId, titleId);
		if (positiveListener != null) {
			builder.setPositiveButton("Go", positiveListener);
		}

		if (negativeListener != null) {
			builder.setNegativeButton("Cancel", negativeListener);
		}
		
		// For IDuHandler contexts, the show is posted to the activity's handler and rechecked with
		// isActive when it runs, so a dialog requested for an inactive activity is dropped.
		if (context instanceof IDuHandler) {
			final IDuHandler idh = (IDuHandler) context;
			idh.getActivityHandler().post(new Runnable() {

				@Override
				public void run() {
					if (idh.isActive())
						builder.create().show();
				}
			});
		} else {
			builder.create().show();
		}
	}

	/**
	 * A zero id skips that part. The builder is always non-cancelable.
	 */
	private static AlertDialog.Builder createDialog(Context context, View view,
			int messageId, int titleId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (view != null) {
			builder.setView(view);
		}

		if (messageId != 0) {
			builder.setMessage(messageId);
		}
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		builder.setCancelable(false);

		return builder;
	}
	
	/**
	 * String version of the builder helper: a null message or title skips that part.
	 */
	private static AlertDialog.Builder createDialog(Context context, View view,
			String messageId, String titleId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (view != null) {
			builder.setView(view);
		}

		if (messageId != null) {
			builder.setMessage(messageId);
		}
		if (titleId != null) {
			builder.setTitle(titleId);
		}
		builder.setCancelable(false);

		return builder;
	}
	
	/**
	 * Inflates common_alert and makes the message and title views visible only for non-empty text.
	 * The caller adds buttons and shows the dialog.
	 */
	public static AlertDialog  createDialog(final Context context, String msg, String title	
			){
		AlertDialog builder = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(R.layout.common_alert, null);
		DTextView titleTv = (DTextView)view.findViewById(R.id.tv_alert_title);
		DTextView msgTv = (DTextView)view.findViewById(R.id.tv_alert_msg);
		if(!TextUtils.isEmpty(msg)){
			msgTv.setVisibility(View.VISIBLE);
			msgTv.setText(msg);
		}
		if(!TextUtils.isEmpty(title)){
			titleTv.setVisibility(View.VISIBLE);
			titleTv.setText(title);
		}
		builder.setView(view);
		return builder;
	}
	
	public static boolean activityIsActive(Activity mActivity){
		// An activity counts as active when it is non-null and not finishing.
		if(mActivity == null || mActivity.isFinishing())
			return false;
		else
			return true;
	}
}
