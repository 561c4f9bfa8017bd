/*
 * Shows the members of one group, picked by the intent's communityId, in an expandable list
 * grouped by upper-cased first letter. The list starts with a blank placeholder group, a letter
 * index bar jumps between groups, and typing in the search box swaps in a single result group.
 * initData loads members through GroupMemberService, rebuilds membersMap, letters, members and
 * filters, and hands them to the adapter. Each successful set-admin, kick-out or invite request
 * calls initData again. When the member flagged as me is an admin or master, other non-master rows
 * get checkboxes. Checked ids collect in selects and as avatars in a horizontal strip, and
 * clearManagerContainer resets that state.
 */
package org.galdarix.activitys.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.bean.GroupMember;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.GroupMemberService;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.LetterAssortView;

/**
 * 群成员Activity
 */
public class GroupMemberActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
		LetterAssortView.OnTouchLetterListener, AbsListView.OnScrollListener, TextWatcher,
		CompoundButton.OnCheckedChangeListener, Animation.AnimationListener {

	/**
	 * Runs a 300 ms fade on an avatar tapped in the selected strip. The view is removed by a
	 * postDelayed of the same 300 ms, because the animation listener methods are empty.
	 */
	private Animation fadeOut;

	/** 要显示的群成员 */
	private Map<String, List<GroupMember>> membersMap = new HashMap<String, List<GroupMember>>();

	/** 所有成员的首字母. */
	private List<String> letters = new ArrayList<String>();

	/** 所有成员. */
	private List<GroupMember> members = new ArrayList<GroupMember>();

	/**
	 * Holds the user ids of all loaded members as strings, passed to SelectContactActivity as
	 * CONTACTS_FILTER when inviting.
	 */
	private ArrayList<String> filters = new ArrayList<String>();

	/**
	 * Holds the ids from getId (not user ids) of members checked for a bulk action;
	 * onCheckedChanged adds an id only if it is absent.
	 */
	private List<Long> selects = new ArrayList<Long>();

	/**
	 * Set in initView to 50dp converted to pixels; onScroll compares the second visible row's top
	 * against it.
	 */
	private float padding = 0f;

	/**
	 * A null value finishes the activity in initView before any view is bound.
	 */
	private Long communityId;

	/**
	 * Set only when a loaded member reports isMe, which also reveals the invite button; it decides
	 * whether any checkbox is shown.
	 */
	private GroupMember operator;

	private groupMembersAdapter adapter;

	/* Views */
	private ProgressDialog pd;
	private EditText groupMemberSearchText;
	private View groupMemberBorder;
	private ExpandableListView groupMemberList;
	private TextView groupMemberInviteBtn;
	private TextView groupMemberReturnBtn;
	private LetterAssortView letterAssortView;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private TextView letterView;
	private View letterDialog;

	private TextView groupMemberNoresult;

	private LinearLayout groupMemberManagerContainer;

	private HorizontalScrollView groupMemberSelectedScroll;

	private LinearLayout groupMemberSelectedContainer;

	private TextView groupMemberSetAdminBtn;
	private TextView groupMemberKickoutBtn;
	private TextView groupMemberGiveupBtn;

	/* Service */
	private GroupMemberService memberService;
	/**
	 * Matched in onActivityResult to recognise the result of SelectContactActivity.
	 */
	private static final int INVITE_MEMBER_REQUEST_CODE = 100;

	@Override
	protected int getContentView() {
		return R.layout.activity_group_member;
	}

	@Override
	public void initView() {

		// Without a communityId there is nothing to load, so the activity closes instead of
		// building views.
		communityId = (Long) getIntent().getSerializableExtra("communityId");
		if (communityId == null) {
			finish();
		} else {
			inflater = LayoutInflater.from(mContext);
			memberService = GroupMemberService.getInstance();
			groupMemberList = (ExpandableListView) findViewById(R.id.group_member_list);
			letterAssortView = (LetterAssortView) findViewById(R.id.letter_assort);

			groupMemberReturnBtn = (TextView) findViewById(R.id.group_member_return_btn);
			groupMemberReturnBtn.setOnClickListener(this);

			groupMemberInviteBtn = (TextView) findViewById(R.id.group_member_invite_btn);
			groupMemberInviteBtn.setOnClickListener(this);

			letterAssortView.setOnTouchLetterListener(this);

			letterDialog = inflater.inflate(R.layout.dialog_contact, null);
			letterView = (TextView) letterDialog.findViewById(R.id.dialog_letter);

			groupMemberSearchText = (EditText) findViewById(R.id.group_member_search_text);
			groupMemberBorder = findViewById(R.id.group_member_border);
			groupMemberSearchText.addTextChangedListener(this);

			groupMemberNoresult = (TextView) findViewById(R.id.group_member_noresult);

			groupMemberSelectedContainer = (LinearLayout) findViewById(R.id.group_member_selected_container);
			groupMemberSelectedScroll = (HorizontalScrollView) findViewById(R.id.group_member_selected_scroll);
			groupMemberSelectedScroll.setHorizontalScrollBarEnabled(false);
			groupMemberManagerContainer = (LinearLayout) findViewById(R.id.group_member_manager_container);

			groupMemberSetAdminBtn = (TextView) findViewById(R.id.group_member_set_admin_btn);
			groupMemberSetAdminBtn.setOnClickListener(this);
			groupMemberKickoutBtn = (TextView) findViewById(R.id.group_member_kickout_btn);
			groupMemberKickoutBtn.setOnClickListener(this);
			groupMemberGiveupBtn = (TextView) findViewById(R.id.group_member_giveup_btn);
			groupMemberGiveupBtn.setOnClickListener(this);

			fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setStartOffset(0);
			fadeOut.setDuration(300);
			fadeOut.setAnimationListener(this);

			adapter = new groupMembersAdapter(membersMap, letters);
			groupMemberList.setAdapter(adapter);
			groupMemberList.setGroupIndicator(null);
			// ColorDrawable(0) is fully transparent, so tapped rows show no highlight.
			groupMemberList.setSelector(new ColorDrawable(0));
			groupMemberList.setVerticalScrollBarEnabled(false);

			groupMemberList.setOnGroupClickListener(this);
			groupMemberList.setOnChildClickListener(this);
			groupMemberList.setOnScrollListener(this);

			padding = WidgetUtil.dp2Px(this, 50);

			// The dialog is shown before the request and dismissed first thing in its callback,
			// whatever the result.
			pd = new ProgressDialog(this);
			pd.setMessage("请稍后...");
			pd.show();
			initData();
		}

	}

	/**
	 * 请求任务和数据初始化
	 */
	private void initData() {

		// All list state is rebuilt inside this callback, so callers only need to call initData
		// again to refresh.
		memberService.findGroupMembers(this, communityId, new LoadCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public void execute(CallbackResult result, Object... obj) {
				pd.dismiss();
				// 如果请求成功，且获取到数据
				if (result == CallbackResult.SUCCESS && obj.length != 0 && obj[0] != null) {
					// 清除数据和留空
					membersMap.clear();
					// The shared lists are emptied in place because the adapter holds the same
					// membersMap and letters objects.
					letters.clear();
					members.clear();
					filters.clear();
					// 获取服务端返回数据
					members = (List<GroupMember>) obj[0];
					// 做整理,分字母分组
					if (!CollectionUtil.isEmpty(members)) {
						// Groups members by first letter: letters "a", "B", "a" give letters [A,
						// B] and a map where A holds two members and B holds one.
						for (GroupMember member : members) {
							filters.add(String.valueOf(member.getUserId()));
							// Locale.US keeps the upper-casing independent of the device locale.
							String letter = member.getLetter().toUpperCase(Locale.US);
							// The first occurrence of a letter adds it to letters, so each key
							// appears there exactly once.
							if (!membersMap.containsKey(letter)) {
								letters.add(letter);
								membersMap.put(letter, new ArrayList<GroupMember>());
							}
							membersMap.get(letter).add(member);
							if (member.isMe()) {
								operator = member;
							}
						}
						if (operator != null) {
							groupMemberInviteBtn.setVisibility(View.VISIBLE);
						}
						// The adapter indexes groups through letters, so sorting it orders the
						// groups; the map's own order does not matter.
						Collections.sort(letters);
						// Passes the same objects the adapter already holds, so this refreshes the
						// list and expands every group.
						adapter.notifyChanged(membersMap, letters);
					}
				}
			}
		});

	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.group_member_return_btn:
			finish();
			break;
		case R.id.group_member_invite_btn: {
			Intent intent = new Intent(this, SelectContactActivity.class);
			// Passes the current members' user ids to the contact picker under CONTACTS_FILTER.
			intent.putStringArrayListExtra("CONTACTS_FILTER", filters);
			startActivityForResult(intent, INVITE_MEMBER_REQUEST_CODE);
			break;
		}
		// 设置为管理员
		case R.id.group_member_set_admin_btn:
			// selects is copied because clearManagerContainer empties it right after this call,
			// before the request answers.
			memberService.updateMember(this, communityId, new ArrayList<Long>(selects), new LoadCallback() {
				public void execute(CallbackResult result, Object... objs) {
					if (result == CallbackResult.SUCCESS) {
						initData();
					}
				}
			});
			// The selection is cleared at once rather than on the result; the list reloads only on
			// success.
			clearManagerContainer();
			break;
		// 踢出群
		case R.id.group_member_kickout_btn:
			// Same copy-then-clear pattern as set-admin, with false passed as the service's flag.
			memberService.kickoutGroupMember(this, communityId, new ArrayList<Long>(selects), false, new LoadCallback() {
				public void execute(CallbackResult result, Object... objs) {
					if (result == CallbackResult.SUCCESS) {
						initData();
					}
				}
			});
			clearManagerContainer();
			break;
		// 取消所有操作
		case R.id.group_member_giveup_btn:
			clearManagerContainer();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK result for the invite request code is handled; member ids come back in the
		// idList extra.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case (INVITE_MEMBER_REQUEST_CODE): {
				List<String> ids = intent.getStringArrayListExtra("idList");
				// An empty id list sends no invite request.
				if (CollectionUtil.isNotEmpty(ids)) {
					memberService.inviteGroupMember(this, communityId, ids, new LoadCallback() {

						@Override
						public void execute(CallbackResult result, Object... obj) {
							if (result == CallbackResult.SUCCESS) {
								initData();
							}
						}
					});
				}
				break;
			}
			}
		}
	}

	/**
	 * 清空操作区
	 */
	private void clearManagerContainer() {
		// Hides the action bar, forgets every selected id and removes all avatars from the strip
		// together, so the three never disagree.
		groupMemberManagerContainer.setVisibility(View.GONE);
		selects.clear();
		groupMemberSelectedContainer.removeAllViews();
	}

	/**
	 * 显示操作区
	 */
	private void showManagerContainer() {
		groupMemberManagerContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * 组下的item被点击触发
	 */
	public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
		// 跳转至成员详细页面
		Intent intent = new Intent(this, ViewUserActivity.class);
		// The row tag is the holder set in getChildView, and the checkbox tag is the member, set
		// for every child row even when the checkbox is hidden.
		ChildPlaceHolder holder = (ChildPlaceHolder) view.getTag();
		GroupMember member = (GroupMember) holder.memberCb.getTag();
		if (member != null) {
			intent.putExtra("userId", member.getUserId());
			this.startActivity(intent);
		}
		return false;
	}

	/**
	 * 分组被点击触发
	 */
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true consumes group clicks, so letter headers cannot be collapsed;
		// notifyChanged expands them instead.
		return true;
	}

	/**
	 * Group 0 is a blank placeholder, and group i from 1 upward shows letters.get(i - 1). Example:
	 * letters [A, B] give three groups, where group 2 is B with membersMap.get("B") as its
	 * children.
	 */
	private class groupMembersAdapter extends BaseExpandableListAdapter {

		private Map<String, List<GroupMember>> membersMap;

		private List<String> letters;

		public groupMembersAdapter(Map<String, List<GroupMember>> membersMap, List<String> letters) {
			this.membersMap = membersMap;
			this.letters = letters;
		}

		/**
		 * Swaps in new data and re-expands every group, since groups cannot be expanded by
		 * tapping.
		 */
		public void notifyChanged(Map<String, List<GroupMember>> membersMap, List<String> letters) {
			this.membersMap = membersMap;
			this.letters = letters;
			notifyDataSetChanged();
			for (int i = 0; i < getGroupCount(); i++) {
				groupMemberList.expandGroup(i);
			}
		}

		/** 留白组和显示组两种类型 */
		@Override
		public int getGroupTypeCount() {
			// Two group types keep the placeholder layout and the letter header layout from being
			// recycled into each other.
			return 2;
		}

		/** 判断分组类型 */
		@Override
		public int getGroupType(int groupPosition) {
			return (groupPosition == 0) ? 0 : 1;
		}

		/** 留白组和显示组 */
		@Override
		public int getGroupCount() {
			// The extra group is the placeholder at position 0.
			return membersMap.size() + 1;
		}

		/** 留白组无子项,显示组由成员项组成 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return (groupPosition == 0) ? 0 : membersMap.get(getGroup(groupPosition)).size();
		}

		/** 留白组或分组首字母项，没有相关数据 */
		@Override
		public Object getGroup(int groupPosition) {
			return (groupPosition == 0) ? null : letters.get(groupPosition - 1);
		}

		/** 留白组或成员项，没有相关项 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (groupPosition == 0) ? null : membersMap.get(getGroup(groupPosition)).get(childPosition);
		}

		/** 同上 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/** 同上 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/** 有相关id? */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/** 获取组视图 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Recycled views come back per group type, so the layout is chosen only when
			// inflating.
			if (convertView == null) {
				if (groupPosition == 0) {
					convertView = inflater.inflate(R.layout.fragment_group_place_holder, null);
				} else {
					convertView = inflater.inflate(R.layout.fragment_contact_group_item, null);
				}
			}
			if (groupPosition != 0) {
				TextView letter = (TextView) convertView.findViewById(R.id.letter);
				letter.setText(StringUtil.notNullString(getGroup(groupPosition)));
			}
			return convertView;
		}

		/** 获取项视图 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// The holder is cached in the row tag so recycled rows skip findViewById.
			ChildPlaceHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_group_member_item, null);
				holder = new ChildPlaceHolder();
				holder.memberAuth = (TextView) convertView.findViewById(R.id.memberAuth);
				holder.memberIcon = (ImageView) convertView.findViewById(R.id.memberIcon);
				holder.memberName = (TextView) convertView.findViewById(R.id.memberName);
				holder.memberCb = (CheckBox) convertView.findViewById(R.id.memberCb);
				convertView.setTag(holder);
			} else {
				holder = (ChildPlaceHolder) convertView.getTag();
			}

			GroupMember member = (GroupMember) getChild(groupPosition, childPosition);
			String auth = member.getAuth();
			// ADMIN shows 管理员, MASTER shows 群主, and any other auth value shows an empty label.
			holder.memberAuth.setText("ADMIN".equals(auth) ? "管理员" : ("MASTER".equals(auth) ? "群主" : ""));

			// 获取用户头像
			String iconId = member.getIconId();
			// Requests the icon with the "_42x42" suffix, the same size as the avatars in the
			// selected strip.
			YGMApplication.displayIcon(ImageUtil.getImageUrl(iconId, "_42x42", GroupMemberActivity.this), holder.memberIcon);
			holder.memberName.setText(StringUtil.notNullString(member.getAliasName()));

			// 判断是否满足管理权限
			boolean isManager = (operator != null && ("ADMIN".equals(operator.getAuth()) || "MASTER".equals(operator.getAuth()))) ? true : false;
			// 判断该成员是否可被管理(非自己且非群主)
			boolean isAuthEnough = (operator != null && !member.getId().equals(operator.getId()) && !"MASTER".equals(auth)) ? true : false;
			// 挨个判断当前成员的框框该不该显示
			boolean canManager = (isManager && isAuthEnough) ? true : false;
			// 不满足权限的话，隐藏选择框
			holder.memberCb.setVisibility(canManager ? View.VISIBLE : View.INVISIBLE);
			// The member tag is what onChildClick, onCheckedChanged and the strip's
			// findViewWithTag look up.
			holder.memberCb.setTag(member);
			// 如果该显示的话
			if (canManager) {
				// 设置选择监听
				holder.memberCb.setOnCheckedChangeListener(GroupMemberActivity.this);
				// 判断是否是已选定的人
				holder.memberCb.setChecked(selects.contains(member.getId()));
			}

			return convertView;
		}

		/** 是否子成员可选? */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for onChildClick to open the member's page.
			return true;
		}
	}

	class ChildPlaceHolder {
		TextView memberAuth;
		ImageView memberIcon;
		TextView memberName;
		CheckBox memberCb;
	}

	/**
	 * 索引变化监听
	 */
	@Override
	public void onTouch(char s) {

		// letters holds upper-case strings, so the touched char must match exactly. The +1 skips
		// the placeholder, so letters [A, C] and a touch on C select group 2.
		int index = letters.indexOf(Character.toString(s));
		if (index != -1) {
			groupMemberList.setSelectedGroup(index + 1);
		}
		// One popup is created per touch sequence and reused for later letters until onTouchUP. It
		// is 160 by 160 pixels and centred on the window.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(letterDialog, 160, 160, false);
			popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
		letterView.setText(String.valueOf(s));
	}

	/**
	 * 取消索引监听
	 */
	@Override
	public void onTouchUP() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		// Reset to null so the next touch creates and shows a fresh popup.
		popupWindow = null;
	}

	/**
	 * 滚动时的回调
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Hides the border while the second visible child's top is more than padding below the
		// list top, and shows it once that row scrolls up past it.
		if (groupMemberBorder != null && view.getChildAt(1) != null)
			groupMemberBorder.setVisibility((view.getChildAt(1).getTop() > padding) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * 搜索栏变化追踪事件
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Search only replaces the adapter's data, not membersMap or letters, so clearing the text
		// restores the full grouped list.
		String text = s.toString();
		if (!StringUtil.isEmpty(text)) {
			letterAssortView.setVisibility(View.INVISIBLE);
			List<String> perhaps = new ArrayList<String>();
			// The label serves as both the group's letter and its map key, so getGroup and
			// getChildrenCount resolve it like a real letter.
			perhaps.add("搜索结果");
			Map<String, List<GroupMember>> contacts = new HashMap<String, List<GroupMember>>();
			List<GroupMember> mems = new ArrayList<GroupMember>();
			contacts.put("搜索结果", mems);

			for (GroupMember member : members) {
				// A member matches if the text equals its raw letter exactly (not upper-cased) or
				// appears anywhere in its alias.
				if (text.equals(member.getLetter()) || member.getAliasName().contains(text)) {
					mems.add(member);
				}
			}
			adapter.notifyChanged(contacts, perhaps);

			// Shows the no-result text only when nothing matched.
			groupMemberNoresult.setVisibility(CollectionUtil.isEmpty(mems) ? View.VISIBLE : View.INVISIBLE);
		} else {
			letterAssortView.setVisibility(View.VISIBLE);
			groupMemberNoresult.setVisibility(View.INVISIBLE);
			adapter.notifyChanged(membersMap, letters);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// The tag is the member set in getChildView.
		GroupMember member = (GroupMember) view.getTag();
		if (isChecked) {
			if (groupMemberManagerContainer.getVisibility() == View.GONE) {
				showManagerContainer();
			}
			// This check stops a checked row that is rebound, or fires twice, from adding a second
			// id or a second avatar.
			if (!selects.contains(member.getId())) {
				selects.add(member.getId());
				ImageView imageView = new ImageView(this);
				// The avatar is 42dp square to match the icon size; the margins are raw pixels,
				// not dp.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layoutParams.width = WidgetUtil.dp2Px(this, 42);
				layoutParams.height = WidgetUtil.dp2Px(this, 42);
				layoutParams.leftMargin = 5;
				layoutParams.topMargin = 3;
				layoutParams.bottomMargin = 3;
				groupMemberSelectedContainer.addView(imageView, layoutParams);

				// Scrolls the strip to the right end so the newly added avatar is visible.
				groupMemberSelectedScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				imageView.setTag(member);
				YGMApplication.displayIcon(ImageUtil.getImageUrl(member.getIconId(), "_42x42", this), imageView);

				// 设置点击监听
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping an avatar removes its id at once, then fades the view for 300 ms
						// before removing it.
						GroupMember tag = (GroupMember) v.getTag();
						selects.remove(tag.getId());
						v.startAnimation(fadeOut);
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								groupMemberSelectedContainer.removeView(v);
								// Finds the list checkbox tagged with this member and unchecks it,
								// which calls onCheckedChanged; that call finds no avatar and no
								// id left. The lookup succeeds only while the row is on screen;
								// otherwise the row reads selects when it is rebound.
								CheckBox cb = (CheckBox) groupMemberList.findViewWithTag(tag);
								if (cb != null) {
									cb.setChecked(false);
								}
								// Hides the action bar once the last selected avatar is gone.
								if (CollectionUtil.isEmpty(selects)) {
									clearManagerContainer();
								}
							}
						}, 300);
					}
				});
			}
		} else {
			// Unchecking removes the member's avatar, found by its member tag, and the id, and
			// closes the action bar when no ids remain.
			View imageView = groupMemberSelectedContainer.findViewWithTag(member);
			if (imageView != null) {
				groupMemberSelectedContainer.removeView(imageView);
			}
			selects.remove(member.getId());
			if (CollectionUtil.isEmpty(selects)) {
				clearManagerContainer();
			}
		}

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
