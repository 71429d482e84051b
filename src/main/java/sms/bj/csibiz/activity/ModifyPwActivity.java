/*
 * Runs the password-change screen: old password, new password and repeated new password, plus a
 * modify button and a back button. A tap on modify runs validateModifyMm first. Only if that
 * passes and the device is connected does it show a cancellable progress dialog and start
 * ModifyPwTask with the three strings. The task calls the service in the background, then on the
 * UI thread shows parseModifyPw's message or a failure toast. pBar is shared between the click
 * handler and the task, and every completion path of the task dismisses it.
 */
package sms.bj.csibiz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import sms.bj.csibiz.R;
import sms.bj.csibiz.service.CsibizService;
import sms.bj.csibiz.util.AndroidUtils;

public class ModifyPwActivity extends BaseActivity {

	private CsibizService csibizService = CsibizService.getInstance();

	private Button back;
	private TextView oldmmView;// 旧密码
	private TextView newmmView;// 新密码
	private TextView newmm1View;// 再次输入新密码
	private Button modifyView;// 修改按钮
	private ProgressDialog pBar;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);// 防止键盘挡住弹出窗口
		setContentView(R.layout.csibiz_modifypw);
		context = this;

		oldmmView = (TextView) findViewById(R.id.oldmm);
		newmmView = (TextView) findViewById(R.id.newmm);
		newmm1View = (TextView) findViewById(R.id.newmm1);
		modifyView = (Button) findViewById(R.id.modify);
		back = (Button) findViewById(R.id.back);
		modifyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation reports its own problem as a toast, so a false result just ends the
				// tap with nothing sent.
				if (validateModifyMm()) {
					String oldmm = oldmmView.getText().toString();
					String newmm = newmmView.getText().toString();
					String newmm1 = newmm1View.getText().toString();

					// With no connection, nothing is sent and only setNet is called.
					if (!AndroidUtils.isConnected(context)) {
						AndroidUtils.setNet(context, true);
					} else {
						// 进度条显示正在修改
						pBar = ProgressDialog.show(context, "请稍等", "正在修改中...");
						pBar.setCancelable(true);

						ModifyPwTask modifyPwTask = new ModifyPwTask();
						// Argument order (old, new, repeated) must match params[0] to params[2] in
						// doInBackground.
						modifyPwTask.execute(oldmm, newmm, newmm1);
						pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Once cancelled, the task's onPostExecute is not run, so no
								// result toast appears.
								modifyPwTask.cancel(true);
							}
						});
					}
				}
			}
		});
		//按钮返回，直接返回上一页
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Unlike MenuActivity, this activity registers unconditionally, whatever the connection
		// state.
		ExitApplication.getInstance().addActivity(this);
	}

	private class ModifyPwTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String oldmm = params[0];
			String newmm = params[1];
			String newmm1 = params[2];
			return csibizService.modifyPw(oldmm, newmm, newmm1);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null reply takes the failure branch. Any other string goes to parseModifyPw,
				// and whatever message it returns is shown as a short toast.
				if (result != null) {
					String message = csibizService.parseModifyPw(result);
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					pBar.dismiss();
				} else {
					pBar.dismiss();// 将进度条窗口关闭
					Toast.makeText(context, "修改密码失败", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				pBar.dismiss();// 将进度条窗口关闭
				AndroidUtils.sendErrorToAuthor(context, e);
			}
		}
	}

	/**
	 * 验证输入信息
	 * 
	 * @return
	 */
	public boolean validateModifyMm() {
		// Checks run in a fixed order and stop at the first failure with one toast: old password
		// non-empty, old at least 8 characters, new non-empty, new at least 8, repeat non-empty,
		// repeat equal to new. For example, new "pass5678" with repeat "pass5679" passes every
		// length check but fails equality. The repeat has no length check of its own because it
		// must equal the new password.
		if (oldmmView.getText() != null
				&& !oldmmView.getText().toString().equals("")) {
			if (oldmmView.getText().toString().length() < 8) {
				Toast.makeText(this, "旧密码长度至少8位", Toast.LENGTH_SHORT).show();
			} else {
				if (newmmView.getText() != null
						&& !newmmView.getText().toString().equals("")) {
					if (newmmView.getText().toString().length() < 8) {
						Toast.makeText(this, "请输入至少8位的新密码 ", Toast.LENGTH_SHORT).show();
					} else {
						if (newmm1View.getText() != null
								&& !newmm1View.getText().toString().equals("")) {
							if (!newmmView.getText().toString()
									.equals(newmm1View.getText().toString())) {
								Toast.makeText(this, "新密码两次输入不一致", Toast.LENGTH_SHORT).show();
							} else {
								return true;
							}
						} else {
							Toast.makeText(this, "确认新密码不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
		}
		// Every branch that showed a toast falls through to here, so only full success returns
		// true.
		return false;
	}

}
