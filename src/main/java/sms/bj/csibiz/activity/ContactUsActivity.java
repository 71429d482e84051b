/*
 * Shows a form whose send button passes the typed subject and text to AndroidUtils.sendMail, and
 * whose back button just finishes the screen. The screen also adds itself to ExitApplication in
 * onCreate, so a confirmed exit elsewhere closes it too.
 */
package sms.bj.csibiz.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import sms.bj.csibiz.R;
import sms.bj.csibiz.util.AndroidUtils;

/**
 * 联系我们: the typed subject and content go to a mail app, addressed to the author.
 */
public class ContactUsActivity extends BaseActivity {
	private EditText subject;
	private EditText content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pans the window instead of resizing it, so the focused field stays in view above the
		// soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_contactus);
		subject = (EditText) findViewById(R.id.subject);
		content = (EditText) findViewById(R.id.content);
		((Button) findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The fields are read when the button is pressed, not in onCreate, so the mail
				// carries whatever was typed last.
				AndroidUtils.sendMail(ContactUsActivity.this, subject.getText().toString(),
						content.getText().toString());
			}
		});
		((Button) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ExitApplication.getInstance().addActivity(this);
	}
}
