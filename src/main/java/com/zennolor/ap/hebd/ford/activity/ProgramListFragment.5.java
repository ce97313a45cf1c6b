package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.data.status.StatusInfo;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.tracking.TabStateTracker;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

public class ProgramListFragment extends BaseFragment
		implements MessageDialogFragment.ButtonClickListener
{
	private final String tag;
	
	private ForDigaApplication app = null;
	private String deviceId;
	private RequestManager searchApi = null;
	private TransactionMonitor transactionMonitor = null;

	private boolean isSceneMode = false;

	private boolean firstLoad = true;
	private boolean refreshing = false;
	private boolean selectionMode = false;

	private AlertDialog confirmDialog = null;
	private AlertDialog confirmDialog2 = null;

	private String[] choiceLabels, choiceValues;
	
	private RelativeLayout containerTwo;
	private TableLayout pgmSearchCondition;
	private TableLayout sceneRecSearchCondition;
	private TableLayout sceneChannelSearchCondition;
	private EditText searchEditText;

	private ProgramAdapter programAdapter;
	
	private String[] sceneParamsA;
	private String defaultLabelB, defaultLabelC;
	private String[] defaultValues;
	
	private int[] counterC;
	private int[] counterD;
	private int[] counterE;
	
	private int[][] labelResIds;
	private int[][] valueResIds;
	private int[][] buttonIds;

	private int[][] secondLabelResIds;
	private int[][] secondValueResIds;
	private int[][] secondButtonIds;

	private float textSize = 14f;
	
	private LinearLayout footerLayout;
	private TextView headerText;
	private ImageView iconView;

	/**
	 * Items with a pending delete or rename transaction. They are weakly held, so this list alone
	 * does not keep an item reachable.
	 */
	ArrayList<WeakReference<StatusInfo>> itemRefs;
	private int byteCount;

	// Fades the overlay view out and hides it once the animation ends.
	class FadeOutTask extends TimerTask{
		@Override
		public void run() {
			// TimerTask.run executes on the Timer's own thread, so the animator and view changes
			// are posted to the UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					fadeAnimator = ObjectAnimator.ofFloat(fadeView, "alpha", 1f, 0f).setDuration(200);
					fadeAnimator.addListener(new Animator.AnimatorListener() {
						@Override public void onAnimationStart(Animator animator) {}
						@Override public void onAnimationCancel(Animator animator) {}
						@Override public void onAnimationRepeat(Animator animator) {}
						@Override
						public void onAnimationEnd( Animator animator ) {
							fadeView.setVisibility(View.GONE);
						}
					});
					fadeAnimator.start();
				}
			});
		}
	}

	private class TabStateTask extends TimerTask
	{
		private boolean enabled = false;

		public TabStateTask(boolean enabled)
		{
			this.enabled = enabled;
		}

		@Override
		public void run()
		{
			// Runs only while the fragment is active and has a tab host, because the timer may
			// fire after the fragment is torn down.
			if(isActive() && tabHost != null)
			{
				TabStateTracker.getInstance().track(enabled, tabHost.getCurrentTab());
				refreshView(true);
			}
		}
	}

	private class ItemHolder
	{
		Catalog item;
	}

	private interface StringCallback
	{
		public void onResult(String string);

	}

	private class ProgramViewHolder extends RecyclerView.ViewHolder
	{
		public LinearLayout container;
		public TextView sceneNameView;
		public TextView titleText;
		public TextView serviceText;
		public TextView extraInfoText;
		
		public ProgramViewHolder(View v)
		{
			super(v);
			container = (LinearLayout)v.findViewById(R.id.linearLayout);
			extraInfoText = (TextView)v.findViewById(R.id.program_extrainfo);
			sceneNameView = (TextView)v.findViewById(R.id.program_scene_name);
			titleText = (TextView)v.findViewById(R.id.program_title);
			serviceText = (TextView)v.findViewById(R.id.program_service);
		}
		
	}

	private class ThumbnailViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView thumbnail;
		public FrameLayout loadingView;
		
		public ThumbnailViewHolder(View v)
		{
			super(v);
			thumbnail = (ImageView)v.findViewById(R.id.imageView);
			loadingView = (FrameLayout)v.findViewById(R.id.program_loading);

		}
		
	}

	/**
	 * Button 1 maps to slot 0, which sets defaultLabelB, and button 2 maps to slot 1, which sets
	 * defaultLabelC. counterE keeps the chosen index so reopening the dialog shows the previous
	 * choice as checked.
	 */
	private void showReclistChoice(View v) {

		if(!isLoaded()) return;

		int id = v.getId();
		final Button button = (Button) v;

		int searchTab = 0;
		switch(id)
		{
			case R.id.reclist_search_conditions_button_1:
				int channelsId = R.array.broadcast_type_label;
				int channelsVal = R.array.broadcast_type_value;
				// Label and value arrays are indexed by the same position, so each label array
				// must match its value array in length and order.
				if(app.getDeviceDetails(deviceId).supports4k()) {
					channelsId = R.array.broadcast_type_4k_label;
					channelsVal = R.array.broadcast_type_4k_value;
				}
				// choiceLabels and choiceValues are fields, so the click listener reads whichever
				// arrays were loaded most recently.
				choiceLabels = getResources().getStringArray(channelsId);
				choiceValues = getResources().getStringArray(channelsVal);
				break;
			case R.id.reclist_search_conditions_button_2:
				choiceLabels = getResources().getStringArray(R.array.genre_label);
				choiceValues = getResources().getStringArray(R.array.genre_value);
				searchTab = 1;
				break;
		}

		new AlertDialog.Builder(getActivity())
			.setSingleChoiceItems(choiceLabels, counterE[searchTab], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					button.setText(choiceLabels[which]);
					
					switch(id)
					{
						case R.id.reclist_search_conditions_button_1:
							defaultLabelB=choiceValues[which];
							counterE[0] = which;
							break;
						case R.id.reclist_search_conditions_button_2:
							defaultLabelC=choiceValues[which];
							counterE[1] = which;
							break;
					}
					dialog.dismiss();
				}
			})
			.show();
	}

	/**
	 * Buttons 1 to 4 map to slots 0 to 3. Mode 1 stores the picked value in sceneParamsA and its
	 * index in counterC. Every other mode uses defaultValues and counterD. The stored index
	 * becomes the checked item the next time the dialog opens.
	 */
	private void showSearchConditionChoice(View v, final int mode) {

		if(!isLoaded()) return;

		int id = v.getId();
		final Button button = (Button) v;

		int searchTab = 0;
		switch(id)
		{
			case R.id.reclist_search_conditions_button_1:
				choiceLabels = getResources().getStringArray(R.array.search_target_label);
				choiceValues = getResources().getStringArray(R.array.search_target_value);
				searchTab = 0;
				break;
			case R.id.reclist_search_conditions_button_2:
				choiceLabels = getResources().getStringArray(R.array.search_period_label);
				choiceValues = getResources().getStringArray(R.array.search_period_value);
				searchTab = 1;
				break;
			case R.id.reclist_search_conditions_button_3:
				choiceLabels = getResources().getStringArray(R.array.search_sceneType_label);
				choiceValues = getResources().getStringArray(R.array.search_sceneType_value);
				searchTab = 2;
				break;
			case R.id.reclist_search_conditions_button_4:
				choiceLabels = getResources().getStringArray(R.array.genre_scene_label);
				choiceValues = getResources().getStringArray(R.array.genre_scene_value);
				searchTab = 3;
				break;
		}

		if(mode==1)
			new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(choiceLabels, counterC[searchTab], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						button.setText(choiceLabels[which]);

						switch(id)
						{
							case R.id.reclist_search_conditions_button_1:
								sceneParamsA[0]=choiceValues[which];
								counterC[0] = which;
								break;
							case R.id.reclist_search_conditions_button_2:
								sceneParamsA[1]=choiceValues[which];
								counterC[1] = which;
								break;
							case R.id.reclist_search_conditions_button_3:
								sceneParamsA[2]=choiceValues[which];
								counterC[2] = which;
								break;
							case R.id.reclist_search_conditions_button_4:
								sceneParamsA[3]=choiceValues[which];
								counterC[3] = which;
								break;
						}
						dialog.dismiss();
					}
				})
				.show();
		else
			new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(choiceLabels, counterD[searchTab], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						button.setText(choiceLabels[which]);

						switch(id)
						{
							case R.id.reclist_search_conditions_button_1:
								defaultValues[0]=choiceValues[which];
								counterD[0] = which;
								break;
							case R.id.reclist_search_conditions_button_2:
								defaultValues[1]=choiceValues[which];
								counterD[1] = which;
								break;
							case R.id.reclist_search_conditions_button_3:
								defaultValues[2]=choiceValues[which];
								counterD[2] = which;
								break;
							case R.id.reclist_search_conditions_button_4:
								defaultValues[3]=choiceValues[which];
								counterD[3] = which;
								break;
						}
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * The delete request runs on a new thread with a loading dialog shown. On success the row is
	 * updated in place rather than reloaded.
	 */
	private void confirmDeleteItem(final StatusInfo item)
	{
		confirmDialog2 = new AlertDialog.Builder(getActivity())
			.setMessage(R.string.confirm_delete_content)
			.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(
					DialogInterface dialog, int which)
				{
					final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
					loadingDialog.show();
					new Thread(new Runnable(){
						@Override
						public void run()
						{
							searchApi.deleteContent(item.details.contentSourceType, item.details.contentCapability,item.details.chNumber, new RequestManager.DeleteCallback() {
								@Override
								public void onResponse(int status, String str, String hex, String errorMessage,String transactionId) {
									loadingDialog.dismiss();

									confirmDialog.dismiss();
									confirmDialog = null;
									// Success requires both status 1 and the literal "OK". Any
									// other combination falls through to the error message.
									if(status == 1 && str.equals("OK"))
									{
										// The transaction id is recorded on the item and the item
										// is queued, so the pending change can later be matched
										// back to this item.
										item.details.appId = transactionId;
										item.details.chaseMode = "030";
										// Every add to itemRefs in this class locks the list
										// itself. Code that reads or removes entries must take the
										// same lock.
										synchronized (itemRefs) {
											itemRefs.add(new WeakReference<StatusInfo>(item));
										}
										// follow the pending transaction until it completes
										transactionMonitor.addTransaction(transactionId);
										int index = programAdapter.indexOfProgram(item);
										// The item may no longer be in the adapter, in which case
										// indexOfProgram returns a negative index and no row is
										// updated.
										if(index >= 0)
											programAdapter.c(index);
										return;
									}
									// A server-supplied error message is preferred. The generic
									// resource text is used only when none is given.
									if(errorMessage!=null)
										showMessage(null, errorMessage);
									else
										showMessage(null, getString(R.string.error_delete_content));
								}
							});
						}
					}).start();
				}})
			.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					// The field is cleared on every close path, including onCancel below for back
					// or outside touches, so it is non-null only while this dialog is open.
					confirmDialog2.dismiss();
					confirmDialog2 = null;
				}})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					confirmDialog2 = null;
				}})
			.show();
	}


	/**
	 * Tab 0 always uses the program hint. Other tabs use the scene hint or the general hint
	 * depending on isSceneMode. Nothing happens before the search field exists.
	 */
	private void updateSearchHint(int i)
	{
		if(searchEditText == null) return;

		if(i == 0)
			searchEditText.setHint(R.string.allreclist_program_search_hint);
		else{
			if(isSceneMode)
				searchEditText.setHint(R.string.allreclist_scene_search_hint);
			else
				searchEditText.setHint(R.string.allreclist_search_hint);
		}
	}

	private void addSearchRows(View v)
	{
		Drawable drawable = createTintedDialogIcon();
		int count = pgmSearchCondition.getChildCount();
		// The table is built only once. Any existing row makes this call a no-op.
		if(count>=1) return;

		for(int i = 0; i < 1; i++)
		{

			getActivity().getLayoutInflater().inflate(R.layout.search_condition_talbe_row, pgmSearchCondition);
			TableRow tr = (TableRow)pgmSearchCondition.getChildAt(i);
			for(int j = 0; j < tr.getChildCount(); j++)
			{
				LinearLayout layout = (LinearLayout)tr.getChildAt(j);

				TextView textView = (TextView)layout.getChildAt(0);
				textView.setText(getString(labelResIds[i][j]));

				Button button = (Button)layout.getChildAt(1);
				button.setText(getString(valueResIds[i][j]));
				// The id assigned here is what showReclistChoice switches on.
				button.setId(buttonIds[i][j]);
				button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						// Taps arriving inside the debounce window are ignored, so a double tap
						// cannot open two dialogs.
						if(!isDebounceElapsed()) return;
						showReclistChoice(v);
					}
				});
			}
		}
	}

	private void addSearchTableRows(View v, final int mode)
	{
		Drawable drawable = createTintedDialogIcon();
		// Only a table with fewer than two rows is filled, so repeated calls do not add duplicate
		// rows. Mode 1 fills the recorded-scene table, and any other mode fills the channel table.
		if(mode==1){
			int count = sceneRecSearchCondition.getChildCount();
			if(count>=2) return;
		}else{
			int count = sceneChannelSearchCondition.getChildCount();
			if(count>=2) return;
		}

		for(int i = 0; i < 2; i++)
		{
			if(mode==1)
				getActivity().getLayoutInflater().inflate(R.layout.search_condition_talbe_row, sceneRecSearchCondition);
			else
				getActivity().getLayoutInflater().inflate(R.layout.search_condition_talbe_row, sceneChannelSearchCondition);

			// getChildAt(i) picks the row just inflated only if the table held exactly i rows
			// before this pass.
			TableRow tr;
			if(mode==1)
				tr = (TableRow)sceneRecSearchCondition.getChildAt(i);
			else
				tr = (TableRow)sceneChannelSearchCondition.getChildAt(i);

			for(int j = 0; j < tr.getChildCount(); j++)
			{
				LinearLayout layout = (LinearLayout)tr.getChildAt(j);

				// A cell whose value text equals the "none" string gets only an invisible button.
				// INVISIBLE keeps its space so the columns stay aligned. That button gets no
				// label, id or listener.
				boolean none = getString(R.string.search_none).equals(getString(secondValueResIds[i][j]));

				if(none)
				{
					Button button = (Button)layout.getChildAt(1);
					button.setVisibility(View.INVISIBLE);
				}
				else 
				{
					TextView textView = (TextView)layout.getChildAt(0);
					textView.setText(getString(secondLabelResIds[i][j]));
	
					Button button = (Button)layout.getChildAt(1);
					button.setText(getString(secondValueResIds[i][j]));
					// The reassigned id is what showSearchConditionChoice switches on to decide
					// which slot a choice is stored in.
					button.setId(secondButtonIds[i][j]);
					button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							if(!isDebounceElapsed()) return;
							showSearchConditionChoice(v, mode);
						}
					});
	
	
				}
			}
		}
	}
	
	
	/**
	 * The editable title is read from and written back to details.requestId.
	 */
	private void showEditTitleDialog(final StatusInfo item)
	{
		LinearLayout dialog = (LinearLayout)(getActivity().getLayoutInflater().inflate(R.layout.dialog_edittitle, null));
		final EditText editText = (EditText)dialog.findViewById(R.id.edittitle);
		final TextView errorText = (TextView)dialog.findViewById(R.id.edit_title_error_message);
		String title = item.details.requestId;
		editText.setText(title);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The keyboard is hidden when the field loses focus. On focus it is forced visible
				// for the dialog's window, but only if the dialog already exists.
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
                    if(confirmDialog2!=null){
                        confirmDialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
				}
			}
		});
		
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String str = s.toString();
				// The watcher is attached after setText, so the initial title does not trigger it.
				// It fires only on user edits, and by then confirmDialog2 holds the shown dialog.
				// An empty title disables OK.
				if(str.length() == 0)
					confirmDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				else
					confirmDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		confirmDialog2 = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm_edit_title)
			.setView(dialog)
			.setPositiveButton(R.string.ok, null)
			.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					confirmDialog2.dismiss();
					confirmDialog2 = null;
				}})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					confirmDialog2 = null;
				}})
			.show();
		
		// The positive button is wired here so the dialog stays open on invalid input.
		Button okButton = confirmDialog2.getButton(DialogInterface.BUTTON_POSITIVE);
		// getButton only returns the dialog's buttons after show(), so this override has to come
		// after the show() call. Because the builder was given a null listener, a click here does
		// not dismiss the dialog on its own.
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v)
			{
				final String editeText = editText.getText().toString();
				boolean chk=false;
				// The length check runs before the character check. A title that is both too long
				// and irregular reports only the length error.
				if(!fitsSjis(editeText)){
					errorText.setText(R.string.edit_title_over_limit);
					errorText.setVisibility(View.VISIBLE);
				}else{
					// The irregular-character message is given one more than byteCount. For
					// example, if byteCount is 4, the message receives "5".
					int result = byteCount+1;
					try {
						// An exception from the character check counts as a failed check, so the
						// error text is shown instead of sending a rename.
						chk = isAllSjis(editeText);
					} catch (Exception e) {
						chk = false;
					}
					if(chk){
						errorText.setVisibility(View.GONE);
						// The dialog closes before the request starts. On success the new title is
						// applied locally before the row refresh.
						confirmDialog2.dismiss();
						confirmDialog2 = null;

						final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
						loadingDialog.show();
						new Thread(new Runnable(){
							@Override
							public void run()
							{
								searchApi.renameContent(item.details.contentSourceType, item.details.contentCapability, editeText, item.details.chNumber, new RequestManager.RenameCallback() {
									@Override
									public void onResponse(int status, String str, String hex, String errorMessage,final String transactionId) {
										loadingDialog.dismiss();

										confirmDialog.dismiss();
										confirmDialog = null;
										if(status == 1 && str.equals("OK"))
										{
											item.details.requestId = editeText;
											item.details.appId = transactionId;
											item.details.chaseMode = "031";
											synchronized (itemRefs) {
												itemRefs.add(new WeakReference<StatusInfo>(item));
											}
											transactionMonitor.addTransaction(transactionId);
											int index = programAdapter.indexOfProgram(item);
											if(index >= 0)
												programAdapter.c(index);
											return;
										}

										if(errorMessage!=null)
											showMessage(null, errorMessage);
										else
											showMessage(null, getString(R.string.error_edit_title));
									}
								});
							}
						}).start();
					}else{
						String msg = getString(R.string.edit_title_containing_irregular_character,result+"");
						errorText.setText(msg);
						errorText.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
}
