/*
 * Builds a form at runtime from the extra fields passed in the intent, then returns the filled
 * answers as two parallel string lists: field ids and values. initView checks the required extras
 * and closes the screen if any is missing. initExtraField adds a label and an input for each field
 * according to its type, tagging every input with its field. On OK, validate walks the tagged
 * children and collects the answers. For DONATE activities the lists are forwarded to
 * SelectDonateGroupActivity, and only its successful result closes this screen, with
 * from=FROM_DONATE. Otherwise the lists are returned directly. All date inputs share one
 * DatePickerDialog, which writes into the input tapped last.
 */
package org.galdarix.activitys.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.bean.ActivityApplyExtraField;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ConfigUtil;
import org.galdarix.common.util.DateUtil;
import org.galdarix.common.util.StringUtil;

/**
 * Desp:填写附加信息
 */
public class FillApplyExtraInfoActivity extends BaseActivity {

    /**
     * Put in the "from" extra of the result after a donate group has been picked successfully.
     */
    public static final String     FROM_DONATE = "FROM_DONATE";

    private TextView               fillApplyExtraInfoReturnBtn;
    private LinearLayout           fillApplyExtraInfoBody;
    private Drawable               tipErrorDrawable;
    private DatePickerDialog       datePickerDialog;
    /**
     * The date input tapped last. mDateSetListener writes the chosen date into it.
     */
    private TextView               editDateInput;

    private List<ActivityApplyExtraField> extraFields;
    private String                 subject;
    private Long                   activityId;
    private String                 activityType;

    /**
     * Formats yyyy-MM-dd with zero padding, adding 1 because monthOfYear is 0-based. For example,
     * (2014, 0, 5) becomes "2014-01-05".
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                                                    public void onDateSet(
                                                                            DatePicker view,
                                                                            int year,
                                                                            int monthOfYear,
                                                                            int dayOfMonth) {
                                                                        String date = new StringBuilder().append(
                                                                                year)
                                                                            .append("-")
                                                                            .append(
                                                                                    (monthOfYear + 1) < 10 ? "0"
                                                                                            + (monthOfYear + 1)
                                                                                            : (monthOfYear + 1))
                                                                            .append("-")
                                                                            .append(
                                                                                    (dayOfMonth) < 10 ? "0"
                                                                                            + (dayOfMonth)
                                                                                            : (dayOfMonth)).toString();
                                                                        editDateInput.setText(date);
                                                                    }
                                                                };

    @Override
    public void initView() {
        Intent inIntent = getIntent();
        extraFields = inIntent.getParcelableArrayListExtra("extraFields");
        subject = inIntent.getStringExtra("subject");
        // -1 marks a missing id. The check below then finishes the screen.
        activityId = inIntent.getLongExtra("activityId", -1);
        activityType = inIntent.getStringExtra("activityType");
        // The fields must be non-empty, the subject non-blank and the id present; otherwise
        // nothing is built and the screen closes.
        if (!CollectionUtil.isEmpty(extraFields) && !StringUtil.isBlank(subject)
                && activityId != -1) {
            tipErrorDrawable = this.getResources()
                .getDrawable(R.drawable.tip_error);
            fillApplyExtraInfoReturnBtn = (TextView) findViewById(R.id.fillApplyExtraInfoReturnBtn);
            fillApplyExtraInfoReturnBtn.setText(subject);
            initExtraField();
        }else{
            finish();
        }
    }

    @SuppressLint("NewApi")
    private void initExtraField() {
        fillApplyExtraInfoBody = (LinearLayout) findViewById(R.id.fillApplyExtraInfoBody);
        for (ActivityApplyExtraField field : extraFields) {

            TextView label = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 20, 0, 0);
            label.setLayoutParams(lp);
            label.setText(field.getName());
            fillApplyExtraInfoBody.addView(label);
            List<String> options;
            // Options that cannot be parsed count as none. RADIO and CHECKBOX fields then show
            // only their label, with no inputs.
            try {
                options = ConfigUtil.toList(field.getOptions(), ConfigUtil.ConfigType.String);
            } catch (Exception e) {
                options = new ArrayList<String>();
            }
            boolean hasOption = CollectionUtil.isNotEmpty(options);
            boolean hasDefault = StringUtil.isNotBlank(field.getDefaultValue());
            switch (field.getType()) {

                case TEXT:
                    EditText input = new EditText(this);
                    input.setTag(field);
                    input.setSingleLine(true);
                    input.setHint("请输入" + field.getName());
                    if (hasDefault) {
                        input.setText(field.getDefaultValue());
                    }
                    fillApplyExtraInfoBody.addView(input);
                    break;
                case RADIO:
                    if (hasOption) {
                        RadioGroup rg = new RadioGroup(this);
                        rg.setTag(field);
                        rg.setOrientation(RadioGroup.HORIZONTAL);
                        for (int i = 0; i < options.size(); i++) {
                            String option = options.get(i);
                            RadioButton radio = new RadioButton(this);
                            // Each RadioButton needs an id so the RadioGroup can track which one
                            // is checked. The ids are random values in [0, 100000).
                            radio.setId(new Random().nextInt(100000));
                            radio.setText(option);
                            // The option matching the default is checked, or the first option when
                            // there is no default. With options [A, B], no default checks A,
                            // default "B" checks B, and default "C" checks nothing.
                            if ((hasDefault && field.getDefaultValue()
                                .equals(option))
                                    || (!hasDefault && i == 0)) {
                                radio.setChecked(true);
                            }
                            rg.addView(radio);
                        }
                        fillApplyExtraInfoBody.addView(rg);
                    }
                    break;
                case DATE:
                    TextView dateInput = new TextView(this);
                    dateInput.setTextSize(18);
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParam.setMargins(20, 20, 20, 10);
                    dateInput.setLayoutParams(layoutParam);
                    // setBackground needs API 16, which is why the method suppresses NewApi.
                    dateInput.setBackground(this.getResources()
                        .getDrawable(R.drawable.datepicker_bg));
                    // Date inputs have no id of their own, so their clicks fall to the default
                    // branch of doOnClick.
                    dateInput.setOnClickListener(this);
                    dateInput.setHint("点击选择" + field.getName());
                    dateInput.setTag(field);
                    if (hasDefault) {
                        // Keeps only the text before the first space. For example, "2014-03-02
                        // 10:00" shows as "2014-03-02".
                        dateInput.setText(field.getDefaultValue()
                            .split(" ")[0]);
                    }
                    fillApplyExtraInfoBody.addView(dateInput);
                    break;
                case CHECKBOX:
                    // Adds one checkbox per option, all tagged with the same field. Each checked
                    // box later becomes its own id/value pair.
                    if (hasOption) {
                        for (String option : options) {
                            CheckBox checkbox = new CheckBox(this);
                            checkbox.setText(option);
                            checkbox.setTag(field);
                            if (hasDefault
                                    && field.getDefaultValue()
                                        .equals(option)) {
                                checkbox.setChecked(true);
                            }
                            fillApplyExtraInfoBody.addView(checkbox);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.fillApplyExtraInfoReturnBtn:
                finish();
                break;
            case R.id.fillApplyExtraInfoOKbtn:
                // Parallel lists: entry i of ids belongs to entry i of values.
                List<String> ids = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                if (validate(ids, values)) {
                    Intent data = new Intent();
                    data.putStringArrayListExtra("extraInfoValues", new ArrayList<String>(values));
                    data.putStringArrayListExtra("extraInfoIds", new ArrayList<String>(ids));
                    if ("DONATE".equals(activityType)) {
                        data.setClass(this, SelectDonateGroupActivity.class);
                        data.putExtra("activityId", activityId);
                        // The picked group comes back through onActivityResult with this request
                        // code.
                        startActivityForResult(data, Constants.Extra.APPLY_ACTIVITY_BY_SELECT_DONATE_GROUP);
                    } else {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
                break;
            default:
                // Created once and reused for every date input. It opens on 2014-01-01 (month 0 is
                // January) until a field's text parses to a date.
                if (datePickerDialog == null) {
                    int year = 2014;
                    int month = 0;
                    int day = 1;
                    datePickerDialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
                }
                // Records the target before showing the dialog so the listener writes into this
                // input.
                editDateInput = (TextView) v;
                String text = ((TextView) v).getText()
                    .toString();
                if (StringUtil.isNotBlank(text)) {
                    // If the text does not parse, the dialog keeps whatever date it showed last.
                    Date date = DateUtil.parse(text, "yyyy-MM-dd");
                    if (date != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    }
                }
                datePickerDialog.show();
        }
    }

    private boolean validate(List<String> ids, List<String> values) {
        // Scans the body's children from index 1. Labels carry no tag and are skipped by the null
        // check below.
        for (int i = 1; i < fillApplyExtraInfoBody.getChildCount(); i++) {
            View child = fillApplyExtraInfoBody.getChildAt(i);
            ActivityApplyExtraField field = (ActivityApplyExtraField) child.getTag();
            if (field != null) {
                String value = null;
                // Check order matters: EditText and CheckBox are both TextView subclasses, so the
                // plain TextView branch must come last and is reached only by date inputs.
                if (child instanceof EditText) {
                    value = ((EditText) child).getText()
                        .toString();
                    // A blank text field gets the error icon and validation stops at the first
                    // failure. Fields already passed have their icons cleared.
                    if (StringUtil.isBlank(value)) {
                        ((EditText) child).setCompoundDrawablesWithIntrinsicBounds(null, null,
                                tipErrorDrawable, null);
                        return false;
                    } else {
                        ((EditText) child).setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                null);
                    }
                } else if (child instanceof RadioGroup) {
                    RadioButton rb = (RadioButton) findViewById(((RadioGroup) child)
                        .getCheckedRadioButtonId());
                    // When no button is checked, the field is skipped and adds no pair.
                    if (rb == null) {
                        continue;
                    }
                    value = rb.getText()
                        .toString();
                } else if (child instanceof CheckBox) {
                    // Unchecked boxes contribute nothing. Each checked box adds a pair carrying
                    // the same field id.
                    if (!((CheckBox) child).isChecked()) {
                        continue;
                    }
                    value = ((CheckBox) child).getText()
                        .toString();
                } else if (child instanceof TextView) {
                    value = ((TextView) child).getText()
                        .toString();
                    if (StringUtil.isBlank(value)) {
                        ((TextView) child).setCompoundDrawablesWithIntrinsicBounds(null, null,
                                tipErrorDrawable, null);
                        return false;
                    } else {
                        ((TextView) child).setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                null);
                    }
                }
                ids.add(String.valueOf(field.getId()));
                values.add(value);

            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful donate group selection is handled. A cancel leaves this form open for
        // editing.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.Extra.APPLY_ACTIVITY_BY_SELECT_DONATE_GROUP) {
                Intent intent = new Intent();
                intent.putExtra("from", FROM_DONATE);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_fill_apply_extra_info;
    }

}
