/*
 * Lets the user tick contacts, grouped by the uppercased first letter into an always-expanded list
 * with a letter sidebar, and returns the chosen ids and names to the caller. initView reads the
 * intent extras that decide which contacts load and how many may be picked, then fills contactMap
 * and letters. The adapter, the checkbox listener and the sidebar all read these two fields, so a
 * group position is always an index into letters. Each tick or untick updates onSelectMap, and
 * confirmContact checks its size before setting the result.
 */
package org.galdarix.activitys.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.ContactManager;
import org.galdarix.view.LetterAssortView;

/**
 * 通讯录选择人员(可限制人数)
 * 传入SELECT_LIMIT参数表明人数限制,默认不限制
 * 传入CONTACTS_FILTER参数过滤已选择人员
 *
 */
public class SelectContactActivity extends BaseActivity {
	
	/**
	 * Intent extra key for the maximum number of contacts, read as an int; a missing or 0 value
	 * means no limit.
	 */
	public static final String SELECT_LIMIT = "SELECT_LIMIT";

	/**
	 * Intent extra key for a list of contact ids to leave out, used only when neither
	 * INCLUDE_CONTACTS nor NO_FILTER applies.
	 */
	public static final String CONTACTS_FILTER = "CONTACTS_FILTER";
	
	// 限定返回的contactId
	public static final String INCLUDE_CONTACTS = "INCLUDE_CONTACTS";
	
	// 解除过滤
	public static final String NO_FILTER="NO_FILTER";
	
	/**
	 * 0 means unlimited; the limit is checked only on confirm, not while boxes are ticked.
	 */
	private int selectLimit = 0;
	
	private List<String> contactsFilter;
	
	private List<String> includeContacts;
	
	private boolean noFilter = false;
	
	private TextView cancelButton;
	private View confirmBtn;
	private TextView selectContactCountText;  // 已选择xx人
	private ExpandableListView contactListView;
	private LetterAssortView letterAssortView;
	
	/**
	 * TreeMap keeps the letter keys sorted, so "A" comes before "B" in the group order.
	 */
	private Map<String, List<UserInfo>> contactMap = new TreeMap<String, List<UserInfo>>();
	private List<String> letters = new ArrayList<String>(); 
	
	/**
	 * Keyed by contact id, so ticking the same contact twice keeps one entry.
	 */
	private Map<Long, UserInfo> onSelectMap = new HashMap<Long, UserInfo>();
	
	private ContactListAdapter adapter;
	
	private CompoundButton.OnCheckedChangeListener onUserCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag has the form "group-child"; for example "2-5" resolves to the sixth contact
			// under the third entry of letters.
			String[] tag = buttonView.getTag().toString().split("-");
			UserInfo contact = contactMap.get(letters.get(Integer.valueOf(tag[0]))).get(Integer.valueOf(tag[1]));
			contact.setUiChecked(isChecked);
			
			if (isChecked) {
				// These early returns make rebinding harmless: when getChildView calls setChecked
				// on a recycled row, the map already matches and the label is left alone.
				if (onSelectMap.containsKey(contact.getId())) {
					return;
				}
				onSelectMap.put(contact.getId(), contact);
			} else {
				if (!onSelectMap.containsKey(contact.getId())) {
					return;
				}
				onSelectMap.remove(contact.getId());
			}
			int count = onSelectMap.size();
			// With a limit of 5 and two ticked, the label reads "( 2/5 )"; with no limit, it shows
			// the count after the 已选 prefix.
			String label = selectLimit == 0 ? "已选" + count : "( "+ count + "/" + selectLimit +" )";
			selectContactCountText.setText(label);
		}
	};
	
	@Override
	public void initView() {
		Intent intent = getIntent();
		selectLimit = intent.getIntExtra(SELECT_LIMIT, 0);
		contactsFilter = intent.getStringArrayListExtra(CONTACTS_FILTER);
		includeContacts = intent.getStringArrayListExtra(INCLUDE_CONTACTS);
		noFilter=intent.getBooleanExtra(NO_FILTER, false);
		
		selectContactCountText = (TextView) findViewById(R.id.select_contact_count_text);
		// Before any tick, a limit of 5 shows "( 0 /5 )" and no limit shows an empty label.
		selectContactCountText.setText(selectLimit == 0 ? "" : "( 0 /" + selectLimit + " )");
		contactListView = (ExpandableListView) findViewById(R.id.contact_list_view);
		letterAssortView = (LetterAssortView) findViewById(R.id.letter_assort);
		
		confirmBtn = findViewById(R.id.contactSelectBtn);
		confirmBtn.setOnClickListener(this);
		
		cancelButton = (TextView) findViewById(R.id.contact_return_btn);
		cancelButton.setOnClickListener(this);
		
		adapter = new ContactListAdapter(this);
		contactListView.setAdapter(adapter);
		contactListView.setGroupIndicator(null);  // 去除默认的组指示图标
		contactListView.setSelector(new ColorDrawable(0));
		contactListView.setVerticalScrollBarEnabled(false);

		// 禁止点击ExpandableListView的group时自动收缩
		contactListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the group click, so groups never collapse after being
				// expanded at the end of initView.
				return true;
			}
		});
		
		// child被点击是改变CheckBox状态
		contactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
				// Toggling the box fires onUserCheckedChangeListener, which updates the selection.
				// Returning false leaves the click unconsumed.
				cb.setChecked(!cb.isChecked()); 
				return false;
			}
		});
		
		letterAssortView.setOnTouchLetterListener(new LetterAssortView.OnTouchLetterListener() {
			// The popup layout is inflated once, when the listener is created, and reused for
			// every letter touch.
			private LayoutInflater inflater = LayoutInflater.from(mContext);
			private View layoutView = inflater.inflate(R.layout.dialog_contact, null);
			private PopupWindow popupWindow;
			private TextView dialogLetter = (TextView) layoutView.findViewById(R.id.dialog_letter);
		
			@Override
			public void onTouchUP() {
				if (popupWindow != null) { popupWindow.dismiss(); }
				popupWindow = null;
			}
			
			@Override
			public void onTouch(char c) {
				// scroll to target
				int index = letters.indexOf(String.valueOf(c));
				// A letter with no contacts leaves the scroll position alone but still shows in
				// the popup.
				if (index != -1) {
					contactListView.setSelectedGroup(index);
				}
				
				// One popup per gesture: it is created on the first touch, reused while dragging,
				// and dismissed and cleared in onTouchUP. It is 160 by 160 pixels, centered over
				// the window.
				if (popupWindow == null) {
					popupWindow = new PopupWindow(layoutView, 160, 160, false);
					popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
				dialogLetter.setText(String.valueOf(c));
			}
		});
		
		ContactManager manager = ContactManager.getInstance(application);
		List<UserInfo> contacts=null;
		// INCLUDE_CONTACTS, when present, takes priority over both NO_FILTER and CONTACTS_FILTER.
		if (includeContacts==null) { //未限定contacts
			if (noFilter) {
				contacts = manager.list();
			} else {
				contacts = manager.findByIdsNotIn(contactsFilter);
			}
		}else{
			contacts = manager.findByIds(includeContacts);			
		}
		if (contacts != null) {
			for (UserInfo contact : contacts) {
				// Locale.US uppercases the same way whatever the device locale, so "a" and "A"
				// share one group.
				String letter = contact.getLetter().toUpperCase(Locale.US);
				List<UserInfo> tmpList = contactMap.get(letter);
				if (tmpList == null) {
					tmpList = new ArrayList<UserInfo>();
					contactMap.put(letter, tmpList);
				}
				tmpList.add(contact);
			}
			// This is rebuilt only after every contact is grouped, so positions match contactMap's
			// sorted keys. The adapter reads this field directly on each call.
			letters = new LinkedList<String>(contactMap.keySet());
			int groupSize = letters.size();
			for (int idx = 0; idx < groupSize; idx++) {
				contactListView.expandGroup(idx);
			}
		}
	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.contact_return_btn:
			finish();
			break;
		case R.id.contactSelectBtn:
			confirmContact();
			break;
		}
	}

	private void confirmContact() {
		// At least one contact must be ticked before anything is returned.
		if (onSelectMap.isEmpty()) {
			ToastUtil.showToast(this, getString(R.string.tip_select_min_limit));
			return;
		}
		// With a limit of 3, three ticks pass; four show the max-limit tip with "?" replaced by 3.
		if (selectLimit == 0 || onSelectMap.size() <= selectLimit){
			StringBuilder names = new StringBuilder();
			ArrayList<String> idList=new ArrayList<String>();
			for (UserInfo contact : onSelectMap.values()) {
				// Each name is followed by " ; ", so two contacts give "A ; B ; ". The order
				// follows HashMap iteration and is not fixed.
				names.append(contact.getUserName()).append(" ; ");
				idList.add(contact.getId().toString());
			}
			// The result reuses the launching intent, so its original extras go back alongside
			// idList and contacterNames.
			Intent intent=getIntent();
			intent.putStringArrayListExtra("idList", idList);
			intent.putExtra("contacterNames", names.toString());
			setResult(RESULT_OK,intent);
			finish();
		} else {
			String tip=getString(R.string.tip_select_max_limit).replace("?", selectLimit+"");
			ToastUtil.showToast(this, tip);
		}
	}
	  
	@Override
	protected int getContentView() {
		return R.layout.activity_contact;
	}
	
	private class ContactListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		
		public ContactListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public Object getChild(int groupPosition, int childPosition) {
			// The group position maps through letters to a key, and the child position then
			// indexes that letter's list.
			return contactMap.get(letters.get(groupPosition)).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// view holder
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view;
			ChildPlaceHolder holder;
			// A recycled row already holds its ChildPlaceHolder in its tag, so findViewById runs
			// only for freshly inflated rows.
			if(convertView==null){
				view = inflater.inflate(R.layout.fragment_contact_item,null);
				holder = new ChildPlaceHolder();
				holder.nickname = (TextView) view.findViewById(R.id.nickname);
				holder.portrait = (ImageView) view.findViewById(R.id.portrait);
				holder.cb = (CheckBox) view.findViewById(R.id.checkbox);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ChildPlaceHolder) view.getTag();
			}
			UserInfo contact = (UserInfo) getChild(groupPosition, childPosition);
			holder.nickname.setText(contact.getUserName());
			YGMApplication.displayIcon(ImageUtil.getImageUrl(contact.getIconId(), "_160x160", SelectContactActivity.this), holder.portrait);
			// The tag is set before the listener and setChecked. Any callback fired here then
			// resolves to this row's contact, not the one the recycled view last showed.
			holder.cb.setTag(groupPosition + "-" + childPosition);
			holder.cb.setOnCheckedChangeListener(onUserCheckedChangeListener);
			// The checked state comes from UserInfo because a recycled CheckBox still carries the
			// previous row's state.
			holder.cb.setChecked(contact.isUiChecked());
			return view;
		}
		
		public int getChildrenCount(int groupPosition) { return contactMap.get(letters.get(groupPosition)).size(); }

		public Object getGroup(int groupPosition) { return contactMap.get(letters.get(groupPosition)); }

		public int getGroupCount() { return letters.size(); }

		public long getGroupId(int groupPosition) { return groupPosition; }

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Group views are reused as they are; only the letter text is refreshed.
				convertView = inflater.inflate(R.layout.fragment_contact_group_item, null);
			}
			TextView letter = (TextView) convertView.findViewById(R.id.letter);
			letter.setText(letters.get(groupPosition));
			return convertView;
		}

		public boolean hasStableIds() { return true; }

		public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
		
		class ChildPlaceHolder{
			TextView nickname;
			CheckBox cb;
			ImageView portrait;
		}
	}
	
}
