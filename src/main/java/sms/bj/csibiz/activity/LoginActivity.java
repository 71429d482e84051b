/*
 * Runs the login screen: onCreate restores a remembered account name from shared preferences and,
 * when the device is online, fetches a captcha image with GetSafeCode. The login button checks the
 * three fields, may re-save the account name, and passes username, password and captcha to
 * LoginSendTask, which decides what happens after login. The options menu starts other activities,
 * a version check through HasNewVersion that can lead to updateVersion, and a DownLoadGjjTask. One
 * pBar field holds the current progress dialog, which the captcha, login and version tasks dismiss
 * when they finish.
 */
package sms.bj.csibiz.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;

import sms.bj.csibiz.R;
import sms.bj.csibiz.service.CsibizService;
import sms.bj.csibiz.util.AndroidUtils;

public class LoginActivity extends BaseActivity {
	private CsibizService csibizService = CsibizService.getInstance();
	/**
	 * Name of the preferences file for the remembered account; ACCOUNT_NAME and ACCOUNT_SAVE are
	 * its two keys: the stored name and the flag that says whether to restore it.
	 */
	private static final String KEEP_ACCOUNT = "scc_account";
	private static final String ACCOUNT_NAME = "scc_name";
	private static final String ACCOUNT_SAVE = "account_save";
	private Context context;
	private EditText hm;
	private EditText mm;
	private EditText safeCodeIn;
	private CheckBox mSaveAccount;
	private Button commit;
	private Button register;
	private ImageView safecode;

	/**
	 * GetSafeCode and HasNewVersion read this field when they finish, so they dismiss whatever
	 * dialog it holds at that moment; LoginSendTask instead keeps the dialog handed to its
	 * constructor.
	 */
	private ProgressDialog pBar;
	private WebView mWebView;
	private AlertDialog.Builder builder;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_login);
		context = this;
		hm = (EditText) findViewById(R.id.hm);
		mm = (EditText) findViewById(R.id.mm);
		safecode = (ImageView) findViewById(R.id.safecode);
		safeCodeIn = (EditText) findViewById(R.id.safeCodeIn);
		register = (Button) this.findViewById(R.id.register);
		// keep account
		mSaveAccount = (CheckBox) findViewById(R.id.save_account_check);
		SharedPreferences saveAccountName = getSharedPreferences(KEEP_ACCOUNT,
				Context.MODE_PRIVATE);
		// The name is restored only when the flag is true; unchecking the box clears the flag but
		// leaves the old name in the file, so it is ignored here.
		boolean isSave = saveAccountName.getBoolean(ACCOUNT_SAVE, false);
		if (isSave) {
			String n = saveAccountName.getString(ACCOUNT_NAME, "");
			hm.setText(n);
			mSaveAccount.setChecked(true);
		}
		
		register.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(context,RegistActivity.class);
				startActivity(i);
			}

		});
		mSaveAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking the box stores the hm text as it is at that moment; later edits reach
				// the file only through the refresh in the commit handler.
				SharedPreferences saveAccountName = getSharedPreferences(
						KEEP_ACCOUNT, Context.MODE_PRIVATE);
				if (isChecked) {
					saveAccountName
							.edit()
							.putBoolean(ACCOUNT_SAVE, true)
							.putString(
									ACCOUNT_NAME,
									(hm.getText() == null) ? "" : hm.getText()
											.toString()).commit();
				} else {
					saveAccountName.edit().putBoolean(ACCOUNT_SAVE, false)
							.commit();
				}
			}

		});
		commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			// Replaced by a new task on every accepted click, since an AsyncTask instance can
			// execute only once; the cancel listener reads this field, so it cancels the latest
			// task.
			private LoginSendTask loginSend;

			public void onClick(View v) {
				// Checks run in order: empty hm or mm first, then an empty captcha field; nothing
				// is saved or sent unless both pass.
				if (hm.getText() == null || mm.getText() == null
						|| "".equals(hm.getText().toString())
						|| "".equals(mm.getText().toString())) {

					Toast.makeText(context, R.string.error_null, Toast.LENGTH_SHORT).show();
				} else if (safeCodeIn.getText() == null
						|| "".equals(safeCodeIn.getText().toString())) {
					Toast.makeText(context, "附加码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences saveAccountName = getSharedPreferences(
							KEEP_ACCOUNT, Context.MODE_PRIVATE);
					boolean isSave = saveAccountName
							.getBoolean(ACCOUNT_SAVE, false);
					// When remembering is on, the stored name is overwritten with the text used
					// for this attempt, even if it was edited after the box was checked.
					if (isSave) {
						saveAccountName
								.edit()
								.putBoolean(ACCOUNT_SAVE, true)
								.putString(
										ACCOUNT_NAME,
										(hm.getText() == null) ? "" : hm
												.getText().toString()).commit();
					}
					// When offline no task starts; setNet is called instead, and the user has to
					// click again.
					if (!AndroidUtils.isConnected(context)) {
						AndroidUtils.setNet(context, true);
					} else {
						pBar = ProgressDialog.show(context, "请稍等", "正在登录中...");
						pBar.setCancelable(true);
						loginSend = new LoginSendTask(context,
								csibizService, pBar);
						pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								loginSend.cancel(true);
							}
						});
						String username = hm.getText().toString();
						String password = mm.getText().toString();
						String safecode = safeCodeIn.getText().toString();
						// Argument order matters: LoginSendTask reads params[0], params[1] and
						// params[2] as username, password and captcha.
						loginSend.execute(username, password, safecode);
					}
				}
			}
		});
		// The captcha is requested only here, once per activity instance; when offline no image is
		// fetched.
		if (!AndroidUtils.isConnected(context)) {
			AndroidUtils.setNet(context, true);
		} else {
			final GetSafeCode getSafeCode = new GetSafeCode();
			pBar = ProgressDialog.show(context, "请稍等", "正在获取验证码...");
			pBar.setCancelable(true);
			// Cancelling the captcha wait also runs confirmExit, so the user never lands on a login
			// form without a captcha.
			pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					getSafeCode.cancel(true);
					AndroidUtils.confirmExit(context);
				}
			});
			getSafeCode.execute();
			ExitApplication.getInstance().addActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidUtils.checkMemoryCard(context);
	}

	
	/**
	 * Called by HasNewVersion when hasNewVersion returns true. Confirming runs VersionUpdateTask;
	 * the negative button or cancelling the dialog finishes this activity.
	 */
	protected void updateVersion() {
		Dialog dialog = new AlertDialog.Builder(context).setTitle("系统更新")
				.setMessage("发现新版本，请更新!").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								VersionUpdateTask vu=new VersionUpdateTask(context);
								vu.execute();
							}

						}).setNegativeButton("退出",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								finish();

							}

						}).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				finish();
				
			}
		});
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.csibiz_login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns false only for the update and DownLoadGjjTask items when offline, after setNet;
		// every other path returns true.
		switch (item.getItemId()) {
		case R.id.menu_shuoming:
			Intent shuoming = new Intent();
			shuoming.setClass(context, ShuoMingActivity.class);
			this.startActivity(shuoming);
			break;
		case R.id.menu_reset:
			Intent reset = new Intent();
			// 清理activity缓存
			reset.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			reset.setClass(context, ResetPasswordActivity.class);
			this.startActivity(reset);
			finish();
			break;
		case R.id.menu_update:
			if (!AndroidUtils.isConnected(context)) {
				AndroidUtils.setNet(context, true);
				return false;
			} else {
				pBar = ProgressDialog.show(context, "请稍等", "正在校验版本...");
				pBar.setCancelable(true);
				final HasNewVersion hasNewVersion=new HasNewVersion();
				// Cancelling the version-check wait cancels the task and also runs confirmExit,
				// the same as cancelling the captcha wait in onCreate.
				pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						hasNewVersion.cancel(true);
						AndroidUtils.confirmExit(context);
						
					}
				});
				hasNewVersion.execute();
			}
			break;
		case R.id.contactus:
			Intent contactus = new Intent();
			contactus.setClass(context, ContactUsActivity.class);
			this.startActivity(contactus);
			break;
		case R.id.menu_help:
			Intent help = new Intent();
			help.setClass(context, HelpActivity.class);
			this.startActivity(help);
			break;
		case R.id.menu_gjj:
			if (!AndroidUtils.isConnected(context)) {
				AndroidUtils.setNet(context, true);
				return false;
			} else {
				DownLoadGjjTask downLoadGjjTask = new DownLoadGjjTask(context);
				downLoadGjjTask.execute();
			}
			break;
		case R.id.menu_exit:
			AndroidUtils.confirmExit(context);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back is routed through confirmExit instead of the default finish.
		AndroidUtils.confirmExit(context);
	}

	private class GetSafeCode extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			InputStream is = csibizService.getImageSafeCode();
			// decodeStream returns null when the bytes cannot be decoded, and onPostExecute then
			// shows the retry/exit dialog; the stream is closed whether or not decoding succeeds.
			Bitmap bm=BitmapFactory.decodeStream(is);
			AndroidUtils.close(is);
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			pBar.dismiss();
			if (result != null) {
				safecode.setImageBitmap(result);
			} else {
				new AlertDialog.Builder(context)
						.setTitle("对不起,连接超时")
						.setNeutralButton("重试",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Retry starts a fresh LoginActivity, whose onCreate
										// requests a new captcha; this instance is not finished.
										Intent help = new Intent();
										help.setClass(context,
												LoginActivity.class);
										startActivity(help);

									}
								})
						.setNegativeButton("退出",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										ExitApplication.getInstance().exit();
									}
								}).show();
			}
		}
	}
	private class HasNewVersion extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return csibizService.hasNewVersion(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both branches dismiss the dialog first; only a true result opens updateVersion,
			// otherwise just a short toast appears.
			if (result) {
				pBar.dismiss();
				updateVersion();
			} else {
				pBar.dismiss();
				Toast.makeText(context, "当前版本为最新", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
