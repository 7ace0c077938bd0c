/*
 * Lists the preset names held by the app-wide EffectorManager and drives loading and saving of
 * presets through a chain of dialogs. Tapping a row posts a Runnable on the handler that applies
 * that preset and shows a notice. The save button opens a name-entry dialog that leads to a retry
 * prompt, an error, an overwrite confirmation or a success notice; a success notice refreshes the
 * list when dismissed. Each dialog kind is kept in its own field so onPause can dismiss it, and
 * all dialogs use the host activity's support FragmentManager.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.media.effect.EffectorManager;

public class SystemsetFragment extends Fragment {
	private EffectorAdapter efAdapter;
	private ListView listView;
	private EffectorActivity mEffectorActivity;
	private View view;

	/**
	 * Invoked by the mode button; it may be null, in which case the click does nothing.
	 */
	public EffectorListener mEffectorListener;
	private Messageable message;
	/**
	 * These dialog fields each hold only the most recently shown dialog of their kind, and onPause
	 * dismisses and clears whatever they still reference.
	 */
	private SaveEffectFragment af = null;
	private RetrylertFragment rf = null;
	private EffectOverrideFragment eof = null;
	private SaveAlertFragment saf = null;
	private DeleteAlertFlagment daf = null;
	private SameAlertFlagment alert = null;
	/**
	 * Created in onCreateView on the thread that builds the view, so runnables posted by
	 * MenuMessage run on that thread after the current click has been handled.
	 */
	private Handler handler = null;
	private static final String TAG = "MAT_PLAYER_SAVE";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		view = inflater.inflate(R.layout.fragment_systemset, container, false);
		Button button= (Button) this.view.findViewById(R.id.ModeButton);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mEffectorListener != null){
					mEffectorListener.OnSelectEffectorMode();
				}
			}

		});
		TextView saveButton = (TextView)view.findViewById(R.id.EffectSaveButton);
		// If the layout has no save button, the save dialog chain cannot be started from this
		// screen.
		if(saveButton != null){
			saveButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
					af = new SaveEffectFragment();
					af.show(fm, "alert_dialog");
				}
			});
		}

		Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
		listView = (ListView)this.view.findViewById(R.id.effectlist_listview);
		// The adapter keeps the list reference it is given, and later refreshes only call
		// notifyDataSetChanged, so they show changes only if this same list object is updated.
		efAdapter = new EffectorAdapter(getActivity(), R.layout.effector_select_item_layout,app.getMyEffectorManager().getEqSettingName());
		listView.setAdapter(efAdapter);
		efAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Only the row index is forwarded; MenuMessage looks the name up again by that
				// index when its Runnable runs.
				message.sendMessage(position);
			};
		});
		handler = new Handler();
		return view;
	}
	/**
	 * Stores the activity that supplies the FragmentManager and the dialog context, and the
	 * listener used by the mode button.
	 */
	public SystemsetFragment(EffectorActivity activity, EffectorListener listener) {
		super();
		mEffectorListener = listener;
		mEffectorActivity = activity;
		message = new MenuMessage();
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView titleTv;
		ImageButton saveButton;
	}

	private class EffectorAdapter extends ArrayAdapter<String> {
		List<String> efTitle = null;
		Context context = null;

		public EffectorAdapter(Context context, int resource, List<String> title) {
			super(context, resource, title);
			this.efTitle = title;
			this.context = context;
		};
		@Override
		public int getCount() {
			// The count comes straight from the stored title list, so the rows follow that list's
			// current size.
			return efTitle.size();
		}
		@Override
		public String getItem(int position) {
			return efTitle.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;
			// A null convertView means no recycled row is available, so a new row is inflated and
			// its holder attached; otherwise the holder is read back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				itemView = View.inflate(context, R.layout.effector_select_item_layout, null);
				holder.titleTv = (TextView)itemView.findViewById(R.id.effect_list_item_title);
				holder.saveButton = (ImageButton)itemView.findViewById(R.id.SaveButton);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			holder.titleTv.setText(efTitle.get(position));
			// A final copy lets the click listener read the title shown in the row when it is
			// clicked, not when it was bound.
			final ViewHolder holder1 = holder;
			// The listener is replaced on every bind because recycled rows may show a different
			// preset.
			holder.saveButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
					daf = new DeleteAlertFlagment((String)holder1.titleTv.getText());
					daf.show(fm, "alert_dialog");
				}
			});
			return itemView;
		}
	}
	private class MenuMessage implements Messageable{
		@Override
		public void sendMessage(final int message) {
			// The index is resolved against getEqSettingName inside the Runnable: position 2
			// selects the third name in the list at the time it runs. That name is applied and
			// also shown as the notice text.
			handler.post(new Runnable(){
				public void run(){
					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
					EffectorManager effect = app.getMyEffectorManager();
					effect.setEffectorSetting(effect.getEqSettingName().get(message));
					FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
					alert = new SameAlertFlagment("Did load preset",effect.getEqSettingName().get(message));
					alert.show(fm, "alert_dialog");
				}
			});
		}
	}
	public class SaveEffectFragment extends DialogFragment{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			// Kept final so the OK handler can read the EditText from this same inflated view.
			final View inputView = LayoutInflater.from(getActivity()).inflate(R.layout.eq_save_dialog,null);
			AlertDialog dg = new AlertDialog.Builder(mEffectorActivity)
			.setTitle("")
			.setView(inputView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
				public void onClick(DialogInterface dialog, int whichButton) {
					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
					EffectorManager effect = app.getMyEffectorManager();
					EditText titleTv = (EditText)inputView.findViewById(R.id.dialog_edittext);
					String name = titleTv.getText().toString();
					// Only an exactly empty string is rejected, so a name made of spaces is
					// accepted; the retry dialog's OK reopens this entry dialog.
					if(name.equals("")){
						FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
						rf = new RetrylertFragment("","Please enter name.");
						rf.show(fm, "alert_dialog");
					} else {
						// A name that already exists is never saved here directly; built-in
						// presets lead to an error and other presets to an overwrite confirmation.
						if(effect.getEqSettingName().indexOf(name) != -1){
							// Built-in presets cannot be overwritten
							if(effect.getEqEngine().searchPresetName(name)){
								FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
								saf = new SaveAlertFragment("Error","You can not overwrite the default preset.");
								saf.show(fm, "success_dialog");
							}else{
								FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
								eof = new EffectOverrideFragment(name);
								eof.show(fm, "overwrite_dialog");
							}
						} else {
							Log.d(TAG,effect.getCurrentEffectorEQSettingString());
							// A new name is saved from the current effector setting string and
							// then confirmed with a SUCCESS notice.
							effect.saveEffectorSetting(name, effect.getCurrentEffectorEQSettingString());
							FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
							saf = new SaveAlertFragment("SUCCESS","Saved successfully.");
							saf.show(fm, "success_dialog");
						}
					}
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			return dg;
		}
	}
	public class RetrylertFragment extends DialogFragment{
		String title = "";
		String message = "";
		public RetrylertFragment(String t,String m){
			title = t;
			message = m;
		}
		public Dialog onCreateDialog(Bundle savedInstanceState){
			AlertDialog dg = new AlertDialog.Builder(mEffectorActivity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
					af = new SaveEffectFragment();
					af.show(fm, "alert_dialog");
				}
			})
			.create();
			return dg;
		}
	}
	public class EffectOverrideFragment extends DialogFragment{
		public String name = "";
		public EffectOverrideFragment(String n){
			this.name = n;
		}
		/**
		 * OK overwrites the named preset with the current setting; Cancel reopens the entry dialog
		 * so another name can be chosen.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState){
			AlertDialog dg = new AlertDialog.Builder(mEffectorActivity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("CONFIRM")
			.setMessage("Same name was found.\nDo you want to overwrite it?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
					EffectorManager effect = app.getMyEffectorManager();
					Log.d(TAG,effect.getCurrentEffectorEQSettingString());
					effect.overrideEffectorSetting(name, effect.getCurrentEffectorEQSettingString());
					FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
					saf = new SaveAlertFragment("SUCCESS","Saved successfully.");
					saf.show(fm, "success_dialog");
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
					af = new SaveEffectFragment();
					af.show(fm, "alert_dialog");
				}
			}).create();
			return dg;
		}
	}
	public class SaveAlertFragment extends DialogFragment{
		String title = "";
		String message = "";
		Handler handler = null;
		public SaveAlertFragment(String t,String m){
			title = t;
			message = m;
		}
		public Dialog onCreateDialog(Bundle savedInstanceState){
			// Each notice creates its own Handler during onCreateDialog, so the refresh posted
			// from OK runs on the thread that built the dialog.
			handler = new Handler();
			AlertDialog dg = new AlertDialog.Builder(mEffectorActivity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The branch depends on the title text: only notices built with exactly
					// "Error" reopen the entry dialog, and every other title refreshes the list
					// instead.
					if(title.equals("Error")){
						FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
						af = new SaveEffectFragment();
						af.show(fm, "alert_dialog");
					}else{
						handler.post(new Runnable(){
							public void run(){
								Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
								EffectorManager effect = app.getMyEffectorManager();
								// The return value is discarded; the visible refresh comes from
								// notifyDataSetChanged alone.
								effect.getEqSettingName();
								efAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			})
			.create();
			return dg;
		}
	}
	public class DeleteAlertFlagment extends DialogFragment{
		String name = "";
		public DeleteAlertFlagment(String n){
			this.name = n;
		}
		public Dialog onCreateDialog(Bundle savedInstanceState){
			AlertDialog dg = new AlertDialog.Builder(mEffectorActivity)
			.setTitle("PRESET SAVE")
			.setMessage(name)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
					EffectorManager effect = app.getMyEffectorManager();
					// Replaces the preset named in the tapped row with the current setting,
					// refreshes the list and shows a SUCCESS notice whose OK refreshes it again.
					effect.overrideEffectorSetting(name, effect.getCurrentEffectorEQSettingString());
					FragmentManager fm = mEffectorActivity.getSupportFragmentManager();
					efAdapter.notifyDataSetChanged();
					saf = new SaveAlertFragment("SUCCESS","Saved successfully.");
					saf.show(fm, "success_dialog");
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			return dg;
		}
	}
	/**
	 * A plain notice whose OK button only closes it; it is used after a preset is loaded from the
	 * list.
	 */
	public class SameAlertFlagment extends DialogFragment{
		String title = "";
		String message = "";
		public SameAlertFlagment(String t,String m){
			title = t;
			message = m;
		}
		public Dialog onCreateDialog(Bundle savedInstanceState){
			AlertDialog dg = new AlertDialog.Builder(mEffectorActivity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			return dg;
		}
	}
	/**
	 * Each non-null dialog is dismissed and its field cleared, so a later pause does not dismiss
	 * it again. Dialogs that were replaced in a field by a newer one are no longer referenced and
	 * are not dismissed here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(af != null){
			af.dismiss();
			af = null;
		}
		if(saf != null){
			saf.dismiss();
			saf = null;
		}
		if(eof != null){
			eof.dismiss();
			eof = null;
		}
		if(rf != null){
			rf.dismiss();
			rf = null;
		}
		if(daf != null){
			daf.dismiss();
			daf = null;
		}
		if(alert != null){
			alert.dismiss();
			alert = null;
		}
	}
}
