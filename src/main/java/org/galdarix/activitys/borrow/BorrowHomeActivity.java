/*
 * Borrow home screen: it reuses the resource list of DefaultListShareResourceActivity and adds a
 * title-bar dropdown menu. The menu leads to adding a resource, to my borrows and to my lends, and
 * list pages are loaded through BorrowService.query.
 */
package org.galdarix.activitys.borrow;

import android.content.Intent;
import android.view.View;

import org.galdarix.R;
import org.galdarix.service.BorrowService;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.MenuWindow;

public class BorrowHomeActivity extends DefaultListShareResourceActivity{
		private MenuWindow menuWindow;


	@Override
	public void initView() {
		// The menu is built before the base class sets up the list.
		initMenu();
		super.initView();
	}

	protected void initMenu() {
		menuWindow = new MenuWindow(this);
		// Each entry uses its string resource id as the item id, and menuClickListener switches on
		// those same ids.
		menuWindow.addMenuItem("", R.string.add_share_resource, getString(R.string.add_share_resource), menuClickListener);
		menuWindow.addMenuItem("", R.string.borrow_my_borrow, getString(R.string.borrow_my_borrow), menuClickListener);
		menuWindow.addMenuItem("", R.string.borrow_my_lend, getString(R.string.borrow_my_lend), menuClickListener);
		View menu = findViewById(R.id.titleBarMenuBtn);
		menu.setVisibility(View.VISIBLE);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow.showOrDismissAsDropDown(v, "", null);
			}
		});
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.string.add_share_resource:
					Intent it = new Intent(BorrowHomeActivity.this, AddShareResourceActivity.class);
					startActivity(it);
					break;
				case R.string.borrow_my_borrow:
					it = new Intent(BorrowHomeActivity.this, MyBorrowActivity.class);
					startActivity(it);
					break;
				case R.string.borrow_my_lend:
					it = new Intent(BorrowHomeActivity.this, MyLendActivity.class);
					startActivity(it);
					break;
			}
		}
	};

	@Override
	protected boolean isNeedLocate() {
		// Uses the base class's default relocation check unchanged.
		return defaultNeedReLocateCheck();
	}

	@Override
	protected void loadData(int page, LoadCallback callback) {
		// The requested page and the list's callback are passed straight to the borrow query.
		BorrowService.getInstance().query(this, page, callback);
	}

}
