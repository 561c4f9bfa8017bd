/*
 * Shows a static donation information screen whose only handled control is the cancel button,
 * which finishes the activity; getContentView supplies its layout.
 */
package org.galdarix.activitys.group;

import android.view.View;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;

public class DonateInfoActivity extends BaseActivity{
    @Override
    public void initView() {
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    @Override
    public void doOnClick(View view) {
        switch (view.getId()){
            case R.id.cancel_btn:
                finish();
                break;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_group_denoate_info;
    }
}
