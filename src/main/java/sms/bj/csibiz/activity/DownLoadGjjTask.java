/*
 * Downloads a file over HTTP on a background thread into external storage while showing a
 * horizontal progress dialog, then hands the saved file to the system package installer.
 * onPreExecute builds the dialog. doInBackground streams the response in 1 KB chunks and publishes
 * the running byte count. onProgressUpdate turns that count into kilobytes for the dialog, and
 * onPostExecute dismisses it and either reports failure or launches the install. The fields
 * fileSize, downLoadFileSize and savePath are written in the background step and read by the later
 * UI callbacks.
 */
package sms.bj.csibiz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadGjjTask extends AsyncTask<String, Integer, String> {

	private ProgressDialog pbar;// 下载进度条
	private String savePath;
	private Context context;
	private int fileSize;// 文件总大小
	private int downLoadFileSize = 0;
	private String address;
	private String fileName;

	/**
	 * The base address is read from the csibiz.download system property, or a built-in host if it
	 * is unset, and a fixed package path and file name are appended to it.
	 */
	DownLoadGjjTask(Context context) {
		this(context, System.getProperty("csibiz.download", "https://svnroot.googlecode.com")
				+ "/svn/SocialSecurityCheck/BJHousingFund.apk", "BJHousingFund.apk");
	}

	DownLoadGjjTask(Context context, String address, String fileName) {
		this.context = context;
		this.address = address;
		this.fileName = fileName;
	}

	protected void onPreExecute() {// 显示提示下载进度条

		// 初始化一个pbarDialog
		pbar = new ProgressDialog(context);
		pbar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条风格风格为水平
		pbar.setTitle("正在下载,请稍后...");
		pbar.setMessage("");
		pbar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelTask();
				Toast.makeText(context, "已终止下载", Toast.LENGTH_SHORT).show();
			}
		});
		pbar.show();
	}

	protected void cancelTask() {
		this.cancel(true);// 通知后台线程,停止
	}

	@Override
	protected String doInBackground(String... params) {
		// When external storage is not mounted, sdPath stays empty, so the target path becomes "/"
		// followed by fileName.
		String sdPath = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdPath = Environment.getExternalStorageDirectory().getPath();
		}
		savePath = sdPath + "/" + fileName;
		File file = new File(savePath);
		// Any earlier copy is deleted first, so every run starts writing into an empty file at
		// offset 0.
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			URL url = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "NetFox");
			conn.setRequestMethod("GET");
			conn.connect();
			InputStream is = conn.getInputStream();

			fileSize = conn.getContentLength();// 根据响应获取文件大小
			// Progress is counted in kilobytes. A 5,000,000-byte response gives a maximum of 4882;
			// after 2048 bytes the bar is at 2 and the message shows (5000000-2048)/1024 = 4880 KB
			// remaining.
			pbar.setMax(fileSize / 1024);// 设置进度条的最大刻度
			RandomAccessFile oSavedFile = new RandomAccessFile(savePath, "rw");
			oSavedFile.seek(0);
			byte[] b = new byte[1024];
			while (true) {
				int nRead = is.read(b, 0, 1024);
				if (nRead > 0) {
					oSavedFile.write(b, 0, nRead);
				} else
					break;
				// The loop ends on the first read that returns 0 or -1, so only bytes that were
				// actually written are counted.
				downLoadFileSize += nRead;
				publishProgress(downLoadFileSize);// 显示进度条
			}
			oSavedFile.close();
			is.close();
			conn.disconnect();
			return savePath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onProgressUpdate(Integer... values) {// 刷新进度条
		int value = values[0];
		pbar.setMessage("剩余" + (fileSize - downLoadFileSize) / 1024 + "[KB]");
		pbar.setProgress(value / 1024);
	}

	protected void onPostExecute(String result) {// 取消进度条,调用安装
		pbar.dismiss();
		// A null result means doInBackground caught an exception, so nothing is installed.
		if (result == null) {// 下载失败,不安装
			Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		File f = new File(savePath);
		Intent intent = new Intent();
		// NEW_TASK lets startActivity work even when the stored context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
