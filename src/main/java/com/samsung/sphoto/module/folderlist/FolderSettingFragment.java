/*
 * Runs a settings screen held on the fragment back stack. It loads album, preference and saved
 * mail values into toggle buttons and a text field, writes the crash-report and power options back
 * on every change, and saves the two all-album flags only in onDestroyView. startFragment hands
 * this instance out once until onDestroyView clears mUsed, and setFragmentId sets the back-stack
 * entry that dismissSelf pops. The send button is enabled only for text accepted by isEmailValid,
 * and sending runs on a worker thread that either sends at once or parks a receiver in the shared
 * static slot until a network connects.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.actionbar.ActionBar;
import com.samsung.sphoto.module.email.GMailSender;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.dialog.SDialog;
import com.samsung.sphoto.util.icon.SprButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSettingFragment extends Fragment {

	private static final String CLASS_NAME = "FolderSettingFragment";

	/**
	 * Sender account values passed with every message built in emailSend.
	 */
	private static final String EMAIL_SECURITY_PASSWORD = "YOUR_EMAIL_PASSWORD";
	private static final String EMAIL_USER = "app.sender@mail.example";
	private static final int EMAIL_SEND_SUCCESS = 100;
	private static final int EMAIL_SEND_FAIL = 101;

	// Receiver waiting to send the latest mail request once a network connection is available
	private static BroadcastReceiver sPendingEmailReceiver;

	/**
	 * Back-stack id that dismissSelf pops inclusively, so setFragmentId must be called before any
	 * dismissal.
	 */
	private int mFragmentId;
	private SprButton mVideoAllCb;
	private SprButton mPhotoAllCb;

	private SprButton mEmailSendBt;
	private EditText mEmailAddressEt;

	/**
	 * Set by startFragment and cleared by onDestroyView, so the instance is handed out at most
	 * once per view lifetime.
	 */
	private boolean mUsed = false;
	/**
	 * True only between onActivityCreated and onDestroyView; the key handlers dismiss only inside
	 * that window.
	 */
	private boolean mActivityCreated = false;
	/**
	 * Tap count and first-tap time used by addCounter to detect the quick-tap gesture.
	 */
	private int mCounter = 0;
	private long mInitCounterTime = 0;

	public static String getClassName() {
		return CLASS_NAME;
	}

	/**
	 * The first call returns this and later calls return null until onDestroyView resets mUsed, so
	 * two quick calls yield the instance and then null.
	 */
	public FolderSettingFragment startFragment() {
		FolderSettingFragment fragmentObject = this;

		if (mUsed) {
			fragmentObject = null;
		} else {
			mUsed = true;
		}
		return fragmentObject;
	}

	public void setFragmentId(final int fragmentId) {
		this.mFragmentId = fragmentId;
	}

	/**
	 * Back dismisses and reports the key as consumed only when attached and past
	 * onActivityCreated; otherwise the case falls through to default and the method returns false.
	 */
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isAdded() && mActivityCreated) {
				dismissSelf();
				return true;

			}
		default:
			break;
		}
		return false;
	}

	/**
	 * Long-pressing volume-down dismisses under the same condition but always returns false, so
	 * the key is never reported as consumed.
	 */
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (isAdded() && mActivityCreated) {
				dismissSelf();
			}
			break;

		default:
			break;
		}
		return false;
	}

	public void close() {
		dismissSelf();
	}

	private void dismissSelf() {
		Logger.debug(CLASS_NAME, "dismissSelf", "");

		// A null manager means the fragment is not attached, and then nothing is popped; otherwise
		// the entry with mFragmentId and every entry above it are removed at once.
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			getFragmentManager().popBackStackImmediate(mFragmentId,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with popMode in onDestroyView, so each created screen leaves the action bar mode
		// stack as it found it.
		ActionBar.getActionBar().pushMode(ActionBar.Mode.FOLDER_SETTING);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.ll_folder_setting, container, false);

		// Consume touches so they don't reach the views underneath
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return true;
			}
		});
		processLayout(view);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enables the key handlers; onDestroyView clears it again.
		mActivityCreated = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Five taps within two seconds start syncing with all trusted devices
	private void addCounter() {
		// The window opens at the first tap, and the fifth tap always resets the count; for
		// example, taps at 0, 0.5, 1, 1.5 and 2.5 seconds reset without syncing, and the next tap
		// opens a new window.
		mCounter++;

		Logger.debug(CLASS_NAME, "addCounter", "count: " + mCounter);

		if (mCounter == 1) {
			mInitCounterTime = System.currentTimeMillis();
		}
		if (mCounter >= 5) {
			mCounter = 0;

			if (System.currentTimeMillis() - mInitCounterTime < 2000) {
				// The toast is posted to the UI thread, and the sync runs only when a service
				// instance exists.
				SApp.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(SApp.getContext(), "Start Syncing for all trusts!",
								Toast.LENGTH_SHORT).show();
					}
				});
				if (D2DServerService.getInstance() != null) {
					D2DServerService.getInstance().startSyncAllDevices();
				}
			}
		}
	}

	private void processLayout(final View view) {

		final ViewGroup videoAll = (ViewGroup) view
				.findViewById(R.id.rl_folder_setting_video_all);
		mVideoAllCb = (SprButton) view.findViewById(R.id.cb_folder_setting_video_all);
		// Toggling here changes only the button; the value reaches PhotoManager in onDestroyView.
		mVideoAllCb.setChecked(PhotoManager.getInstance().isShowVideoAllAlbum());

		// Tapping anywhere on the row toggles the button, as the photo row below does.
		videoAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (mVideoAllCb != null) {
					mVideoAllCb.toggle();
				}
			}
		});

		final ViewGroup photoAll = (ViewGroup) view
				.findViewById(R.id.rl_folder_setting_photo_all);
		mPhotoAllCb = (SprButton) view.findViewById(R.id.cb_folder_setting_photo_all);
		mPhotoAllCb.setChecked(PhotoManager.getInstance().isShowPhotoAllAlbum());

		final View privacy = view.findViewById(R.id.ll_privacy_policy);
		privacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linkToPrivacyPolicy();
			}

		});

		photoAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (mPhotoAllCb != null) {
					mPhotoAllCb.toggle();
				}
			}
		});

		final TextView videoName = (TextView) view
				.findViewById(R.id.tv_folder_setting_video_all);
		// The row labels show the names of the two all-album objects.
		videoName.setText(PhotoManager.getInstance().getVideoAllAlbum().getName());

		final TextView photoName = (TextView) view
				.findViewById(R.id.tv_folder_setting_photo_all);
		photoName.setText(PhotoManager.getInstance().getPhotoAllAlbum().getName());

		final TextView versionInfo = (TextView) view.findViewById(R.id.tv_version);
		// Taps on the version label feed addCounter.
		versionInfo.setText(getResources().getString(R.string.title_version) + " 2.5.29");
		versionInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Logger.debug(CLASS_NAME, "processLayout", "onClick");
				addCounter();
			}
		});

		final SprButton sendReportSettingCheckBox = (SprButton) view
				.findViewById(R.id.cb_send_report_option);

		// Defaults to true when nothing is stored, and the listener saves every change
		// immediately, unlike the album flags.
		sendReportSettingCheckBox.setChecked(AppPreference.getInstance().get(
				"setting_send_crash_option", true));

		sendReportSettingCheckBox
				.setOnCheckedChangeListener(new SprButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final View view, final boolean checked) {
						AppPreference.getInstance().put(
								"setting_send_crash_option", checked);
					}

				});

		final SprButton d2dRulesPowerSuppliedCheckBox = (SprButton) view
				.findViewById(R.id.cb_d2d_rules_power_supplied);

		// Same pattern under its own key, also defaulting to true.
		d2dRulesPowerSuppliedCheckBox.setChecked(AppPreference.getInstance().get(
				"setting_d2d_rules_power_supplied_option", true));

		d2dRulesPowerSuppliedCheckBox
				.setOnCheckedChangeListener(new SprButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final View view, final boolean checked) {
						AppPreference.getInstance().put(
								"setting_d2d_rules_power_supplied_option", checked);
					}

				});

		mEmailSendBt = (SprButton) view.findViewById(R.id.bt_pcclient_email_send);
		mEmailAddressEt = (EditText) view.findViewById(R.id.et_pcclient_email_address);
		String savedEmailAddress = AppPreference.getInstance().get(
				"setting_user_email_address", "");
		Logger.debug(CLASS_NAME, "load email", "address : " + savedEmailAddress);
		// A saved valid address fills the field and enables sending, a saved invalid one leaves
		// the field empty and disables the button, and an empty one only shows the hint, leaving
		// the button as inflated.
		if (savedEmailAddress.length() > 0) {
			if (isEmailValid(savedEmailAddress)) {
				mEmailAddressEt.setText(savedEmailAddress);
				mEmailSendBt.setBtnEnabled(true);
			} else {
				mEmailSendBt.setBtnEnabled(false);
			}
		} else {
			mEmailAddressEt.setHint(R.string.settings_user_email_address_hind);
		}

		//-------------------- Hide the keyboard when the field loses focus ----------------//
		mEmailAddressEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Hides the soft keyboard whenever the field loses focus.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEmailAddressEt.getWindowToken(), 0);
				}
			}
		});

		//-------------------- Input String Check -----------------//
		mEmailAddressEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so the button always follows the current text.
				if (isEmailValid(s.toString())) {
					mEmailSendBt.setBtnEnabled(true);
				} else {
					mEmailSendBt.setBtnEnabled(false);
				}
			}
		});

		mEmailSendBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The address, subject and body are read when the runnable is built on the UI
				// thread at click time, so later edits do not change this message.
				Thread mEmailSenderThread = new Thread(new Runnable() {
					String emailAddress = mEmailAddressEt.getText().toString();
					String subject = getString(R.string.pc_client_email_subject);
					String body = getResources().getString(R.string.pc_client_email_body);

					// Sends the mail once a network connection becomes available
					private BroadcastReceiver receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							// Broadcasts that arrive while still offline are ignored and the
							// receiver stays registered.
							if (isNetworkAvilable()) {
								synchronized (FolderSettingFragment.class) {
									// Only the receiver now in the static slot may act, so one
									// replaced by a newer request does nothing; clearing the slot
									// and unregistering inside the lock stops a second broadcast
									// from sending twice.
									if (sPendingEmailReceiver != this) {
										return;
									}
									sPendingEmailReceiver = null;
									context.unregisterReceiver(this);
								}
								emailSend();
								Logger.debug(CLASS_NAME, "onReceiver", "Unregister Receiver");
							}
						}
					};

					public void run() {
						// Checked on the worker thread; with no connected network, the send is
						// deferred to a receiver.
						if(isNetworkAvilable()){
							emailSend();
						}else{
							// The receiver is registered on the application context, so it
							// outlives this fragment. It unregisters itself after a broadcast
							// arrives while a network is connected, and is replaced by a newer
							// request. Any connectivity change triggers a retry.
							synchronized (FolderSettingFragment.class) {
								// The older pending registration is dropped first, so only the
								// newest request is retried.
								if (sPendingEmailReceiver != null) {
									SApp.getContext().unregisterReceiver(sPendingEmailReceiver);
								}
								sPendingEmailReceiver = receiver;
								SApp.getContext().registerReceiver(receiver,
										new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
							}
							Logger.debug(CLASS_NAME, "thread run", "Email Send Fail and Register Receiver");
						}
					}

					private boolean isNetworkAvilable(){
						ConnectivityManager connectivityManager =
								(ConnectivityManager) SApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						// A null result means no active network.
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

						return (networkInfo != null && networkInfo.isConnected());
					}

					private void emailSend(){
						// The analytics event is recorded before every attempt, whether or not the
						// send succeeds.
						GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_purpose,
								R.string.ga_event_action_purpose_email_send,
								R.string.ga_event_label_email_send_setting,
								CLASS_NAME, "emailSend");
						try {
							GMailSender.send(new GMailSender.MailInformation(EMAIL_USER,
									EMAIL_SECURITY_PASSWORD,
									subject,
									body,
									emailAddress), null);
							// The address is saved only when send returns without throwing, so the
							// field later pre-fills with the last address that was sent; a failure
							// is only logged and is not retried.
							AppPreference.getInstance().put(
									"setting_user_email_address", emailAddress);
							Logger.debug(CLASS_NAME, "emailSend", "address : "+ emailAddress);
							Logger.debug(CLASS_NAME, "emailSend", "Email Send Success");
						} catch (Exception e) {
							Logger.debug(CLASS_NAME, "emailSend", "Email Send Fail");
						}
					}
				});
				mEmailSenderThread.start();
				// The completion dialog appears right after the thread starts, before the outcome
				// is known, even when the send is deferred.
				mEmailAddressEt.clearFocus();
				// Completion dialog
				final SDialog emailSenderResultDialog = new SDialog(0);

				emailSenderResultDialog.setTitle(getString(R.string.pc_client_email_complete_dialog_title));
				emailSenderResultDialog.setMessage(getString(R.string.pc_client_email_complete_dialog_message));
				emailSenderResultDialog.setButton(R.string.camera_gps_option_warning_okbutton,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								emailSenderResultDialog.dismiss();
							}
						});
				emailSenderResultDialog.show();
			}
		});

	}

	private boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
				"\\@" +
				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
				"(" +
				"\\." +
				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
				")+";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	@Override
	public void onDestroyView() {
		Logger.debug(CLASS_NAME, "onDestroyView", "Destroy View");

		super.onDestroyView();

		ActionBar.getActionBar().popMode(ActionBar.Mode.FOLDER_SETTING);
		// Lets startFragment hand out this instance again.
		mUsed = false;
		mActivityCreated = false;

		// If the view was never built, the album flags are left unchanged.
		if (mVideoAllCb == null || mPhotoAllCb == null) {
			return;
		}

		final boolean showVideoAll = mVideoAllCb.isChecked();
		final boolean showPhotoAll = mPhotoAllCb.isChecked();

		// Make true first to prevent any situation that both false
		if (showVideoAll) {
			PhotoManager.getInstance().setShowVideoAllAlbum(true);
		}

		if (showPhotoAll) {
			PhotoManager.getInstance().setShowPhotoAllAlbum(true);
		}

		if (!showVideoAll) {
			PhotoManager.getInstance().setShowVideoAllAlbum(false);
		}

		if (!showPhotoAll) {
			PhotoManager.getInstance().setShowPhotoAllAlbum(false);
		}
	}

	private void linkToPrivacyPolicy() {
		Uri uri = Uri.parse(getResources().getString(R.string.url_privacy_policy));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// When no activity can handle the link, the tap does nothing.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		}
	}
}
