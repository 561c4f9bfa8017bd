/*
 * Test-style home screen with buttons for logout, publishing help, viewing a fixed user, picking a
 * contact and opening the frame page. Every listener is attached directly in initView, so
 * doOnClick does nothing.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.galdarix.R;
import org.galdarix.activitys.tool.SelectContactActivity;

public class MainLogoutActivity extends BaseActivity {
	private Button logoutBtn;
	private Button test_contact_btn;
	private Button test_main_page;
	private Button btn_publish_help;
	private Button btn_test_unauth;


	@Override
	protected int getContentView() {
		return R.layout.fragment_main;
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
	}

	/**
	 * 登出
	 */
	private void logout() {
		// Clears the stored token, opens LoginActivity and finishes this screen, so back does not
		// return here.
		getSp().setUserToken(null);
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void initView() {

		// Three buttons are found inside tab1_layout, while the contact and main-page buttons are
		// found in the whole window.
		logoutBtn = (Button) findViewById(R.id.tab1_layout).findViewById(
				R.id.tab1_logout_btn);

		btn_publish_help = (Button) findViewById(R.id.tab1_layout).findViewById(R.id.main_publish_help_btn);
		
		btn_test_unauth = (Button) findViewById(R.id.tab1_layout).findViewById(R.id.test_unauth);
		test_contact_btn = (Button) findViewById(R.id.test_contact_btn);
		test_main_page = (Button) findViewById(R.id.test_main_page);

		logoutBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		
		btn_test_unauth.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				logoutAndSend();
			}
		});

		btn_publish_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainLogoutActivity.this,
						PublishHelpActivity.class);
				startActivity(intent);
			}
		});
		
		//--------测试联系人-----
		test_contact_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(MainLogoutActivity.this,
						SelectContactActivity.class);
				startActivity(intent);	
			}
		});
		
		test_main_page.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainLogoutActivity.this,
						FrameActivity.class);
				startActivity(intent);	
			}
		});
	}

	@Override
	public void doOnClick(View v) {

	}
	
	private void logoutAndSend() {
		Intent intent = new Intent();
		// The user id is put as a long, so the receiving screen must read it with a long getter.
		intent.putExtra("userId",4L);
		intent.setClass(MainLogoutActivity.this, ViewUserActivity.class);
		startActivity(intent);
	}
}
