/*
 * Lets the user register one favorite keyword through a single inflated layout that holds an input
 * panel, a premium-induction panel, a result panel and a loading overlay. Creating the dialog
 * shows the overlay and starts a keyword-list request. That request's callback records the current
 * count and both limits, and then chooses which panel to show. The positive button validates the
 * text and calls registerKeyword, whose callback shows the outcome and runs onSuccess. The tag on
 * rootView marks when the induction panel is showing, and together with keywordAdded it decides
 * whether onDismiss reports a failed registration.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api4.KeywordListRequest2;
import com.zennolor.ap.hebd.ford.api4.KeywordUpdateRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFavoriteWordDialog extends BaseDialogFragment {

	private boolean restrictedFlag;
	private String initialKeyword;
	private String messageText;

	private AlertDialog dialog;
	private boolean fromEpg = false;
	private LinearLayout addFavoriteLayout;
	private EditText keywordEditText;
	private TextView keywordErrorText;
	private TextView positiveButton;
	private TextView negativeButton;

	private LinearLayout inductionPremiumLayout;
	private TextView inductionPremiumMessage;
	private TextView premiumDescriptionLink;
	private TextView freeMemberOkButton;

	private LinearLayout requestResultLayout;
	private TextView requestResultMessage;
	private TextView requestResultOkButton;

	/**
	 * Assigned in onCreateDialog before requestKeywords runs, because both request methods call
	 * through it.
	 */
	private RequestManager requestManager = null;
	View rootView = null;
	private FrameLayout loadingProgress = null;
	/**
	 * Passed as the list request's limit, with an offset of 0.
	 */
	private final int maxKeywordCount = 50;

	/**
	 * Both limits stay 0 until the list callback fills them from its last two arguments.
	 */
	private int memberLimit = 0;
	private int freeLimit = 0;
	/**
	 * These tag values are stored on rootView; isInductionPremium compares against premiumTag to
	 * tell whether the induction panel is up.
	 */
	private final String defaultTag = "default";
	private final String premiumTag = "induction_premium";
	// プレミアム誘導表示中に登録結果を送信済みかどうか
	private boolean keywordAdded;

	/**
	 * Set only through configure and run after a successful registration.
	 */
	private Runnable onSuccess = null;

	/**
	 * fromEpg goes into the arguments bundle rather than a field, so onCreateDialog reads it back
	 * with a default of false.
	 */
	public static AddFavoriteWordDialog newInstance(boolean fromEpg) {
		Bundle mBundle = new Bundle();
		AddFavoriteWordDialog frag = new AddFavoriteWordDialog();
		mBundle.putBoolean("KEY_FROM_EPG", fromEpg);
		frag.setArguments(mBundle);
		return frag;
	}

	/**
	 * Only the list request is kept, so that onStop can cancel it; the update request is not held.
	 */
	private KeywordListRequest2 request = null;

	/**
	 * Filled by requestKeywords and reused by registerKeyword, so the list request must run first.
	 * It stays null when no device is selected.
	 */
	private String memberToken = null;
	private int keywordCount = 0;

	// 登録済みキーワード数と登録上限を取得する
	private void requestKeywords(final int limit, final int offset) {

		// If no device is selected, memberToken keeps its earlier value, which is initially null.
		DeviceSettings unitInfo = DeviceHistory.getSelectedDevice();
		if(unitInfo != null) {
			memberToken = unitInfo.dlnaDevice.getMemberToken();

		}
		request = requestManager.startKeywordListRequest(limit, offset, memberToken,
				new RequestManager.ItemListCallback(){
					@Override
					public void onRequestResult(int resultCode, String result, String errorUrl, String reason, ArrayList<Profile> products, String popupMessage, int product ,int productCount) {
						// A result code of 1 with "OK" is the only path that reads the counts.
						// Code 3 returns without touching any view, which leaves the loading
						// overlay visible. Every other code shows the error panel.
						if (resultCode== 1){
							if (result.equals("OK")) {
								loadingProgress.setVisibility(View.INVISIBLE);

								ForDigaApplication application = ForDigaApplication.getInstance();
								application.setPendingMessage(popupMessage);
								keywordCount = products.size();
								memberLimit = product;
								freeLimit = productCount;
								// Example: a non-premium user with freeLimit 10 and 10 registered
								// keywords gets the induction panel. For premium users only an
								// exact match with memberLimit shows the limit message; any other
								// count shows the input panel.
								if(!AppPreferences.isPremiumUser() && (keywordCount >= freeLimit )) {
									// 無料会員の登録上限に達した場合はプレミアム会員への誘導を表示する
									rootView.setTag(premiumTag);
									inductionPremiumLayout.setVisibility(View.VISIBLE);
									freeMemberOkButton.setVisibility(View.VISIBLE);
									inductionPremiumMessage.setText(
											getString(R.string.induction_premium_member_for_favorite_registration));
								} else if(AppPreferences.isPremiumUser() && (keywordCount == memberLimit)) {
									// プレミアム会員の登録上限に達している
									requestResultLayout.setVisibility(View.VISIBLE);
									requestResultMessage.setText(getString(R.string.favoriteword_regist_error_max_limit));
								} else {
									addFavoriteLayout.setVisibility(View.VISIBLE);
								}
							} else {
								loadingProgress.setVisibility(View.INVISIBLE);
								requestResultLayout.setVisibility(View.VISIBLE);
								// From the EPG the message is a centered connection error;
								// otherwise it is the mobile network error text.
								if (fromEpg) {
									requestResultMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
									requestResultMessage.setText(getString(R.string.error_message_connect_err));
								} else {
									requestResultMessage.setText(getString(R.string.error_message_mobile_network_err));
								}
							}
						} else if (resultCode == 3) {
							return;
						} else {
							loadingProgress.setVisibility(View.INVISIBLE);
							requestResultLayout.setVisibility(View.VISIBLE);
							if (fromEpg) {
								requestResultMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
								requestResultMessage.setText(getString(R.string.error_message_connect_err));
							} else {
								requestResultMessage.setText(getString(R.string.error_message_mobile_network_err));
							}
						}

					}
				});


	}


	// お気に入りキーワードを登録する
	private void registerKeyword(String keyword) {
		// Builds the string {"kws":[keyword]}. If JSON building throws, the method returns without
		// sending anything, while the caller has already swapped the input panel for the overlay.
		JSONArray kws = new JSONArray();
		kws.put(keyword);
		String strKws;
		try {
			JSONObject object = new JSONObject();
			object.put("kws", kws);
			strKws = object.toString();
		} catch (Exception e) {
			return;
		}

		// Builds {"chtype":[otd, bs]} in the same way, with the same silent return on failure.
		JSONArray chtypes = new JSONArray();
		chtypes.put(KeywordUpdateRequest.otd);
		chtypes.put(KeywordUpdateRequest.bs);
		String strChtypes;
		try {
			JSONObject object = new JSONObject();
			object.put("chtype", chtypes);
			strChtypes = object.toString();
		} catch (Exception e) {
			return;
		}

		// Sends the keyword together with memberToken, which was captured by the earlier list
		// request.
		requestManager.startKeywordUpdate(null,
				strKws,
				KeywordUpdateRequest.regulation,
				strChtypes,
				KeywordUpdateRequest.genre_l1_null,
				KeywordUpdateRequest.ng,
				null,
				memberToken,
				new RequestManager.ProductCallback() {
					@Override
					public void onRegisterResult(int resultCode, String result, String errorUrl, String reason, String successMessage, String popupMessage) {
						// The overlay is hidden before the result code is examined, so for code 3
						// no panel is shown at all.
						loadingProgress.setVisibility(View.GONE);
						// This is the fallback error text when the dialog was not opened from the
						// EPG.
						int errMsgId = R.string.error_message_mobile_network_err;
						if (resultCode == 1) {
							if (result.equals("OK")) {
								ForDigaApplication application = ForDigaApplication.getInstance();
								application.setPendingMessage(popupMessage);

								addFavoriteLayout.setVisibility(View.GONE);
								inductionPremiumLayout.setVisibility(View.GONE);
								requestResultLayout.setVisibility(View.VISIBLE);

								// 会員区分の表示名を取得する
								String unitMemberKbn = AppPreferences.getMemberKbn();
								String unitMemberKbnTxt = "";
								// The value and label arrays are matched by index, so both
								// resources must list entries in the same order. The first value
								// equal to the member category supplies the label.
								String memberKbnValue[] = getResources().getStringArray(R.array.member_kbn_value);
								String memberKbnText[] = getResources().getStringArray(R.array.member_kbn_label);
								for(int i = 0 ; i < memberKbnValue.length ; i++) {
									if(unitMemberKbn.equals(memberKbnValue[i])) {
										unitMemberKbnTxt = memberKbnText[i];
										break;
									}
								}

								// トライアル中の標準会員が無料の登録上限を超えた場合は無料期間の案内を表示する
								if (unitMemberKbnTxt.startsWith(getString(R.string.standard_member)) && AppPreferences.isTrialUser() && keywordCount + 1 > freeLimit) {
									// Example: a trial standard member with freeLimit 10 and
									// keywordCount 10 gets 10 + 1 > 10. That user sees the success
									// text plus a free-period notice in the induction panel
									// instead of the result panel. keywordCount is not increased
									// after a success.
									requestResultLayout.setVisibility(View.GONE);
									inductionPremiumLayout.setVisibility(View.VISIBLE);
									freeMemberOkButton.setVisibility(View.VISIBLE);

									String requestResultText = getString(R.string.add_keyword_success) + "\n\n" +
											getString(R.string.notify_service_free_period_for_favorite_registration,unitMemberKbnTxt);
									inductionPremiumMessage.setText(requestResultText);
									// The premium tag makes onDismiss report false unless
									// reportResult(true) has been called first.
									rootView.setTag(premiumTag);
								} else {
									requestResultMessage.setText(getString(R.string.add_keyword_success));
								}
								// onSuccess runs in both success branches, after the panels have
								// been updated.
								if (onSuccess != null) {
									onSuccess.run();
								}
							} else {
								addFavoriteLayout.setVisibility(View.GONE);
								inductionPremiumLayout.setVisibility(View.GONE);
								requestResultLayout.setVisibility(View.VISIBLE);
								String errMsg;
								// A non-empty server reason is shown as it is; otherwise the text
								// depends on fromEpg.
								if (reason != null && !reason.isEmpty()) {
									errMsg = reason;
								} else {
									errMsg = getString(fromEpg ? R.string.error_message_connect_err : errMsgId);
								}
								if (fromEpg) {
									requestResultMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
								}
								requestResultMessage.setText(errMsg);
							}
						} else if (resultCode == 3) {
							return;
						} else {
							addFavoriteLayout.setVisibility(View.GONE);
							inductionPremiumLayout.setVisibility(View.GONE);
							requestResultLayout.setVisibility(View.VISIBLE);
							String errMsg = getString(fromEpg ? R.string.error_message_connect_err : errMsgId);
							if (fromEpg) {
								requestResultMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
							}
							requestResultMessage.setText(errMsg);
						}
					}
				});

	}

	/**
	 * Must be called before onCreateDialog, which reads messageText and initialKeyword. These
	 * values live only in fields, not in the arguments bundle.
	 */
	public void configure(boolean restrictedFlag, String initialKeyword, String messageText, Runnable onSuccess){
		this.restrictedFlag = restrictedFlag;
		this.initialKeyword = initialKeyword;
		this.messageText = messageText;
		this.onSuccess = onSuccess;
	}

	/**
	 * Sends the analytics flag for every call, but sets keywordAdded only on success, which stops
	 * onDismiss from also sending a false report.
	 */
	public void reportResult(boolean isSuccess) {
		AnalyticsTracker.getInstance().trackPremiumFlag(6, isSuccess);

		if(isSuccess) {
			keywordAdded = true;
		}
	}

	/**
	 * Because setCancelable(false) is set, the back key and outside touches do not close the
	 * dialog; only the three buttons that call dismiss do.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);

		Bundle args = getArguments();
		if (args != null) {
			fromEpg = args.getBoolean("KEY_FROM_EPG", false);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater =
				(LayoutInflater) getActivity().getSystemService(
						getActivity().LAYOUT_INFLATER_SERVICE);

		rootView = inflater.inflate(R.layout.dialog_add_favoriteword, null);
		// Starts in the default state, so an immediate dismiss sends no report.
		rootView.setTag(defaultTag);
		builder.setView(rootView);

		loadingProgress = (FrameLayout) rootView.findViewById(R.id.loading_progress);

		addFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.add_favorite_word_layout);
		TextView messageTextView = (TextView) rootView.findViewById(R.id.dialog_message_text);
		messageTextView.setText(messageText);

		keywordEditText = (EditText) rootView.findViewById(R.id.input_keyword_edit_text);
		keywordEditText.setText(initialKeyword);
		// Enables the positive button only while the text has at least one character.
		keywordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean greaterFlag = false;
				if (s.length() >= 1) {
					greaterFlag = true;
				}
				positiveButton.setEnabled(greaterFlag);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		keywordErrorText = (TextView) rootView.findViewById(R.id.input_keyword_error_text);

		positiveButton = (TextView) rootView.findViewById(R.id.positive);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				String inputKeyword = ((SpannableStringBuilder) keywordEditText.getText()).toString();

				// Checks run in order: empty text, then maximum length, then invalid characters.
				// The first check that fails shows its message and stops before any request is
				// sent.
				if (inputKeyword.isEmpty()) {
					keywordErrorText.setText(getString(R.string.favorite_keyword_empty));
					keywordErrorText.setVisibility(View.VISIBLE);
					return;
				}

				if(!AppUtils.isWithinMaxLength(inputKeyword)){
					keywordErrorText.setText(getString(R.string.edit_title_over_limit));
					keywordErrorText.setVisibility(View.VISIBLE);
					return;
				}

				// 使用できない文字の位置を調べる
				boolean isAlflamericOrJapanese = false;
                // findInvalidCharIndex returns noErrorIndex when every character is valid. The
                // message shows a 1-based position, so an index of 2 is shown as "3". If the call
                // throws, errorPosition stays 0 and the message shows position 1.
                int errorPosition = 0;
                try {
                    errorPosition = AppUtils.findInvalidCharIndex(inputKeyword);
                    isAlflamericOrJapanese = errorPosition == AppUtils.noErrorIndex;
                }catch(Exception e){
					isAlflamericOrJapanese = false;
				}
				if(!isAlflamericOrJapanese){
					keywordErrorText.setText(getString(R.string.edit_title_containing_irregular_character, String.valueOf(errorPosition + 1)));
					keywordErrorText.setVisibility(View.VISIBLE);
					return;
				}

				// The request is sent before the input panel is hidden. The overlay shown next is
				// cleared in onRegisterResult.
				registerKeyword(keywordEditText.getText().toString());

				addFavoriteLayout.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
			}
		});
		// Sets the starting state for an initialKeyword passed through configure, because the
		// watcher fires only on later edits.
		if (keywordEditText.getText().toString().length() >= 1) {
			positiveButton.setEnabled(true);
		} else {
			positiveButton.setEnabled(false);
		}

		negativeButton = (TextView) rootView.findViewById(R.id.negative);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		inductionPremiumLayout = (LinearLayout) rootView.findViewById(R.id.induction_premium_member_layout);
		inductionPremiumMessage = (TextView) rootView.findViewById(R.id.induction_premium_member_message);

		premiumDescriptionLink = (TextView) rootView.findViewById(R.id.show_premium_discripiton);
		// Opens the product page URL in an external viewer through ACTION_VIEW.
		premiumDescriptionLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(UrlConstants.getDimoraProductUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getActivity().startActivity(intent);
			}
		});

		freeMemberOkButton = (TextView) rootView.findViewById(R.id.free_member_ok_button);
		freeMemberOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		requestResultLayout = (LinearLayout) rootView.findViewById(R.id.request_result_layout);
		requestResultMessage = (TextView) rootView.findViewById(R.id.request_result_message);
		// LinkMovementMethod lets links in the result text, including a server-supplied reason,
		// respond to taps.
		requestResultMessage.setMovementMethod(LinkMovementMethod.getInstance());

		requestResultOkButton = (TextView) rootView.findViewById(R.id.request_result_ok_button);
		requestResultOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The list request starts while the dialog is still being built, with the overlay already
		// visible.
		requestManager = RequestManager.getInstance();
		loadingProgress.setVisibility(View.VISIBLE);
		requestKeywords(maxKeywordCount, 0);

		dialog = builder.create();
		return dialog;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keywordEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private boolean isInductionPremium(){
		return premiumTag.equals(rootView.getTag());
	}

	/**
	 * keywordAdded is reset after the check, so a reused instance starts without a recorded
	 * success.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		// プレミアム誘導を表示したまま閉じた場合は未登録として送信する
		if(isInductionPremium() && !keywordAdded){
			reportResult(false);
		}

		keywordAdded = false;
		super.onDismiss(dialog);
	}

	@Override
	public void onStop() {
		// Cancels the pending list request when the fragment stops; a later response then finds no
		// stored request.
		super.onStop();

		if(request != null) {
			request.requestCancel();
			request = null;
		}
	}


}
