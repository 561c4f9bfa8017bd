/*
 * Entry screen with one wired control, the register button, which opens UserRegisterActivity.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import org.galdarix.R;

public class MainActivity extends Activity{
	private Button regesiter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRegesiterOnClickLiseten();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Must run after setContentView, because it looks up the button in the inflated layout.
	 */
	public void  setRegesiterOnClickLiseten(){
		regesiter = (Button)findViewById(R.id.userRegesiterBtn);
		regesiter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(MainActivity.this,UserRegisterActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});
	}
}
