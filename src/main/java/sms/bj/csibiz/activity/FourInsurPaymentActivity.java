/*
 * Lets the user pick an insurance type and a year, fetches that payment record in a background
 * task, and shows it as a list under a header of employer and person details. The click handler
 * checks connectivity, opens a cancelable progress dialog and starts FourInsurPaymentTask with the
 * two selected codes. The task fetches the raw data through CsibizService, parses it, and picks
 * one of three initAdapter methods by insurance code. Each initAdapter method fills the shared
 * header views and either installs a new list adapter or clears the list with an "empty result"
 * toast.
 */
package sms.bj.csibiz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sms.bj.csibiz.R;
import sms.bj.csibiz.bean.CItem;
import sms.bj.csibiz.service.CsibizService;
import sms.bj.csibiz.util.AndroidUtils;
import sms.bj.csibiz.util.StringUtils;

public class FourInsurPaymentActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_fourinsurpayment);
		context = this;
		initView();
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection, the query is not started and control goes to
				// AndroidUtils.setNet.
				if (!AndroidUtils.isConnected(context)) {
					AndroidUtils.setNet(context, false);
				} else if (!AndroidUtils.isConnected(context)) {
					AndroidUtils.setNet(context, true);
				} else {
					pBar = ProgressDialog.show(context, "请稍等", "正在拼命加载数据...");
					pBar.setCancelable(true);
					final FourInsurPaymentTask fourInsurPaymentTask = new FourInsurPaymentTask();
					// Cancelling the dialog also cancels the task, so a slow query can be
					// abandoned by pressing back.
					pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							fourInsurPaymentTask.cancel(true);
						}
					});
					// The task receives the ID of each selected CItem, for example ("01", "02")
					// for the first type and the previous year.
					fourInsurPaymentTask
							.execute(((CItem) xz.getSelectedItem()).getID(), ((CItem) nd.getSelectedItem()).getID());
				}
			}
		});
		// Registers this screen with the ExitApplication singleton, as HelpActivity also does.
		ExitApplication.getInstance().addActivity(this);
	}

	/**
	 * Binds the spinners, button and list, and inflates the header whose TextViews the initAdapter
	 * methods fill later.
	 */
	public void initView() {
		xz = (Spinner) this.findViewById(R.id.xz);
		nd = (Spinner) this.findViewById(R.id.nd);
		search = (Button) this.findViewById(R.id.search);
		fourinsurpaymentListView = (ListView) findViewById(R.id.fourinsurpaymentList);
		fourinsurpaymentListView.setCacheColorHint(Color.TRANSPARENT);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated against the list without attaching it, and is added before any
		// adapter is set.
		headerView = mInflater.inflate(R.layout.csibiz_fourinsurpayment_header, fourinsurpaymentListView, false);
		fourinsurpaymentListView.addHeaderView(headerView);
		dwmc = (TextView) headerView.findViewById(R.id.dwmc);
		zzjgdm = (TextView) headerView.findViewById(R.id.zzjgdm);
		xm = (TextView) headerView.findViewById(R.id.xm);
		gmsfzh = (TextView) headerView.findViewById(R.id.gmsfzh);
		// 险种
		List<CItem> xzList = new ArrayList<CItem>();
		// These codes are passed to the task: "01" selects initAdapter01, "02" selects
		// initAdapter02, and any other code, "04" or "05" here, selects initAdapter03.
		xzList.add(new CItem("01", "养老"));
		xzList.add(new CItem("02", "失业"));
		xzList.add(new CItem("04", "工伤"));
		xzList.add(new CItem("05", "生育"));
		ArrayAdapter<CItem> adapter = new ArrayAdapter<CItem>(this, android.R.layout.simple_spinner_item, xzList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		xz.setAdapter(adapter);
		xz.requestFocus();
		// 年度
		List<CItem> ndList = new ArrayList<CItem>();
		ndList.add(new CItem("01", "本年"));
		ndList.add(new CItem("02", "上年"));
		ArrayAdapter<CItem> adapter1 = new ArrayAdapter<CItem>(this, android.R.layout.simple_spinner_item, ndList);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nd.setAdapter(adapter1);
	}

	/**
	 * Layout for the "01" type. Rows are the entries item4 up to itemSize - 1, each needing at
	 * least 12 columns. With itemSize 7, rows are built from item4, item5 and item6.
	 */
	public void initAdapter01(HashMap<String, Serializable> fourInsurPayment) {
		zzjgdm.setText(StringUtils.doEmpty((String) fourInsurPayment.get("zzjgdm")));
		dwmc.setText(StringUtils.doEmpty((String) fourInsurPayment.get("dwmc")));
		xm.setText(StringUtils.doEmpty((String) fourInsurPayment.get("xm")));
		gmsfzh.setText(StringUtils.doEmpty((String) fourInsurPayment.get("gmsfzhm")));
		// itemSize - 5 >= 0 means item4, the first row entry, exists. A missing itemSize entry
		// fails on unboxing and is caught in the task's onPostExecute.
		if ((Integer) fourInsurPayment.get("itemSize") - 5 >= 0) {
			adapterList = new ArrayList<HashMap<String, String>>();
			for (int i = 4; i < (Integer) fourInsurPayment.get("itemSize"); i++) {
				List<String> list = (List<String>) fourInsurPayment.get("item" + i);
				HashMap<String, String> map = new HashMap<String, String>();
				// If any row has fewer columns than expected, the whole list is cleared and the
				// method returns, so no partial table is shown.
				try {
					map.put("month", list.get(0));
					// The two date columns get a personal or employer suffix so they can be told
					// apart in the row.
					map.put("jfrqgr", list.get(1) + "(个人)");
					map.put("jfrqdw", list.get(2) + "(单位)");
					map.put("jfjs", list.get(3));
					map.put("dwjf", list.get(4));
					map.put("grjf", list.get(5));
					map.put("dwhz", list.get(6));
					map.put("hj", list.get(7));
					map.put("jfdwdm", list.get(8));
					map.put("jfqx", list.get(9));
					map.put("jfrylb", list.get(10));
					map.put("zhlx", list.get(11));
				} catch (Exception e) {
					e.printStackTrace();
					fourinsurpaymentListView.setAdapter(null);
					Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
					return;
				}
				adapterList.add(map);
			}
			// The key array and the view-id array are parallel: the key at position n is shown in
			// the view at position n.
			simpleAdapter = new SimpleAdapter(context, adapterList, R.layout.csibiz_fourinsurpayment_item01, new String[] {
					"month", "jfrqgr", "jfrqdw", "jfjs", "dwjf", "grjf", "dwhz", "hj", "jfdwdm", "jfqx", "jfrylb","zhlx" }, new int[] {
					R.id.month, R.id.jfrqgr, R.id.jfrqdw, R.id.jfjs, R.id.dwjf, R.id.grjf, R.id.dwhz, R.id.hj,
					R.id.jfdwdm, R.id.jfqx, R.id.jfrylb,R.id.zhlx });
			fourinsurpaymentListView.setAdapter(simpleAdapter);
		} else {
			fourinsurpaymentListView.setAdapter(null);
			Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Layout for the "02" type. Rows start at item3, so at least 4 entries are needed, and each
	 * row reads 6 columns.
	 */
	public void initAdapter02(HashMap<String, Serializable> fourInsurPayment) {
		zzjgdm.setText(StringUtils.doEmpty((String) fourInsurPayment.get("zzjgdm")));
		dwmc.setText(StringUtils.doEmpty((String) fourInsurPayment.get("dwmc")));
		xm.setText(StringUtils.doEmpty((String) fourInsurPayment.get("xm")));
		gmsfzh.setText(StringUtils.doEmpty((String) fourInsurPayment.get("gmsfzhm")));
		if ((Integer) fourInsurPayment.get("itemSize") - 4 >= 0) {
			adapterList = new ArrayList<HashMap<String, String>>();
			for (int i = 3; i < (Integer) fourInsurPayment.get("itemSize"); i++) {
				List<String> list = (List<String>) fourInsurPayment.get("item" + i);
				HashMap<String, String> map = new HashMap<String, String>();
				try {
					map.put("jsrq", list.get(0));
					map.put("jfrq", list.get(1));
					map.put("jfgz", list.get(2));
					map.put("jfjs", list.get(3));
					map.put("dwjf", list.get(4));
					map.put("grjf", list.get(5));
				} catch (Exception e) {
					e.printStackTrace();
					fourinsurpaymentListView.setAdapter(null);
					Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
					return;
				}
				adapterList.add(map);
			}
			simpleAdapter = new SimpleAdapter(context, adapterList, R.layout.csibiz_fourinsurpayment_item02, new String[] {
					"jsrq", "jfrq", "jfgz", "jfjs", "dwjf", "grjf" }, new int[] {
					R.id.jsrq, R.id.jfrq, R.id.jfgz, R.id.jfjs, R.id.dwjf, R.id.grjf });
			fourinsurpaymentListView.setAdapter(simpleAdapter);
		} else {
			fourinsurpaymentListView.setAdapter(null);
			Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Layout for every other type code. It matches initAdapter02 but reads only 5 columns per row,
	 * with no grjf column.
	 */
	public void initAdapter03(HashMap<String, Serializable> fourInsurPayment) {
		zzjgdm.setText(StringUtils.doEmpty((String) fourInsurPayment.get("zzjgdm")));
		dwmc.setText(StringUtils.doEmpty((String) fourInsurPayment.get("dwmc")));
		xm.setText(StringUtils.doEmpty((String) fourInsurPayment.get("xm")));
		gmsfzh.setText(StringUtils.doEmpty((String) fourInsurPayment.get("gmsfzhm")));
		if ((Integer) fourInsurPayment.get("itemSize") - 4 >= 0) {
			adapterList = new ArrayList<HashMap<String, String>>();
			for (int i = 3; i < (Integer) fourInsurPayment.get("itemSize"); i++) {
				List<String> list = (List<String>) fourInsurPayment.get("item" + i);
				HashMap<String, String> map = new HashMap<String, String>();
				try {
					map.put("jsrq", list.get(0));
					map.put("jfrq", list.get(1));
					map.put("jfgz", list.get(2));
					map.put("jfjs", list.get(3));
					map.put("dwjf", list.get(4));
				} catch (Exception e) {
					e.printStackTrace();
					fourinsurpaymentListView.setAdapter(null);
					Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
					return;
				}
				adapterList.add(map);
			}
			simpleAdapter = new SimpleAdapter(context, adapterList, R.layout.csibiz_fourinsurpayment_item03, new String[] {
					"jsrq", "jfrq", "jfgz", "jfjs", "dwjf" }, new int[] { R.id.jsrq, R.id.jfrq, R.id.jfgz, R.id.jfjs,
					R.id.dwjf });
			fourinsurpaymentListView.setAdapter(simpleAdapter);
		} else {
			fourinsurpaymentListView.setAdapter(null);
			Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the network fetch off the UI thread and routes the parsed result to the adapter that
	 * matches the insurance type.
	 */
	private class FourInsurPaymentTask extends AsyncTask<String, Void, String> {

		private String xz;

		@Override
		protected String doInBackground(String... params) {
			// xz is kept in a field because onPostExecute needs it both to parse the result and to
			// choose the layout.
			xz = params[0];
			String nd = params[1];
			return csibizService.getFourInsurPayment(xz, nd);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any exception while parsing or binding dismisses the dialog and is passed to
			// AndroidUtils.sendErrorToAuthor.
			try {
				if (result != null) {
					HashMap<String, Serializable> fourInsurPayment = csibizService.parseFourInsurPayment(result, xz);
					// Each branch fills the list before dismissing the dialog.
					if (xz.equals("01")) {
						initAdapter01(fourInsurPayment);
						pBar.dismiss();
					} else if (xz.equals("02")) {
						initAdapter02(fourInsurPayment);
						pBar.dismiss();
					} else {
						initAdapter03(fourInsurPayment);
						pBar.dismiss();
					}
				} else {
					// A null result from getFourInsurPayment is treated as a network failure.
					pBar.dismiss();
					Toast.makeText(context, "对不起,网络异常,加载失败,请重试!", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				pBar.dismiss();
				AndroidUtils.sendErrorToAuthor(context, e);
			}
		}
	}

	// View
	private Spinner nd;
	private Spinner xz;
	private Button search;
	/**
	 * These header TextViews are overwritten on every query by whichever initAdapter method runs.
	 */
	TextView xm;
	TextView gmsfzh;
	TextView zzjgdm;
	TextView dwmc;
	private ListView fourinsurpaymentListView;
	// Other
	private Context context;
	private View headerView;
	private SimpleAdapter simpleAdapter;
	/**
	 * Replaced with a fresh list on each query that has rows, never appended to.
	 */
	private ArrayList<HashMap<String, String>> adapterList;
	/**
	 * Shared between the click handler that creates it and the task that dismisses it.
	 */
	private ProgressDialog pBar;
	private CsibizService csibizService = CsibizService.getInstance();
}
