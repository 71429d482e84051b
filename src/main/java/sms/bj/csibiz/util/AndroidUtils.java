/*
 * Static helpers shared by the screens: a network check, dialogs that offer the wireless settings,
 * confirm an exit or offer to mail an error report, a storage-card warning, a quiet stream close,
 * and the mail intent to AUTHOR_EMAIL. The exit dialog calls ExitApplication.exit, and both the
 * error report and the contact form end in sendMail. Every dialog is built and shown at once on
 * the given context, so callers must pass a context that can show windows.
 */
package sms.bj.csibiz.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import sms.bj.csibiz.activity.ExitApplication;

public class AndroidUtils {

	/** The author's address, for contact mails and error reports. */
	public static final String AUTHOR_EMAIL = "csibiz.author@example.com";

	/**
	 * 判断网络是否连接
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 提示设置网络; finish says whether declining also closes the screen.
	 */
	public static void setNet(final Context context, final boolean finish) {
		new AlertDialog.Builder(context).setTitle("网络不可用")
				.setMessage("当前没有可用的网络，是否设置网络?")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system wireless settings; the dialog itself does not check
						// whether a network appears afterwards.
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With finish set, declining casts the context to Activity, so callers
						// passing true must pass an Activity.
						if (finish) {
							((Activity) context).finish();
						}
					}
				}).show();
	}

	/**
	 * 确认退出
	 */
	public static void confirmExit(Context context) {
		new AlertDialog.Builder(context).setTitle("退出").setMessage("确定要退出吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finishes every activity registered with ExitApplication, not only the
						// one showing this dialog.
						ExitApplication.getInstance().exit();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 检查存储卡
	 */
	public static void checkMemoryCard(Context context) {
		// Any state other than mounted, for example removed or read-only, shows the warning;
		// nothing else is blocked.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(context, "请检查存储卡是否安装", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 页面解析出错时，提示用户并可把错误发给作者
	 */
	public static void sendErrorToAuthor(final Context context, Exception e) {
		// The stack trace is captured into a string right away, so the report is ready when the
		// user presses send later.
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		final String report = trace.toString();
		new AlertDialog.Builder(context).setTitle("对不起,页面解析失败")
				.setMessage("是否把错误信息发给作者?")
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendMail(context, "错误报告", report);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 关闭已读完的流; null 时什么也不做
	 */
	public static void close(InputStream is) {
		// A null stream is ignored, and a failing close is printed and swallowed, so callers can
		// call this from finally blocks without further checks.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 给作者写邮件
	 */
	public static void sendMail(Context context, String subject, String content) {
		// ACTION_SENDTO with a mailto URI lets only mail apps answer; startActivity throws
		// ActivityNotFoundException if none is installed.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AUTHOR_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		context.startActivity(intent);
	}
}
