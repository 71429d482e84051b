/*
 * Registration screen that collects an ID number, a number type chosen from a two-entry spinner, a
 * card number, a password with confirmation and an image verification code. onCreate binds views
 * and listeners in initView, then, when connected, runs GetSafeCode to download and show the code
 * image under a progress dialog. Pressing submit runs validateRegist; on success it starts
 * RegistTask with five values in a fixed order that doInBackground unpacks by index. The pBar
 * field is shared: the code dialog and each submit overwrite it, and each task dismisses whichever
 * dialog it holds at that moment.
 */
package sms.bj.csibiz.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import sms.bj.csibiz.R;
import sms.bj.csibiz.bean.CItem;
import sms.bj.csibiz.service.CsibizService;
import sms.bj.csibiz.util.AndroidUtils;

public class RegistActivity extends BaseActivity {
	/**
	 * Submit reads these in the order sfzhm, kh, logpass, safeCodeIn, with the selected type id
	 * inserted second; confirmpass is only compared during validation.
	 */
	private EditText sfzhm, kh, logpass, confirmpass, safeCodeIn;
	private CheckBox agree_check;
	private TextView agree_rule, sblxtitle;
	private Button reg_back, submit_reg;
	/**
	 * Spinner of CItem entries; the selected item's ID is sent as the second registration
	 * argument.
	 */
	private Spinner sbhlx;
	private ImageView safecode;
	/**
	 * Reused for the code-download dialog and for each registration dialog; each later assignment
	 * replaces the earlier reference.
	 */
	private ProgressDialog pBar;
	private Context context;
	private CsibizService csibizService = CsibizService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setContentView(R.layout.csibiz_regist);
		context = this;
		initView();
		submit_reg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent unless every check in validateRegist passes; it shows its own
				// toast for the first failure.
				if (validateRegist()) {

					String sfzhmText = sfzhm.getText().toString();
					// getSelectedItem returns the CItem itself, so the cast yields its ID, for
					// example "02" when the second entry is selected, not its label.
					String sbkhmlx = ((CItem) sbhlx.getSelectedItem())
							.getID();
					String khText = kh.getText().toString();
					String logpassText = logpass.getText().toString();
					String safeCodeInText = safeCodeIn.getText().toString();

					// Connectivity is checked again on each submit, since it may have changed
					// after the screen opened.
					if (!AndroidUtils.isConnected(context)) {
						AndroidUtils.setNet(context, true);
					} else {
						pBar = ProgressDialog.show(context, "请稍等", "正在注册中...");
						pBar.setCancelable(true);
						final RegistTask registTask = new RegistTask();
						pBar.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								registTask.cancel(true);
							}
						});
						// Argument order must match the params indices read in
						// RegistTask.doInBackground.
						registTask.execute(sfzhmText, sbkhmlx, khText,
								logpassText, safeCodeInText);
					}

				}
			}
		});
		// 获取图片验证码
		if (!AndroidUtils.isConnected(context)) {
			// Offline: no code image is requested and the activity is not registered with
			// ExitApplication.
			AndroidUtils.setNet(context, true);
		} else {
			final GetSafeCode getSafeCode = new GetSafeCode();
			pBar = ProgressDialog.show(context, "请稍等", "正在获取验证码...");
			pBar.setCancelable(true);
			// Cancelling the code download abandons registration: the task is cancelled and the
			// user is sent back to LoginActivity.
			pBar.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getSafeCode.cancel(true);
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
			getSafeCode.execute();
			ExitApplication.getInstance().addActivity(this);
		}
	}

	/**
	 * Binds views, fills the type spinner and wires the back button and terms link. onCreate calls
	 * it before attaching the submit listener, which needs submit_reg to be set.
	 */
	public void initView() {
		sfzhm = (EditText) findViewById(R.id.sfzhm);
		kh = (EditText) findViewById(R.id.kh);
		logpass = (EditText) findViewById(R.id.logpass);
		confirmpass = (EditText) findViewById(R.id.confirmpass);
		safeCodeIn = (EditText) findViewById(R.id.safeCodeIn);
		agree_check = (CheckBox) findViewById(R.id.agree_check);
		agree_rule = (TextView) findViewById(R.id.agree_rule);
		submit_reg = (Button) findViewById(R.id.submit_reg);
		sbhlx = (Spinner) findViewById(R.id.sbhlx);
		sblxtitle = (TextView) findViewById(R.id.sblxtitle);
		// Fixed two entries; each entry's index in this list is the position the spinner reports
		// to onItemSelected.
		final List<CItem> xzList = new ArrayList<CItem>();
		xzList.add(new CItem("01", "医疗保险手册号/卡号"));
		xzList.add(new CItem("02", "四险电脑序号"));

		ArrayAdapter<CItem> adapter = new ArrayAdapter<CItem>(RegistActivity.this,
				android.R.layout.simple_spinner_item, xzList);
		// 第三步：为适配器设置下拉列表下拉时的菜单样式。
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 第四步：将适配器添加到下拉列表上
		sbhlx.setAdapter(adapter);

		sbhlx
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// position indexes xzList directly because the adapter was built from this
						// same list; the matching branch relabels the number field to suit the
						// chosen type.
						CItem item = xzList.get(position);
						if (item.getID().equals("01")) {
							sblxtitle.setText("医保手册号/卡号:");
						} else if (item.getID().equals("02")) {
							sblxtitle.setText("四险电脑序号:");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		reg_back = (Button) findViewById(R.id.reg_back);
		reg_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegistActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// Wrapping the terms text in an anchor makes Html.fromHtml render it as a link. The
		// listener below handles the click, opening RuleActivity without finishing this screen.
		String source = ("<a href=''>"
				+ getResources().getString(R.string.agree_rule) + "</a>");
		agree_rule.setText(Html.fromHtml(source));
		agree_rule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegistActivity.this, RuleActivity.class);
				startActivity(intent);
			}
		});
		safecode = (ImageView) findViewById(R.id.safecode);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing one toast for it;
	 * returns true only if all pass. Example: a 7-character password fails the length check, while
	 * an 8-character one passes it and must then equal the confirmation exactly. The terms
	 * checkbox is checked last.
	 */
	public boolean validateRegist() {

		boolean dispatch = true;

		if (sfzhm.getText() == null
				|| sfzhm.getText().toString().equals("")) {
			dispatch = false;
			Toast.makeText(context, "身份证号码不能为空", Toast.LENGTH_SHORT)
					.show();
		}

		else if (kh.getText() == null
				|| kh.getText().toString().equals("")) {
			dispatch = false;
			Toast.makeText(context, "医保手册号/卡号不能为空", Toast.LENGTH_SHORT).show();
		} else if (logpass.getText() == null
				|| logpass.getText().toString().equals("")) {
			dispatch = false;
			Toast.makeText(context, "登录密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (logpass.getText().toString().length() <8) {
			dispatch = false;
			Toast.makeText(context, "登录密码至少8位 ", Toast.LENGTH_SHORT).show();
		} else if (confirmpass.getText() == null
				|| confirmpass.getText().toString().equals("")) {
			dispatch = false;
			Toast.makeText(context, "登录确认密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!logpass.getText().toString().equals(
				confirmpass.getText().toString())) {
			dispatch = false;
			Toast.makeText(context, "密码两次输入不一致", Toast.LENGTH_SHORT).show();
		} else if (safeCodeIn.getText() == null
				|| safeCodeIn.getText().toString().equals("")) {
			dispatch = false;
			Toast.makeText(context, "附加码不能为空", Toast.LENGTH_SHORT).show();
		}

		else if (!agree_check.isChecked()) {
			dispatch = false;
			Toast.makeText(context, "请阅读并同意服务条款", Toast.LENGTH_SHORT)
					.show();
		}

		return dispatch;
	}

	/**
	 * Back returns to LoginActivity explicitly and finishes this screen, instead of the default
	 * back behaviour.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Downloads the verification image off the UI thread and shows it; on failure it offers a
	 * dialog to retry or to return to login.
	 */
	private class GetSafeCode extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {

			InputStream is = csibizService.getRegistImageSafeCode();
			// Decoding runs in the background, and the stream is closed through AndroidUtils.close
			// afterwards whether or not a bitmap was produced.
			Bitmap bm = BitmapFactory.decodeStream(is);
			AndroidUtils.close(is);
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// Dismissed first so the dialog goes away on both outcomes; a null bitmap is treated
			// as a timeout.
			pBar.dismiss();
			if (bm != null) {
				safecode.setImageBitmap(bm);

			} else {
				// Retry opens a fresh RegistActivity, which fetches a new code. Both buttons
				// finish this activity.
				new AlertDialog.Builder(context)
						.setTitle("对不起,连接超时")
						.setNeutralButton("重试",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent help = new Intent();
										help.setClass(context,
												RegistActivity.class);
										startActivity(help);
										finish();
									}
								})
						.setNegativeButton("返回登录页",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.setClass(RegistActivity.this,
												LoginActivity.class);
										startActivity(intent);
										finish();
									}
								}).show();

			}
		}
	}

	/**
	 * Sends the registration with the five values from submit and shows the returned text as a
	 * toast; a null return is reported as a generic failure.
	 */
	private class RegistTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String sfzhmText = params[0];
			String sbkhmlx = params[1];
			String khText = params[2];
			String logpassText = params[3];
			String safeCodeInText = params[4];
			// Stays null when regist throws, so onPostExecute falls into the failure toast.
			String resMessage = null;
			try {

				resMessage = csibizService
						.regist(sfzhmText, sbkhmlx, khText, logpassText, safeCodeInText);

			} catch (Exception e) {
				e.printStackTrace();
				pBar.dismiss();
				AndroidUtils.sendErrorToAuthor(context, e);
			}
			return resMessage;
		}

		@Override
		protected void onPostExecute(String html) {

			// Any non-null reply is shown verbatim, whether it reports success or an error, and
			// the screen stays open either way.
			if (html != null) {
				Toast.makeText(context, html, Toast.LENGTH_SHORT).show();
				pBar.dismiss();
			} else {
				Toast.makeText(context, "注册失败", Toast.LENGTH_LONG).show();
				pBar.dismiss();
			}
		}
	}

}
