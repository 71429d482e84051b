/*
 * Shows the main menu: a list of five fixed entries whose tap position picks which query or
 * password screen to open, plus an options menu for the info screens and re-login. On create, if
 * there is no connection it only calls AndroidUtils.setNet. Otherwise it shows a cancellable
 * progress dialog and runs HasNewVersion in the background. When that finishes, it dismisses the
 * dialog and either offers an update through updateVersion or toasts that the version is current.
 * pBar is shared between onCreate and the task, and it is created before the task starts so that
 * onPostExecute can always dismiss it.
 */
package sms.bj.csibiz.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import sms.bj.csibiz.R;
import sms.bj.csibiz.bean.MainPageMenuItem;
import sms.bj.csibiz.service.CsibizService;
import sms.bj.csibiz.util.AndroidUtils;

public class MenuActivity extends BaseActivity {

	/**
	 * Singleton service; its hasNewVersion is only called from the worker thread in HasNewVersion.
	 */
	private CsibizService csibizService = CsibizService.getInstance();

	private ListView listView;
	private Context context;
	private ProgressDialog pBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);// 防止键盘挡住弹出窗口
		setContentView(R.layout.csibiz_menu);
		context = this;
		listView = (ListView) findViewById(R.id.menu_listview);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// The order of this list must match the switch below: position 0 opens PersonInfoActivity,
		// 1 StatementsActivity, 2 FourInsurPaymentActivity, 3 MedicalinsurActivity and 4
		// ModifyPwActivity, so reordering entries without the switch sends taps to the wrong
		// screen.
		final ArrayList<MainPageMenuItem> mylist = new ArrayList<MainPageMenuItem>();
		mylist.add(new MainPageMenuItem("个人基本信息查询", R.drawable.menu_help));
		mylist.add(new MainPageMenuItem("社会保险历年对帐单查询(四险)", R.drawable.menu_help));
		mylist.add(new MainPageMenuItem("上年及当年各月缴费情况查询(四险)", R.drawable.menu_help));
		mylist.add(new MainPageMenuItem("缴费情况查询(医疗)", R.drawable.menu_help));
		mylist.add(new MainPageMenuItem("修改密码", R.drawable.menu_help));
		listView.setAdapter(new MenuAdapter(this, mylist));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The list has exactly five entries, so positions 0 to 4 are the only ones the
				// switch needs to handle.
				switch (position) {
				case 0:
					intent.setClass(MenuActivity.this, PersonInfoActivity.class);
					break;
				case 1:
					intent.setClass(MenuActivity.this, StatementsActivity.class);
					break;
				case 2:
					intent.setClass(MenuActivity.this,
									FourInsurPaymentActivity.class);
					break;
				case 3:
					intent.setClass(MenuActivity.this,
									MedicalinsurActivity.class);
					break;
				case 4:
					intent.setClass(MenuActivity.this,
									ModifyPwActivity.class);
					break;
				}
				startActivity(intent);
			}
		});
		// With no connection, both the version check and the ExitApplication registration further
		// down are skipped.
		if (!AndroidUtils.isConnected(context)) {
			AndroidUtils.setNet(context, true);
		} else {
			pBar = ProgressDialog.show(context, "请稍等", "正在校验版本...");
			// Cancellable so the user can back out of a slow check, which triggers the cancel
			// listener set just below.
			pBar.setCancelable(true);
			HasNewVersion hasNewVersion = new HasNewVersion();
			// Cancelling the progress dialog stops the version check and passes control to confirmExit.
			pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					hasNewVersion.cancel(true);
					AndroidUtils.confirmExit(context);
				}
			});
			hasNewVersion.execute();
			// Registration happens only on the connected path.
			ExitApplication.getInstance().addActivity(this);
		}

	}

	/**
	 * 判断是否有新版本
	 */
	private class HasNewVersion extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs on a worker thread, using the Context captured in onCreate.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			return csibizService.hasNewVersion(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Both branches close the progress dialog first; true leads to the update prompt and
			// false to a short toast.
			if (result) {
				pBar.dismiss();
				updateVersion();
			}
			else{
				pBar.dismiss();
				Toast.makeText(context, "当前版本为最新", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 更新系统
	 */
	protected void updateVersion() {
		// Confirm starts VersionUpdateTask with this context. "Exit" and cancelling the dialog
		// (for example with the back key) both finish this activity, so turning the update down by
		// either route closes the menu screen.
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle("系统更新")
				.setMessage("发现新版本，请更新!")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								VersionUpdateTask vu = new VersionUpdateTask(
										context);
								vu.execute();
							}
						})
				.setNegativeButton("退出",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * 创建菜单选项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu resource lives under R.layout; returning true makes the menu appear.
		getMenuInflater().inflate(R.layout.csibiz_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known id starts one screen. menu_relogin also finishes this activity, as
		// onBackPressed does. True is returned for every id, including ones not matched here.
		switch (item.getItemId()) {
		case R.id.menu_shuoming:
			Intent shuoming = new Intent();
			shuoming.setClass(this, ShuoMingActivity.class);
			startActivity(shuoming);
			break;
		case R.id.menu_help:
			Intent help = new Intent();
			help.setClass(this, HelpActivity.class);
			startActivity(help);
			break;
		case R.id.contactus:
			Intent contactus = new Intent();
			contactus.setClass(this, ContactUsActivity.class);
			startActivity(contactus);
			break;
		case R.id.menu_relogin:
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);
			this.finish();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back does not return to the previous screen; it explicitly starts LoginActivity and
		// finishes the menu.
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		this.startActivity(intent);
		this.finish();
	}
}
