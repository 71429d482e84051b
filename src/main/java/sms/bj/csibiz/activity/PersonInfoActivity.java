/*
 * Shows a read-only page of personal record fields fetched from a service. onCreate inflates the
 * layout and binds each TextView in initView. With a network connection it then shows a
 * cancellable progress dialog and runs PersonInfoTask; without one it calls AndroidUtils.setNet
 * and loads nothing. The task fetches an HTML string off the UI thread, and onPostExecute parses
 * it into a key-to-text map that setTextToView copies into the views. initView must run before the
 * task can finish, since setTextToView writes to the fields it fills.
 */
package sms.bj.csibiz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import sms.bj.csibiz.R;
import sms.bj.csibiz.service.CsibizService;
import sms.bj.csibiz.util.AndroidUtils;

public class PersonInfoActivity extends BaseActivity {
	/**
	 * One TextView per displayed field. Each field name matches both its layout id in initView and
	 * its map key in setTextToView, so adding a field means updating all three places plus the
	 * layout.
	 */
	private TextView dwmc, zzjgdm, djzbh, ssqx, cjxz, xm, gmsfzh, xb, csrq, mz,
			hyzk, whcd, hkxz, hkszqx, cbsj, hkszddz, hkszdyb, jzddz, jzdyb,
			yjddz, yjdyb, cbrdh, lxrxm, lxrdh, cjgzrq, grsf, sbyjsr, jfrylb,
			ylcblb, ltxlb, ltxrq, nzflb, pzzdrq, nzgbjdwmc, sfhtsb, tsbs,
			cjzbh, jz, bjgzjzzbm, wtdfjjyhmc, wtdfjjyhhh, wtdfjjyhzh,
			ylbxstjfnx, ddyljg1, ddyljg2, ddyljg3, ddyljg4, ddyljg5;
	/**
	 * Progress dialog shown while the task runs; it is created only on the connected path of
	 * onCreate, so it stays null when offline.
	 */
	private ProgressDialog pBar;
	/**
	 * Set to this in onCreate; the task uses it for toasts and error reporting.
	 */
	private Context context;

	/**
	 * Shared service instance from getInstance; it both fetches the page and parses it.
	 */
	private CsibizService csibizService = CsibizService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan the window rather than resize it when the soft keyboard opens.
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setContentView(R.layout.csibiz_person_info);
		context = this;
		initView();
		// Offline: hand off to AndroidUtils.setNet and skip loading, leaving every view as laid
		// out.
		if (!AndroidUtils.isConnected(context)) {
			AndroidUtils.setNet(context, true);
		} else {

			pBar = ProgressDialog.show(this, "请稍等", "正在拼命加载数据...");
			pBar.setCancelable(true);
			final PersonInfoTask personInfoTask = new PersonInfoTask();
			// Backing out of the dialog cancels the task with interruption allowed; a cancelled
			// AsyncTask does not call onPostExecute, so the views stay unfilled.
			pBar.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					personInfoTask.cancel(true);
				}
			});
			personInfoTask.execute();
			// Registered with ExitApplication only on the connected path.
			ExitApplication.getInstance().addActivity(this);

		}
	}

	/**
	 * Copies values by key, so a key missing from the map yields null for that view. A null map
	 * makes the first get throw NullPointerException, which the catch in onPostExecute handles.
	 */
	private void setTextToView(HashMap<String, String> personInfoMap) {
		dwmc.setText(personInfoMap.get("dwmc"));
		zzjgdm.setText(personInfoMap.get("zzjgdm"));
		djzbh.setText(personInfoMap.get("djzbh"));
		ssqx.setText(personInfoMap.get("ssqx"));
		cjxz.setText(personInfoMap.get("cjxz"));
		xm.setText(personInfoMap.get("xm"));
		gmsfzh.setText(personInfoMap.get("gmsfzh"));
		xb.setText(personInfoMap.get("xb"));
		csrq.setText(personInfoMap.get("csrq"));
		mz.setText(personInfoMap.get("mz"));
		hyzk.setText(personInfoMap.get("hyzk"));
		whcd.setText(personInfoMap.get("whcd"));
		hkxz.setText(personInfoMap.get("hkxz"));
		hkszqx.setText(personInfoMap.get("hkszqx"));
		cbsj.setText(personInfoMap.get("cbsj"));
		hkszddz.setText(personInfoMap.get("hkszddz"));
		hkszdyb.setText(personInfoMap.get("hkszdyb"));
		jzddz.setText(personInfoMap.get("jzddz"));
		jzdyb.setText(personInfoMap.get("jzdyb"));
		yjddz.setText(personInfoMap.get("yjddz"));
		yjdyb.setText(personInfoMap.get("yjdyb"));
		cbrdh.setText(personInfoMap.get("cbrdh"));
		lxrxm.setText(personInfoMap.get("lxrxm"));
		lxrdh.setText(personInfoMap.get("lxrdh"));
		cjgzrq.setText(personInfoMap.get("cjgzrq"));
		grsf.setText(personInfoMap.get("grsf"));
		sbyjsr.setText(personInfoMap.get("sbyjsr"));
		jfrylb.setText(personInfoMap.get("jfrylb"));
		ylcblb.setText(personInfoMap.get("ylcblb"));
		ltxlb.setText(personInfoMap.get("ltxlb"));
		ltxrq.setText(personInfoMap.get("ltxrq"));
		nzflb.setText(personInfoMap.get("nzflb"));
		pzzdrq.setText(personInfoMap.get("pzzdrq"));
		nzgbjdwmc.setText(personInfoMap.get("nzgbjdwmc"));
		sfhtsb.setText(personInfoMap.get("sfhtsb"));
		tsbs.setText(personInfoMap.get("tsbs"));
		cjzbh.setText(personInfoMap.get("cjzbh"));
		jz.setText(personInfoMap.get("jz"));
		bjgzjzzbm.setText(personInfoMap.get("bjgzjzzbm"));
		wtdfjjyhmc.setText(personInfoMap.get("wtdfjjyhmc"));
		wtdfjjyhhh.setText(personInfoMap.get("wtdfjjyhhh"));
		wtdfjjyhzh.setText(personInfoMap.get("wtdfjjyhzh"));
		ylbxstjfnx.setText(personInfoMap.get("ylbxstjfnx"));
		ddyljg1.setText(personInfoMap.get("ddyljg1"));
		ddyljg2.setText(personInfoMap.get("ddyljg2"));
		ddyljg3.setText(personInfoMap.get("ddyljg3"));
		ddyljg4.setText(personInfoMap.get("ddyljg4"));
		ddyljg5.setText(personInfoMap.get("ddyljg5"));
	}

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout; an id
	 * absent from it would leave its field null.
	 */
	private void initView() {

		dwmc = (TextView) findViewById(R.id.dwmc);
		zzjgdm = (TextView) findViewById(R.id.zzjgdm);
		djzbh = (TextView) findViewById(R.id.djzbh);
		ssqx = (TextView) findViewById(R.id.ssqx);
		cjxz = (TextView) findViewById(R.id.cjxz);
		xm = (TextView) findViewById(R.id.xm);
		gmsfzh = (TextView) findViewById(R.id.gmsfzh);
		xb = (TextView) findViewById(R.id.xb);
		csrq = (TextView) findViewById(R.id.csrq);
		mz = (TextView) findViewById(R.id.mz);
		hyzk = (TextView) findViewById(R.id.hyzk);
		whcd = (TextView) findViewById(R.id.whcd);
		hkxz = (TextView) findViewById(R.id.hkxz);
		hkszqx = (TextView) findViewById(R.id.hkszqx);
		cbsj = (TextView) findViewById(R.id.cbsj);
		hkszddz = (TextView) findViewById(R.id.hkszddz);
		hkszdyb = (TextView) findViewById(R.id.hkszdyb);
		jzddz = (TextView) findViewById(R.id.jzddz);
		jzdyb = (TextView) findViewById(R.id.jzdyb);
		yjddz = (TextView) findViewById(R.id.yjddz);
		yjdyb = (TextView) findViewById(R.id.yjdyb);
		cbrdh = (TextView) findViewById(R.id.cbrdh);
		lxrxm = (TextView) findViewById(R.id.lxrxm);
		lxrdh = (TextView) findViewById(R.id.lxrdh);
		cjgzrq = (TextView) findViewById(R.id.cjgzrq);
		grsf = (TextView) findViewById(R.id.grsf);
		sbyjsr = (TextView) findViewById(R.id.sbyjsr);
		jfrylb = (TextView) findViewById(R.id.jfrylb);
		ylcblb = (TextView) findViewById(R.id.ylcblb);
		ltxlb = (TextView) findViewById(R.id.ltxlb);
		ltxrq = (TextView) findViewById(R.id.ltxrq);
		nzflb = (TextView) findViewById(R.id.nzflb);
		pzzdrq = (TextView) findViewById(R.id.pzzdrq);
		nzgbjdwmc = (TextView) findViewById(R.id.nzgbjdwmc);
		sfhtsb = (TextView) findViewById(R.id.sfhtsb);
		tsbs = (TextView) findViewById(R.id.tsbs);
		cjzbh = (TextView) findViewById(R.id.cjzbh);
		jz = (TextView) findViewById(R.id.jz);
		bjgzjzzbm = (TextView) findViewById(R.id.bjgzjzzbm);
		wtdfjjyhmc = (TextView) findViewById(R.id.wtdfjjyhmc);
		wtdfjjyhhh = (TextView) findViewById(R.id.wtdfjjyhhh);
		wtdfjjyhzh = (TextView) findViewById(R.id.wtdfjjyhzh);
		ylbxstjfnx = (TextView) findViewById(R.id.ylbxstjfnx);
		ddyljg1 = (TextView) findViewById(R.id.ddyljg1);
		ddyljg2 = (TextView) findViewById(R.id.ddyljg2);
		ddyljg3 = (TextView) findViewById(R.id.ddyljg3);
		ddyljg4 = (TextView) findViewById(R.id.ddyljg4);
		ddyljg5 = (TextView) findViewById(R.id.ddyljg5);

	}

	/**
	 * Fetches the page text in doInBackground and applies it on the UI thread in onPostExecute.
	 */
	private class PersonInfoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return csibizService.getPersonInfo();
		}

		@Override
		protected void onPostExecute(String html) {
			try {
				// A null result means the fetch failed: the dialog is dismissed and a retry toast
				// is shown instead of parsing.
				if (html != null) {
					HashMap<String, String> personInfoMap = csibizService
							.parsePersonInfo(html);
					setTextToView(personInfoMap);
					pBar.dismiss();
				} else {
					pBar.dismiss();
					Toast.makeText(context, "对不起,加载失败,请重试!",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Any exception from parsing or filling the views dismisses the dialog and is
				// passed with the context to AndroidUtils.sendErrorToAuthor.
				e.printStackTrace();
				pBar.dismiss();
				AndroidUtils.sendErrorToAuthor(context, e);
			}
		}
	}
}
