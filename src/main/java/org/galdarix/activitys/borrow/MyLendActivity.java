/*
 * Lists the resources the current user shares, reusing the parent activity's list handling and
 * adding a title-bar button that opens AddShareResourceActivity. Only the first page is queried.
 */
package org.galdarix.activitys.borrow;

import android.content.Intent;
import android.view.View;

import org.galdarix.R;
import org.galdarix.service.BorrowService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class MyLendActivity extends DefaultListShareResourceActivity {

    @Override
    protected String getActivityTitle() {
        return getString(R.string.borrow_my_share);
    }

    @Override
    public void initView() {
        super.initView();
        showTitleBarAddBtn();
    }

    @Override
    protected void onTitleBarAddBtnClicked(View view) {
        Intent it = new Intent(this, AddShareResourceActivity.class);
        startActivity(it);
    }

    @Override
    protected void loadData(int page, LoadCallback callback) {
        // Page 0 or 1 goes to the service; later pages report SUCCESS at once with no data, so
        // nothing more loads.
        if (page < 2) {
            BorrowService.getInstance().queryMyLend(this, page, callback);
        } else {
            callback.execute(CallbackResult.SUCCESS);
        }
    }
}
