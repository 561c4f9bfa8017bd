/*
 * Collects the user's school and college enrollment date, saves them to the profile, and returns
 * eventId to the caller. initView reads eventId and asks for the logged-in user's profile. When
 * the profile arrives, initModel shows and locks any value already set and makes only the missing
 * ones clickable. Clicks open school selection, whose answer comes back through onActivityResult,
 * or a date picker. The confirm button leads through showConfirmDialog to modifyUser. The fields
 * school, schoolId and enrollYear are shared by these steps and are what gets sent.
 */
package org.galdarix.activitys.care;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.tool.SelectSchoolActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.StringUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserModifyService;
import org.galdarix.service.UserService;

@SuppressLint("SimpleDateFormat") 
public class CareFollowRxbbmActivity extends BaseActivity {
    /**
     * Request code for the school picker; onActivityResult matches on it.
     */
    private static final int SELECT_SCHOOL = 0;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日"); 
    /**
     * Digits and colons are not pattern letters, so they are copied as literal text and the time
     * part is always written as 00:00:00, whatever the hour held in the Date.
     */
    private SimpleDateFormat dateDf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");

    private TextView schoolView;
    private TextView enrollYearView;
    /**
     * Starts at the current date. Only the picker changes it; modifyUser sends enrollYear, the
     * profile's date or the picked one, as collegeTime.
     */
    private Calendar calendar = Calendar.getInstance();
    private String school;
    /**
     * Set only by a school picked in this screen; it stays null when the school came from the
     * profile.
     */
    private Long schoolId;
    /**
     * Null until the profile supplies a college time or the user picks a date; showConfirmDialog
     * will not send while it is null.
     */
    private Date enrollYear;
    private View rootView;
    private UserInfo user;
    /**
     * Handed back unchanged in the result intent after a successful save; it is 0 when the
     * starting intent carries no eventId.
     */
    private Integer eventId;
    
    @Override
    public void initView() {
        eventId = getIntent().getIntExtra("eventId", 0);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        rootView = findViewById(R.id.followRxbbmContainer);
        schoolView = (TextView) findViewById(R.id.school);
        enrollYearView = (TextView) findViewById(R.id.enrollYear);

        // The profile arrives asynchronously. The confirm button is wired only in initModel, so
        // user is already set by the time showConfirmDialog can run.
        UserService.getInstance(getApplication()).getLoginUserDetail(this, loadMyInfoCallback);
    }
    
    private LoadCallback loadMyInfoCallback = new LoadCallback() {
        
        @Override
        public void execute(CallbackResult result, Object... obj) {
            // The result code is not checked; obj[0] is taken as the profile as it is.
            UserInfo model = (UserInfo) obj[0];
            initModel(model);
        }
    };
    
    private void initModel(UserInfo model) {
        school = model.getSchool();
        enrollYear = model.getCollegeTime();
        user = model;
        // A value already in the profile is shown and gets no click listener; an empty one gets a
        // listener so it can be filled in here.
        if (StringUtil.isEmpty(school)) {
            schoolView.setOnClickListener(this);
        } else {
            schoolView.setText(school);
            schoolView.setClickable(false);
        }
        if (enrollYear == null) {
            enrollYearView.setOnClickListener(this);
        } else {
            enrollYearView.setText(sdf.format(enrollYear));
            enrollYearView.setClickable(false);
        }
        rootView.findViewById(R.id.confirm_and_follow_btn).setOnClickListener(this);
    }
    
    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.school:
                // The picked school comes back under request code SELECT_SCHOOL.
                Intent intent = new Intent(this, SelectSchoolActivity.class);
                this.startActivityForResult(intent, SELECT_SCHOOL);
                break;
            case R.id.enrollYear:
                showDatePicker();
                break;
            case R.id.confirm_and_follow_btn:
                showConfirmDialog();
                break;
        }
    }
    
    @Override
    protected int getContentView() {
        return R.layout.activity_care_follow_rxbbm;
    }
    
    private void showDatePicker() {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                // monthOfYear is zero-based like Calendar's month field, so it is passed straight
                // through. Reusing the one calendar makes the picker reopen on the last picked
                // date.
                calendar.set(year, monthOfYear, dayOfMonth);
                String dateTxt = sdf.format(calendar.getTime());
                enrollYearView.setText(dateTxt);
                enrollYear = calendar.getTime();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
    
    /**
     * Sends both fields in one request. Once it succeeds the caller gets RESULT_OK with eventId and
     * the activity finishes; after a failure the form stays.
     */
    private void modifyUser() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // enrollYear is non-null here because showConfirmDialog checks it before calling this
        // method.
        pairs.add(new BasicNameValuePair("collegeTime", dateDf.format(enrollYear)));
        // If the school was not picked in this screen, schoolId is null and the pair is added with
        // a null value.
        pairs.add(new BasicNameValuePair("schoolId", 
                schoolId == null ? null : "" + this.schoolId));
        UserModifyService.getInstance().modifyUser(CareFollowRxbbmActivity.this, pairs, 
                new LoadCallback() {
            
            @Override
            public void execute(CallbackResult result, Object... obj) {
                if (result == CallbackResult.SUCCESS) {
                    setResult(RESULT_OK, getIntent().putExtra("eventId", eventId));
                    finish();
                }
            }
        });
    }
    
    private void showConfirmDialog() {
        // Both the school name and the enrollment date are required; if either is missing, a long
        // toast says one of them is empty and nothing is sent.
        if (StringUtil.isEmpty(school) || enrollYear == null) {
            Toast.makeText(CareFollowRxbbmActivity.this, "学校或入学时间为空！", Toast.LENGTH_LONG).show();
        } else {
            // The test is on the profile, not on enrollYear. A date just picked here first shows a
            // warning that it cannot be changed once set, and saving waits for the confirm button.
            // A date that came from the profile is sent at once.
            if (user.getCollegeTime() == null) {
                new AlertDialog.Builder(this)
                    .setMessage("大学入学年份一旦设置后将不可更改哦，请根据实际情况填写!")
                    .setTitle("设置入学年份")
                    .setNeutralButton(this.getString(R.string.cancel), 
                            new android.content.DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setNegativeButton(this.getString(R.string.confirm), 
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            modifyUser();
                            dialog.cancel();
                        }
                    }).show();
            } else {
                modifyUser();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current school as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_SCHOOL:
                    school = data.getStringExtra("value");
                    // A missing schoolId extra yields 0, not null.
                    schoolId = data.getLongExtra("schoolId", 0);
                    schoolView.setText(school);
                    break;
            }
        }
    }

}
