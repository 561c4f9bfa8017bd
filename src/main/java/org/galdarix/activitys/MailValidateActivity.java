/*
 * Mail validation screen. The send button checks the typed address and, when it is valid, shows a
 * tip saying the mail was sent; no request is made here. Skip and next both open MainActivity.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.galdarix.R;
import org.galdarix.common.tool.Tip;
import org.galdarix.common.tool.ValidateCheck;

public class MailValidateActivity extends Activity {

	private EditText mail;
	private Button sendMail;
	private Button skip;
	private Button next;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_validate);
		setSendMailOnClickListen();
		setSkipOnClickListen();
		setNextOnClickListen();
	}
	
	private void setSendMailOnClickListen(){
		sendMail = (Button)findViewById(R.id.mailValidateSendMail);
		sendMail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(checkMail()){
					sendMail();
				}
			}
		});
	}
	
	private void setSkipOnClickListen(){
		skip = (Button)findViewById(R.id.mailValidateSkip);
		skip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(MailValidateActivity.this,MainActivity.class);
				MailValidateActivity.this.startActivity(intent);
			}
		});
	}
	
	private void setNextOnClickListen(){
		next = (Button)findViewById(R.id.mailValidateNext);
		next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(MailValidateActivity.this,MainActivity.class);
				MailValidateActivity.this.startActivity(intent);
			}
		});
	}
	
	private void sendMail(){
		Tip.showTip(this,"益起来","您的邮件已发到验证邮箱,您可以通过手机或电脑登录您的邮箱激活验证。");
	}
	
	/**
	 * The field is looked up again on each call, and the result is true only when the address
	 * passes ValidateCheck.
	 */
	private boolean checkMail(){
		boolean result = true;
		mail=(EditText)this.findViewById(R.id.mailValidateMail);
		if (mail == null) {
			result = false;
			showTip("请输入邮箱");
			mail.requestFocus();
		} else if (!ValidateCheck.checkEmailValidate(mail.getText().toString()) ) {
			result = false;
			showTip("请输入有效的邮箱");
			mail.requestFocus();
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items.
		return true;
	}
	
	protected void showTip(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
