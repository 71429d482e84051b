/*
 * Lets the user pick a year and lists the records that csibizService.getMedicalinsur returns for
 * it. The search button, when online, runs MedicalinsurTask with the chosen year. The task has the
 * response parsed into a map and passes it to initAdapter, which fills the header fields and
 * builds one list row per item entry.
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

public class MedicalinsurActivity extends BaseActivity {

	private CsibizService csibizService = CsibizService.getInstance();
	private ArrayList<HashMap<String, String>> adapterList;
	private Context context;
	private ListView medicalinsurListView;
	/**
	 * xm and gmsfzhm belong to the list's header view, not the activity layout, and are filled
	 * from the map keys of the same names.
	 */
	TextView xm;
	TextView gmsfzhm;
	private ProgressDialog pBar;
	private Button search;
	private View headerView;
	private Spinner cxny;
	private SimpleAdapter simpleAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_medicalinsur);
		context = this;
		initView();
		search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
		

			public void onClick(View v) {
				
				if (!AndroidUtils.isConnected(context)) {
					AndroidUtils.setNet(context, false);
				} else {

					pBar = ProgressDialog.show(context,
							"请稍等", "正在拼命加载数据...");
					pBar.setCancelable(true);
					// A new task per click, since each AsyncTask runs once; a cancelled task gets
					// no onPostExecute, so the list stays as it was.
					final MedicalinsurTask medicalinsurTask = new MedicalinsurTask();
					pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {

						
						public void onCancel(DialogInterface dialog) {
							medicalinsurTask.cancel(true);

						}
					});
					medicalinsurTask.execute((String) cxny.getSelectedItem());

				}
			}
		});

		ExitApplication.getInstance().addActivity(this);

	}

	public void initView() {
		cxny=(Spinner) findViewById(R.id.cxny);
		List<String> list = new ArrayList<String>(); 
		// Builds 51 entries, newest first: the current year Y, then Y-1 down to Y-50, because the
		// loop moves the calendar back one year before each of its 50 additions.
		Calendar c=Calendar.getInstance();
		list.add(c.get(Calendar.YEAR)+"");
		for(int i=0;i<50;i++){
			c.add(Calendar.YEAR, -1);
			list.add(c.get(Calendar.YEAR)+"");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cxny.setAdapter(adapter);
		medicalinsurListView = (ListView) findViewById(R.id.medicalinsurList);
		// A transparent cache hint keeps the list background visible
		// while scrolling.
		medicalinsurListView.setCacheColorHint(Color.TRANSPARENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		headerView = inflater.inflate(R.layout.csibiz_medicalinsur_header,   
				medicalinsurListView, false);  
		gmsfzhm=(TextView) headerView.findViewById(R.id.gmsfzhm);
		xm=(TextView) headerView.findViewById(R.id.xm);
		medicalinsurListView.addHeaderView(headerView); 
	}

	public void initAdapter(HashMap<String, Serializable> medicalinsurMap) {
		
		xm.setText(StringUtils.doEmpty((String) medicalinsurMap.get("xm")));
		gmsfzhm.setText(StringUtils.doEmpty((String) medicalinsurMap.get("gmsfzhm")));
		// itemSize must be present in the map to unbox. item0 to item2 are skipped, so rows need
		// itemSize of at least 4: with 5 the loop reads item3 and item4 and builds two rows; with
		// 3 or less the list is cleared and a toast appears.
		if ((Integer) medicalinsurMap.get("itemSize") - 4 >= 0) {

			adapterList = new ArrayList<HashMap<String, String>>();
			for (int i = 3; i < (Integer) medicalinsurMap.get("itemSize"); i++) {
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>) medicalinsurMap.get("item"
						+ i);
				HashMap<String, String> map = new HashMap<String, String>();
				// Each itemN list must hold at least ten strings; positions 0 to 9 go, in order,
				// to the ten keys the adapter binds.
				map.put("jfny", list.get(0));
				map.put("jflb", list.get(1));
				map.put("jfjs", list.get(2));
				map.put("dwjf", list.get(3));
				map.put("grjf", list.get(4));
				map.put("grzhhj", list.get(5));
				map.put("grzhdwjfhr", list.get(6));
				map.put("grzhgrjfhr", list.get(7));
				map.put("jfdwmc", list.get(8));
				map.put("jfqx", list.get(9));
				adapterList.add(map);
			}

			// The key array and the view-id array are paired by position, so both must keep the
			// same order.
			simpleAdapter = new SimpleAdapter(context,
					adapterList,
					R.layout.csibiz_medicalinsur_item, new String[] { "jfny",
							"jflb", "jfjs", "dwjf", "grjf", "grzhhj",
							"grzhdwjfhr", "grzhgrjfhr", "jfdwmc", "jfqx" },
					new int[] { R.id.jfny, R.id.jflb, R.id.jfjs, R.id.dwjf,
							R.id.grjf, R.id.grzhhj, R.id.grzhdwjfhr,
							R.id.grzhgrjfhr, R.id.jfdwmc, R.id.jfqx });

			medicalinsurListView.setAdapter(simpleAdapter);
		} else {
			medicalinsurListView.setAdapter(null);
			Toast.makeText(context, "查询结果为空!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class MedicalinsurTask extends AsyncTask<String, Void, String> {
		private String cxsj;
		@Override
		protected String doInBackground(String... params) {
			cxsj=params[0];
			
			return csibizService.getMedicalinsur(cxsj);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Parsing and initAdapter both sit inside the try, so a malformed result or a missing
			// key makes the catch block dismiss the dialog and call sendErrorToAuthor.
			try {
				if (result != null) {

					HashMap<String, Serializable> medicalinsurMap = csibizService
							.parseMedicalinsur(result);
					initAdapter(medicalinsurMap);
					pBar.dismiss();
				} else {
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
}
