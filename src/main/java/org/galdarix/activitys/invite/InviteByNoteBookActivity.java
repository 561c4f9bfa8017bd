/*
 * Lets the user pick phone contacts and send them an SMS invitation. initView shows a progress
 * dialog and posts loadData 100 ms later. loadData reads all device contacts, drops those whose
 * MD5-hashed number is in ContactManager's list, and sorts the rest by sort key into mItems, which
 * is also the adapter's backing list. A tap toggles a contact in selectItem, and ContentAdapter
 * reads selectItem when binding rows so recycled checkboxes show the right state. The select
 * button collects the chosen numbers and sends one templated message through MailUtil.sendSMS.
 */
package org.galdarix.activitys.invite;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.bean.PhoneContact;
import org.galdarix.common.util.InviteCodeUtil;
import org.galdarix.common.util.MD5;
import org.galdarix.common.util.MailUtil;
import org.galdarix.common.util.PhoneContactUtils;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringMatcher;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.ContactManager;
import org.galdarix.widget.IndexableListView;

public class InviteByNoteBookActivity extends BaseActivity {

	/**
	 * Shared with ContentAdapter as its backing list; list-view positions index straight into it,
	 * so its order is the order shown on screen.
	 */
	private List<PhoneContact> mItems = new ArrayList<PhoneContact>();
	/**
	 * Chosen contacts, matched by PhoneContact equality in contains and remove; kept apart from
	 * the row views because their checkboxes are recycled.
	 */
	private List<PhoneContact> selectItem = new ArrayList<PhoneContact>();
	private IndexableListView mListView;
	private ContentAdapter adapter;
	private ProgressDialog pd;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The checkbox's current state decides which way the toggle goes, so it must agree
			// with selectItem; fillItem keeps them aligned on every bind.
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
			if (cb.isChecked()) {
				selectItem.remove(mItems.get(position));
				cb.setChecked(false);
			} else {
				selectItem.add(mItems.get(position));
				cb.setChecked(true);
			}

		}
	};

	@Override
	public void initView() {
		pd = new ProgressDialog(this);
		pd.setTitle("加载联系人中…");
		pd.show();
		findViewById(R.id.contact_return_btn).setOnClickListener(this);
		findViewById(R.id.contactSelectBtn).setOnClickListener(this);
		adapter = new ContentAdapter(this, android.R.layout.simple_list_item_1,
				mItems);
		mListView = (IndexableListView) findViewById(R.id.listview);
		mListView.setAdapter(adapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(itemClickListener);
		// Handler() binds to the current (main) thread's looper, so loadData still runs on the UI
		// thread; the delay only lets initView return and the dialog appear first.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				loadData();
			}
		}, 100);
	}

	private void loadData() {
		mItems.clear();
		adapter.clear();
		List<PhoneContact> rmList = PhoneContactUtils.getAllContact(this);
		List<String> md5MobileList = ContactManager.getInstance(getApplication()).listMD5Mobile();
		// A HashSet makes each contact check a hash lookup instead of a scan of the whole hash
		// list.
		Set<String> set = new HashSet<String>();
		set.addAll(md5MobileList);
		for(PhoneContact pc: rmList){
			// A contact is kept only when the MD5 of its number is absent from the set; contacts
			// sharing a number each stay as separate rows.
			if(!set.contains(MD5.hash(pc.getPhoneNum()))){
				mItems.add(pc);
			}
		}
		Collections.sort(mItems, new Comparator<PhoneContact>() {
			@Override
			public int compare(PhoneContact lhs, PhoneContact rhs) {
				// Sorting by sort key puts each letter's contacts together, so
				// getPositionForSection's first match is the start of that letter's block.
				return lhs.getSortKey().compareTo(rhs.getSortKey());
			}
		});
		pd.dismiss();
		// mItems is the adapter's backing list, so it already holds the contacts
		adapter.notifyDataSetChanged();
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.contact_return_btn:
			finish();
			break;
		case R.id.contactSelectBtn:
			// With nothing chosen only a toast is shown and no SMS is sent.
			if(selectItem.size() < 1){
				Toast.makeText(this, "请至少选择1个联系人", Toast.LENGTH_LONG).show();
				break;
			}
			List<String> numberList = new ArrayList<String>();
			for(PhoneContact pc:selectItem){
				numberList.add(pc.getPhoneNum());
			}
			String msgTemplate = getString(R.string.inviteMessageTemplate);
			// The template's "1$" marker becomes the current user's name and "2$" the user's id
			// passed through InviteCodeUtil.encrypt; every recipient gets the same text.
			msgTemplate = msgTemplate.replace("1$", SharePreferenceUtil.getInstance(getApplication()).getCurrentUser().getUserName());
			msgTemplate = msgTemplate.replace("2$", InviteCodeUtil.encrypt(SharePreferenceUtil.getInstance(getApplication()).getCurrentUser().getId()));
			MailUtil.sendSMS(mContext, numberList, msgTemplate);
			break;
		default:
			break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_invite_from_notebook;
	}

	/**
	 * Binds contacts to checkbox rows and supplies the "#" plus A–Z index that IndexableListView
	 * shows.
	 */
	private class ContentAdapter extends ArrayAdapter<PhoneContact> implements
			SectionIndexer {

		/**
		 * Index 0 is "#" for digits and indexes 1–26 are the letters; getSections and
		 * getPositionForSection both index into this string.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public ContentAdapter(Context context, int textViewResourceId,
				List<PhoneContact> objects) {
			super(context, textViewResourceId, objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated; recycled ones are refilled, so fillItem must set every
			// field including the checkbox.
			if (convertView == null) {
				convertView = createItemView();
			}
			fillItem(convertView, getItem(position));
			return convertView;
		}

		private void fillItem(View convertView, PhoneContact item) {
			WidgetUtil.setText(convertView, R.id.inviteFriendName,
					item.getName());
			WidgetUtil.setText(convertView, R.id.inviteFriendNum,
					item.getPhoneNum());
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox);
			if (selectItem.contains(item)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		}

		private View createItemView() {
			View vg = getLayoutInflater().inflate(
					R.layout.list_item_select_invite_from_notebook, null);
			return vg;
		}

		@Override
		public int getPositionForSection(int section) {
			// Walks from the requested section down toward "#" and returns the first row whose
			// sort key starts with that section's character, so an empty section jumps to the
			// nearest earlier non-empty one: with no C contacts, section 3 lands on the first B
			// row. Section 0 instead matches keys starting with any digit 0–9. If nothing matches,
			// row 0 is returned.
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {// #
							if (StringMatcher.match(
									String.valueOf(getItem(j).getSortKey()
											.charAt(0)), String.valueOf(k))) {
								return j;
							}
						}
					} else {
						if (StringMatcher.match(
								String.valueOf(getItem(j).getSortKey()
										.charAt(0)),
								String.valueOf(mSections.charAt(i)))) {
							return j;
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		@Override
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

	}
}
