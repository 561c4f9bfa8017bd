/*
 * Shows extended profile fields for one user. initView reads the id from the "viewUser.userId"
 * extra and requests the fuller record from UserService. The callback hides the progress bar and
 * passes the result to onModelLoad, which sets the title to the user name and fills the text
 * fields. A missing id or a null user closes the screen.
 */
package org.galdarix.activitys;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;

public class ViewUserMoreActivity extends BaseActivity {
	
	private UserInfo model;
	private long userId;
	private ScrollView view;
	private TextView titleBtn;
	
	@Override
	public void initView() {
		userId = getIntent().getLongExtra("viewUser.userId", -1l);
		if(userId == -1L){
			finish();
		}else{
			titleBtn = (TextView)findViewById(R.id.cancel_btn);
			titleBtn.setOnClickListener(this);
			
			UserService.getInstance(this.application).getMoreUserInfo(userId, this, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					// The progress bar is hidden for every result, so a failed load leaves an
					// empty form rather than a spinner.
					findViewById(R.id.progressBar).setVisibility(View.GONE);
					if(result == CallbackResult.SUCCESS){
						onModelLoad((UserInfo) obj[0]);
					}
				}
			});
		}
	}
	/**
	 * view is looked up here, so fillModel may only run after this point.
	 */
	private void onModelLoad(UserInfo user){
	    this.model = user;
	    if(model == null){
	        finish();
	    }else{
	        titleBtn.setText(this.model.getUserName());
	        this.view = (ScrollView) findViewById(R.id.scrollContainer);
	        this.fillModel();
	    }
	}
	/**
	 * Both dates print as year-month-day, and a null date becomes empty text instead of being
	 * formatted.
	 */
	private void fillModel() {
		WidgetUtil.setText(view, R.id.nickname, model.getUserName());
		WidgetUtil.setText(view, R.id.realname, model.getRealName());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		WidgetUtil.setText(view, R.id.birthday, model.getBirthday() == null?"":format.format(model.getBirthday()));
		WidgetUtil.setText(view, R.id.phone, model.getMobile());
		WidgetUtil.setText(view, R.id.email, model.getEmail());
		WidgetUtil.setText(view, R.id.profession, model.getOccupation());
		
		WidgetUtil.setText(view, R.id.school, model.getSchool());
		WidgetUtil.setText(view, R.id.college_time, model.getCollegeTime() == null?"":format.format(model.getCollegeTime()));
		WidgetUtil.setText(view, R.id.company, model.getCompany());
		
		WidgetUtil.setText(view, R.id.email, model.getEmail());
	}
	
	@Override
	public void doOnClick(View view) {
		switch(view.getId()){
		case R.id.cancel_btn:
			finish();
			break;
		}
	}
	
	@Override
	protected int getContentView() {
		return R.layout.activity_view_user_more;
	}

}
