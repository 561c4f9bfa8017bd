/*
 * Collects a new group's name, description, address and place, submits them as a multipart POST,
 * and then opens the created group's home screen. A LocationProvider supplies the first device
 * fix, which becomes both the default location and the selected location. SelectPlaceActivity can
 * replace the selected location, and the delete-place control restores the default. The place
 * controls get their listeners only after that first fix, and validate refuses to submit while
 * selectedLocation is still null.
 */
package org.galdarix.activitys.group;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.bean.Location;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.location.LocationProvider;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;

@SuppressWarnings("Convert2Diamond")
public class CreateGroupActivity extends BaseActivity {
    private EditText groupName;

    private EditText groupDescription;

    private EditText groupAddress;

    private TextView groupLocation;

    private String groupType;

    /**
     * Location sent with the request. It is null until the first fix, and is then replaced by a
     * picked place or reset to defaultLocation.
     */
    private Location selectedLocation;

    /**
     * First device fix, kept as the reset target and as the fallback coordinates in doSetPlace.
     */
    private Location defaultLocation;

    /**
     * Non-null only while locating; it is cleared after the first fix or in onDestroy.
     */
    private LocationProvider locationProvider;

    /**
     * Request code matched in onActivityResult for the place picker.
     */
    private static final int SELECT_PLACE = 2;

    public CreateGroupActivity() {
        groupType = "NORMAL";
    }

    @Override
    public void initView() {
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.createGroupSubmitBtn).setOnClickListener(this);

        groupName = (EditText) findViewById(R.id.createGroupName);
        groupDescription = (EditText) findViewById(R.id.createGroupDescription);
        groupAddress = (EditText) findViewById(R.id.createGroupAddress);
        groupLocation = (TextView) findViewById(R.id.createGroupLocation);

        RadioGroup typeRg = (RadioGroup) findViewById(R.id.createGroupType);
        typeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The Gy choice and any unknown id leave groupType null, and the Gy choice also
                // swaps the form for the unsupported notice. The request still sends NORMAL,
                // because getRequestParams overwrites the field.
                switch (checkedId) {
                    case R.id.createGroupTypeNormal:
                        groupType = "NORMAL";
                        hideUnsupportedTip();
                        break;
                    case R.id.createGroupTypeGy:
                        groupType = null;
                        showUnsupportedTip();
                        break;
                    default:
                        groupType = null;
                }
            }
        });

        initPlace();
    }

    private void initPlace() {
        // The callback handles the first fix only. It stops locating and drops the provider, and
        // only then wires the delete-place and select-place clicks, since both of those handlers
        // dereference selectedLocation.
        locationProvider = new LocationProvider(this) {
            @Override
            public void callback(BDLocation location) {
                defaultLocation = selectedLocation = new Location(location);
                groupLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                groupAddress.setText(WidgetUtil.getAddress(selectedLocation.getAddress(), "当前位置"));
                this.stopLocation();
                locationProvider = null;

                findViewById(R.id.createGroupDeletePlace).setOnClickListener(CreateGroupActivity.this);
                findViewById(R.id.createGroupSelectPlaceContainer).setOnClickListener(CreateGroupActivity.this);
            }
        };
        locationProvider.startLocation();
    }

    @Override
    protected void onDestroy() {
        // Stops a lookup that never delivered a fix before the activity goes away.
        if (locationProvider != null) {
            locationProvider.stopLocation();
            locationProvider = null;
        }
        super.onDestroy();
    }

    private void showUnsupportedTip() {
        findViewById(R.id.createGroupNormalContainer).setVisibility(View.GONE);
        findViewById(R.id.createGroupUnSupportContainer).setVisibility(View.VISIBLE);
    }

    private void hideUnsupportedTip() {
        findViewById(R.id.createGroupNormalContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.createGroupUnSupportContainer).setVisibility(View.GONE);
    }

    private boolean validate() {
        boolean rv = false;
        // Checks run in order, and only the first failure is toasted. The trimmed name needs at
        // least 3 characters and the trimmed description at least 20; for example, "  ab  " trims
        // to length 2 and fails. The last check blocks submission until the first fix arrives.
        if (StringUtil.isEmpty(groupName.getText()) || groupName.getText().toString().trim().length() < 3) {
            ToastUtil.showToast(this, getString(R.string.group_name_error));
        } else if (StringUtil.isEmpty(groupDescription.getText()) || groupDescription.getText().toString().trim().length() < 20) {
            ToastUtil.showToast(this, getString(R.string.group_description_error));
        } else if (StringUtil.isEmpty(groupAddress.getText())) {
            ToastUtil.showToast(this, getString(R.string.group_address_empty_error));
        } else if (selectedLocation == null) {
            ToastUtil.showToast(this, "正在定位，请稍候");
        } else {
            rv = true;
        }

        return rv;
    }

    private void submit() {
        if (validate()) {
            // Anonymous task: onPreExecute shows a progress dialog, getRequestParams and
            // getUrlResource supply the form fields and the URL string resource, and onPostExecute
            // shows the outcome.
            new AbstractMIMEHttpPostAsyncTask(CreateGroupActivity.this) {

                private ProgressDialog pd;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pd = new ProgressDialog(CreateGroupActivity.this);
                    pd.setTitle("请稍等");
                    pd.setMessage("loading...");
                    pd.show();
                }

                @Override
                protected List<NameValuePair> getRequestParams() {
                    // Resets the field, so com.type is always NORMAL whichever radio button is
                    // checked.
                    groupType = "NORMAL";
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("com.lng", "" + selectedLocation.getLongitude()));
                    params.add(new BasicNameValuePair("com.lat", "" + selectedLocation.getLatitude()));
                    // Removes the literal "(当前位置)" marker from the address text before sending.
                    params.add(new BasicNameValuePair("com.address", groupAddress.getText().toString().replace("(当前位置)", "")));
                    params.add(new BasicNameValuePair("com.name", groupName.getText().toString().trim()));
                    params.add(new BasicNameValuePair("com.description", groupDescription.getText().toString().trim()));
                    params.add(new BasicNameValuePair("com.type", groupType));
                    return params;
                }

                @Override
                protected int getUrlResource() {
                    return R.string.createCommunity;
                }

                @Override
                protected void onPostExecute(Integer result) {

                    // result is compared with the superclass's RESULT_SUCCESS and RESULT_TIME_OUT
                    // codes; any other value shows errorResponse's message.
                    switch (result) {
                        case RESULT_SUCCESS:
                            DialogFactory.ToastDialog(context, "创建群", "创建成功", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Runs only after the user confirms the success dialog. It
                                    // reads the first Location header and parses its value as JSON
                                    // into the new group's id.
                                    Header header = response.getHeaders("Location")[0];
                                    onGroupCreated(GsonUtils.fromJson(header.getValue(), Long.class));
                                }
                            });
                            break;
                        case RESULT_TIME_OUT:
                            DialogFactory.ToastDialog(context, "创建群", "连接超时", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            break;
                        default:
                            DialogFactory.ToastDialog(context, "创建群", errorResponse.getMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    }
                    // Runs for every outcome, after the result dialog has been shown.
                    pd.dismiss();
                }

                @Override
                protected List<NameValuePair> getDefinedHttpRequestHeader() {
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Finishing takes the form off the back stack, so pressing back from the group home does not
     * return here.
     */
    protected void onGroupCreated(long id) {
        Intent intent = new Intent(this, GroupHomeActivity.class);
        intent.putExtra("groupId", id);
        startActivity(intent);
        finish();
    }

    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.createGroupSubmitBtn:
                submit();
                break;
            case R.id.createGroupDeletePlace:
                // Reverts to the first device fix and shows its coordinates and address again.
                selectedLocation = defaultLocation;
                groupLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                groupAddress.setText(WidgetUtil.getAddress(selectedLocation.getAddress(), "当前位置"));
                break;
            case R.id.createGroupSelectPlaceContainer:
                // Hands the picker the current coordinates and city; the choice comes back through
                // onActivityResult with SELECT_PLACE.
                Intent intent = new Intent(this, SelectPlaceActivity.class);
                intent.putExtra("lat", selectedLocation.getLatitude());
                intent.putExtra("lng", selectedLocation.getLongitude());
                intent.putExtra("city", selectedLocation.getCity());
                startActivityForResult(intent, SELECT_PLACE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == SELECT_PLACE) {
            doSetPlace(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Missing lat or lng extras fall back to defaultLocation's coordinates. address and poiName
     * are null when absent, and both go into the new selectedLocation as they are.
     */
    private void doSetPlace(Intent data) {
        String address = data.getStringExtra("address");
        String poiName = data.getStringExtra("poiName");
        Double lat = data.getDoubleExtra("lat", defaultLocation.getLatitude());
        Double lng = data.getDoubleExtra("lng", defaultLocation.getLongitude());
        selectedLocation = new Location(lat, lng, address, poiName);
        groupLocation.setText(WidgetUtil.getLocation(lat, lng));
        groupAddress.setText(WidgetUtil.getAddress(address, poiName));
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_create_group;
    }

}
