/*
 * Lets a user reset the login password. On creation it fetches a captcha image in the background,
 * and submitting the form validates the fields and then sends them in a second background task.
 * Both tasks share the single pBar progress dialog, and cancelling that dialog cancels whichever
 * task owns it. Every exit path, including the back key, the back button, cancelling the captcha
 * fetch and the dialog buttons, starts LoginActivity and finishes this screen, except "继续重置".
 */
package sms.bj.csibiz.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

/**
 * 重置密码
 */
public class ResetPasswordActivity extends BaseActivity {
	/**
	 * confirmpass is only compared against logpass in validateReset and is never sent to the
	 * service.
	 */
	private EditText sfzhm, kh, logpass, confirmpass, safeCodeIn;
	private ImageView safecode;
	private Button reg_back, submit_reg;
	private Context context;
	/**
	 * Reassigned by each task launch, so each task dismisses whichever dialog was stored here most
	 * recently.
	 */
	private ProgressDialog pBar;// 进度条
	private Spinner sbhlx;
	private TextView sblxtitle;// 申报户卡号码标题
	private CsibizService csibizService = CsibizService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
		// layout.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_reset_password);
		context = this;
		initView();
		// 重置密码按钮
		submit_reg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fields are read only after validation passes, and sbkhmlx is the code, "01" or
				// "02", of the CItem chosen in the spinner built by initView.
				if (validateReset()) {
					String sfzhmText = sfzhm.getText().toString();
					String sbkhmlx = ((CItem) sbhlx.getSelectedItem()).getID();
					String khText = kh.getText().toString();
					String logpassText = logpass.getText().toString();
					String safeCodeInText = safeCodeIn.getText().toString();
					// With no connection nothing is submitted; only setNet is called, with true as
					// its second argument.
					if (!AndroidUtils.isConnected(context)) {// 无网络情况
						AndroidUtils.setNet(context, true);
					} else {
						pBar = ProgressDialog.show(context, "请稍等", "正在提交中...");
						// Cancelling the dialog calls cancel(true) on the task, so AsyncTask skips
						// onPostExecute and no result dialog appears.
						pBar.setCancelable(true);
						final ResetTask resetTask = new ResetTask();
						pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								resetTask.cancel(true);
							}
						});
						// The argument order must match the indices read in
						// ResetTask.doInBackground: 0 sfzhm, 1 sbkhmlx, 2 kh, 3 logpass, 4
						// safeCodeIn.
						resetTask.execute(sfzhmText, sbkhmlx, khText,logpassText, safeCodeInText);
					}
				}
			}
		});
		// 请求网络获取验证码
		if (!AndroidUtils.isConnected(context)) {// 无网络情况
			AndroidUtils.setNet(context, true);
		} else {
			final GetSafeCode getSafeCode = new GetSafeCode();
			pBar = ProgressDialog.show(context, "请稍等", "正在获取验证码...");
			pBar.setCancelable(true);
			// Cancelling the captcha fetch abandons the screen entirely, because the form is
			// useless without the image.
			pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					getSafeCode.cancel(true);
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
			getSafeCode.execute();
			// Registration with ExitApplication happens only on this connected branch.
			ExitApplication.getInstance().addActivity(this);
		}
	}

	// 获取图片验证码
	private class GetSafeCode extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... params) {
			// Decoding runs on the worker thread, and a null bitmap from decodeStream is what
			// onPostExecute treats as a timeout.
			InputStream is = csibizService.getResetPassImageSafeCode();
			Bitmap bm = BitmapFactory.decodeStream(is);
			AndroidUtils.close(is);
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The dialog is dismissed before branching, so both outcomes leave no spinner showing.
			// "重试" starts a new ResetPasswordActivity and finishes this one, which repeats the
			// fetch in the new onCreate.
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
										Intent help = new Intent();
										help.setClass(context,ResetPasswordActivity.class);
										startActivity(help);
										finish();
									}
								})
						.setNegativeButton("返回登录页",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.setClass(ResetPasswordActivity.this,LoginActivity.class);
										startActivity(intent);
										finish();
									}
								}).show();
			}
		}
	}

	/**
	 * Must run before onCreate attaches the listener to submit_reg, because this is where that
	 * button is looked up.
	 */
	public void initView() {
		sfzhm = (EditText) this.findViewById(R.id.sfzhm);
		kh = (EditText) this.findViewById(R.id.kh);
		logpass = (EditText) this.findViewById(R.id.logpass);
		confirmpass = (EditText) this.findViewById(R.id.confirmpass);
		safeCodeIn = (EditText) this.findViewById(R.id.safeCodeIn);
		submit_reg = (Button) this.findViewById(R.id.submit_reg);
		// /////声明下拉框////////
		sbhlx = (Spinner) this.findViewById(R.id.sbhlx);
		sblxtitle = (TextView) this.findViewById(R.id.sblxtitle);
		// The codes "01" and "02" are the values later sent as sbkhmlx and tested in
		// onItemSelected below.
		List<CItem> xzList = new ArrayList<CItem>();
		xzList.add(new CItem("01", "医疗保险手册号/卡号"));
		xzList.add(new CItem("02", "四险电脑序号"));
		ArrayAdapter<CItem> adapter = new ArrayAdapter<CItem>(this,
				android.R.layout.simple_spinner_item, xzList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sbhlx.setAdapter(adapter);
		sbhlx.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter position equals the index into xzList.
				CItem item = xzList.get(position);
				// The label above the card field follows the chosen type. Any code other than "01"
				// or "02" leaves the label unchanged.
				if (item.getID().equals("01")) {
					sblxtitle.setText("医保手册号/卡号:");
				} else if (item.getID().equals("02")) {
					sblxtitle.setText("四险电脑序号:");
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// /////声明下拉框////////
		reg_back = (Button) this.findViewById(R.id.reg_back);
		// Behaves the same as onBackPressed.
		reg_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ResetPasswordActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		safecode = (ImageView) this.findViewById(R.id.safecode);
	}

	// 声明并调用验证方法
	public boolean validateReset() {
		// Checks run in a fixed order and stop at the first failure, so only one toast shows at a
		// time. For example, a 7-character password fails the length check with "至少8位" even when
		// the confirmation field is still empty.
		boolean valida = true;
		if (sfzhm.getText() == null || sfzhm.getText().toString().equals("")) {
			Toast.makeText(context, "身份证号码不能为空", Toast.LENGTH_SHORT).show();
			valida = false;
		} else if (kh.getText() == null|| kh.getText().toString().equals("")) {
			Toast.makeText(context, "医保手册号/卡号不能为空", Toast.LENGTH_SHORT).show();
			valida = false;
		} else if (logpass.getText() == null|| logpass.getText().toString().equals("")) {
			Toast.makeText(context, "登录密码不能为空", Toast.LENGTH_SHORT).show();
			valida = false;
		} else if (logpass.getText().toString().length() < 8) {
			Toast.makeText(context, "登录密码至少8位 ", Toast.LENGTH_SHORT).show();
			valida = false;
		} else if (confirmpass.getText() == null|| confirmpass.getText().toString().equals("")) {
			Toast.makeText(context, "登录确认密码不能为空", Toast.LENGTH_SHORT).show();
			valida = false;
		} else if (!logpass.getText().toString().equals(confirmpass.getText().toString())) {
			Toast.makeText(context, "密码两次输入不一致", Toast.LENGTH_SHORT).show();
			valida = false;
		} else if (safeCodeIn.getText() == null|| safeCodeIn.getText().toString().equals("")) {
			Toast.makeText(context, "附加码不能为空", Toast.LENGTH_SHORT).show();
			valida = false;
		}
		return valida;
	}

	/**
	 * Returns the service's reply text, or null when the call throws.
	 */
	private class ResetTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			String sfzhmText = params[0];
			String sbkhmlx = params[1];
			String khText = params[2];
			String logpassText = params[3];
			String safeCodeInText = params[4];
			String result = null;
			// An exception leaves result null, so onPostExecute takes the failure branch and shows
			// "重置失败".
			try {
				result = csibizService.reset(sfzhmText, sbkhmlx, khText,logpassText, safeCodeInText);
			} catch (Exception e) {
				e.printStackTrace();
				pBar.dismiss();
				AndroidUtils.sendErrorToAuthor(context, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-null reply is shown verbatim, and it is not interpreted here as success or
			// failure.
			if (result!= null) {
				pBar.dismiss();
				showMessage(result);
			} else {
				pBar.dismiss();
				showMessage("重置失败");
			}
		}
	}

	/**
	 * 重置密码后展示对话框，可继续重置或返回登录页
	 */
	public void showMessage(String message) {
		// "继续重置" starts a new instance without finishing this one, so this screen stays on the
		// back stack. "返回登录页" finishes it.
		new AlertDialog.Builder(context)
				.setTitle("消息")
				.setMessage(message)
				.setNeutralButton("继续重置",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								Intent help = new Intent();
								help.setClass(context,ResetPasswordActivity.class);
								startActivity(help);
							}
						})
				.setNegativeButton("返回登录页",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								Intent intent = new Intent();
								intent.setClass(ResetPasswordActivity.this,LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}).show();
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour so that leaving always lands on LoginActivity.
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
