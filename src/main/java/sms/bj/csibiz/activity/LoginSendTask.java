/*
 * Performs the login request off the UI thread and reads the returned HTML: it either shows an
 * error text taken from the page or opens MenuActivity with the raw page as an extra. Each branch
 * of onPostExecute dismisses the progress dialog the caller passed in.
 */
package sms.bj.csibiz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import sms.bj.csibiz.service.CsibizService;

	public class LoginSendTask extends AsyncTask<String, Void, String> {

		private Context mContext;
		private ProgressDialog pBar;
		private CsibizService csibizService = null;

		LoginSendTask(Context mContext, CsibizService csibizService,
				ProgressDialog pBar) {
			this.mContext = mContext;
			this.pBar = pBar;
			this.csibizService = csibizService;
		}

		@Override
		 protected String doInBackground(String... params) {
			// 登录
			String result = null;
			// Any exception leaves result null, which onPostExecute reports with a generic failure
			// toast.
			try {
				String username = params[0];
				String password = params[1];
				String safecode = params[2];
				result = csibizService.Login(username, password,
						safecode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				Document doc = Jsoup.parse(result);
				// A red size-4 font inside a span is read as an error message; when there is none,
				// the login counts as successful.
				Elements fonts = doc.select("span>font[color=red][size=4]");
				if (fonts.first() != null) {
					String info = fonts.first().html().trim();
					pBar.dismiss();
					Toast.makeText(mContext, info.replace("验证", ""), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext, MenuActivity.class);
					intent.putExtra("loginResposeData", result);
					mContext.startActivity(intent);
					pBar.dismiss();
				}
			} else {
				pBar.dismiss();
				Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
