/*
 * Queries a yearly statement and shows it as a list with a summary header and footer. initView
 * builds a spinner of the past 50 years and a ListView with inflated header and footer views. The
 * search button runs StatementsTask with the selected year. Its onPostExecute parses the reply
 * through CsibizService into a map, and initAdapter fills the header and footer texts from single
 * keys and the rows from per-month lists.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import sms.bj.csibiz.R;
import sms.bj.csibiz.service.CsibizService;
import sms.bj.csibiz.util.AndroidUtils;
import sms.bj.csibiz.util.StringUtils;

/**
 * 信息查询
 */
public class StatementsActivity extends BaseActivity {
	/**
	 * Filled in initAdapter from map keys of the same names.
	 */
	TextView zzjgdm, xm, gmsfzhm, dnxh;// 对账单头部
	TextView ylbxgrzhsnjz, ylbxbnjrgrzhhj, ylbxbnbjjrgrzhbf, ylbxgrzhbxhj,
			bnlx, ljjfnxTitle, ljjfnx;// 对账单尾部
	/**
	 * Holds years as strings, and the selected one is both the query argument and part of the
	 * footer title.
	 */
	private Spinner cxny;//年选择器
	private ListView statementsListView;//对账单主体
	private Button search;//查询按钮
	private ProgressDialog pBar;// 进度条
	private Context context;
	private SimpleAdapter simpleAdapter;
	/**
	 * Rebuilt from scratch on every successful initAdapter call.
	 */
	private ArrayList<HashMap<String, String>> adapterList;
	private View headerView, footerView;
	private CsibizService csibizService = CsibizService.getInstance();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_statements);
		context = this;
		initView();
		// Looked up here rather than in initView, so initView does not touch the search button.
		search = (Button) this.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!AndroidUtils.isConnected(context)) {// 无网络情况
					// With no connection nothing is queried; setNet is called with false, unlike
					// the true passed on the reset screen.
					AndroidUtils.setNet(context, false);
				} else {
					pBar = ProgressDialog.show(context, "请稍等", "正在拼命加载数据...");
					pBar.setCancelable(true);
					final StatementsTask statementsTask = new StatementsTask();
					pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							statementsTask.cancel(true);
						}
					});
					// The cast holds because the spinner adapter is built from a List<String> in
					// initView.
					statementsTask.execute((String) cxny.getSelectedItem());
				}
			}
		});
		ExitApplication.getInstance().addActivity(this);
	}

	public void initView() {
		cxny = (Spinner) findViewById(R.id.cxny);
		List<String> list = new ArrayList<String>();
		Calendar c = Calendar.getInstance();
		// The year is decremented before it is read, so the current year is excluded. If the
		// current year is Y, the entries are Y-1 down to Y-50, newest first.
		for (int i = 0; i < 50; i++) {
			c.add(Calendar.YEAR, -1);
			list.add("" + c.get(Calendar.YEAR));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cxny.setAdapter(adapter);
		statementsListView = (ListView) findViewById(R.id.statementsList);
		// A transparent cache color hint keeps the rows from being drawn on a dark
		// background while scrolling.
		statementsListView.setCacheColorHint(Color.TRANSPARENT);
		// Inflating with the list as parent but attachToRoot set to false gives the view proper
		// layout params without adding it. It is attached only through addHeaderView below.
		headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.csibiz_statements_header, statementsListView, false);
		zzjgdm = (TextView) headerView.findViewById(R.id.zzjgdm);
		xm = (TextView) headerView.findViewById(R.id.xm);
		gmsfzhm = (TextView) headerView.findViewById(R.id.gmsfzhm);
		dnxh = (TextView) headerView.findViewById(R.id.dnxh);
		footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.csibiz_statements_footer, statementsListView, false);
		ylbxgrzhsnjz = (TextView) footerView.findViewById(R.id.ylbxgrzhsnjz);
		ylbxbnjrgrzhhj = (TextView) footerView.findViewById(R.id.ylbxbnjrgrzhhj);
		ylbxbnbjjrgrzhbf = (TextView) footerView.findViewById(R.id.ylbxbnbjjrgrzhbf);
		ylbxgrzhbxhj = (TextView) footerView.findViewById(R.id.ylbxgrzhbxhj);
		bnlx = (TextView) footerView.findViewById(R.id.bnlx);
		ljjfnxTitle = (TextView) footerView.findViewById(R.id.ljjfnxTitle);
		ljjfnx = (TextView) footerView.findViewById(R.id.ljjfnx);
		// Added before any setAdapter call, which older Android versions require. The header and
		// footer stay in place when later queries replace or clear the adapter.
		statementsListView.addHeaderView(headerView);
		statementsListView.addFooterView(footerView);
	}
	
	/**
	 * Texts missing from the map go through StringUtils.doEmpty. Rows are taken from the keys
	 * item4 up to itemSize-1.
	 */
	public void initAdapter(HashMap<String, Serializable> statementsMap) {
		zzjgdm.setText(StringUtils.doEmpty((String) statementsMap.get("zzjgdm")));
		xm.setText(StringUtils.doEmpty((String) statementsMap.get("xm")));
		gmsfzhm.setText(StringUtils.doEmpty((String) statementsMap.get("gmsfzhm")));
		dnxh.setText(StringUtils.doEmpty((String) statementsMap.get("dnxh")));
		ylbxgrzhsnjz.setText(StringUtils.doEmpty((String) statementsMap.get("ylbxgrzhsnjz")));
		ylbxbnjrgrzhhj.setText(StringUtils.doEmpty((String) statementsMap.get("ylbxbnjrgrzhhj")));
		ylbxbnbjjrgrzhbf.setText(StringUtils.doEmpty((String) statementsMap.get("ylbxbnbjjrgrzhbf")));
		ylbxgrzhbxhj.setText(StringUtils.doEmpty((String) statementsMap.get("ylbxgrzhbxhj")));
		bnlx.setText(StringUtils.doEmpty((String) statementsMap.get("bnlx")));
		// Built from the spinner's current selection at the moment the reply is shown.
		ljjfnxTitle.setText("至"+cxny.getSelectedItem()+ "年末累计实际缴费年限 :");
		ljjfnx.setText(StringUtils.doEmpty((String) statementsMap.get("ljjfnx")));
		// At least 5 items are needed for any row. itemSize 7 yields rows from item4, item5 and
		// item6, while itemSize 4 gives -1 and falls to the empty branch.
		if ((Integer) statementsMap.get("itemSize") - 5 >= 0) {
			adapterList = new ArrayList<HashMap<String, String>>();
			for (int i = 4; i < (Integer) statementsMap.get("itemSize"); i++) {
				List<String> list = (List<String>) statementsMap.get("item" + i);
				HashMap<String, String> map = new HashMap<String, String>();
				// Each row list needs 14 entries, with positions 0 to 13 mapped in order to the
				// keys below. A shorter or null list throws here.
				try {
					map.put("month", list.get(0));
					map.put("sbyjfgz", list.get(1));
					map.put("yljs", list.get(2));
					map.put("shiyjs", list.get(3));
					map.put("gsjs", list.get(4));
					map.put("syjs", list.get(5));
					map.put("yldwjf", list.get(6));
					map.put("ylgrjf", list.get(7));
					map.put("yljrgrzhbf", list.get(8));
					map.put("sydwjf", list.get(9));
					map.put("sygrjf", list.get(10));
					map.put("gsjfxx", list.get(11));
					map.put("syjfxx", list.get(12));
					map.put("rylb", list.get(13));
				} catch (Exception e) {
					e.printStackTrace();
					statementsListView.setAdapter(null);
					Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
					return;
				}
				adapterList.add(map);
			}
			// The key and view-id arrays are parallel, so key i fills view i. Both must keep the
			// same order and a length of 14.
			simpleAdapter = new SimpleAdapter(context, adapterList,
					R.layout.csibiz_statements_item, new String[] { "month",
							"sbyjfgz", "yljs", "shiyjs", "gsjs", "syjs",
							"yldwjf", "ylgrjf", "yljrgrzhbf", "sydwjf",
							"sygrjf", "gsjfxx", "syjfxx", "rylb" }, new int[] {
							R.id.month, R.id.sbyjfgz, R.id.yljs, R.id.shiyjs,
							R.id.gsjs, R.id.syjs, R.id.yldwjf, R.id.ylgrjf,
							R.id.yljrgrzhbf, R.id.sydwjf, R.id.sygrjf,
							R.id.gsjfxx, R.id.syjfxx, R.id.rylb, });
			statementsListView.setAdapter(simpleAdapter);
		} else {
			// Clearing the adapter also removes any rows from an earlier query, while the header
			// and footer texts keep the values just set.
			statementsListView.setAdapter(null);
			Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
			return;
		}
	}

	private class StatementsTask extends AsyncTask<String, Void, String> {
		private String cxsj;// 查询年份
		protected String doInBackground(String... params) {
			// Stored in a field but used only as the service argument.
			cxsj = params[0];
			return csibizService.getStatements(cxsj);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					// Parsing runs on the UI thread. Any exception from parsing or initAdapter,
					// such as a missing itemSize, lands in the catch below, which dismisses the
					// dialog.
					HashMap<String, Serializable> statementsMap = csibizService.parseStatements(result);
					initAdapter(statementsMap);
					// Dismissed only after initAdapter, so the progress dialog stays up while the
					// list is built.
					pBar.dismiss();
				} else {
					pBar.dismiss();
					Toast.makeText(context, "对不起,加载失败,请重试!",Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				pBar.dismiss();
				AndroidUtils.sendErrorToAuthor(context, e);
			}
		}
	}
}
