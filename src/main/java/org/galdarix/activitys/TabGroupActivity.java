/*
 * Shows one scrolling list of the user's relations: a fixed top row leading to new-friend
 * requests, then sections for joined groups, followed groups and contacts, each with a header and
 * count, or a placeholder when empty. Group and contact data is read from the local caches and
 * split by relate type. Every adapter refresh re-sorts contacts and rebuilds a flat index
 * (allData); row binding uses it to ask the server for newer data, twenty entries at a time, and
 * the reply's callback reloads from the caches. Drop-down menu actions call the follow, member or
 * user services and, on success, prune the cache and list and redraw.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.group.CreateGroupActivity;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.ContactManager;
import org.galdarix.manager.UserGroupManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.FollowService;
import org.galdarix.service.GroupMemberService;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.MyRelationTrendService;
import org.galdarix.service.UserService;
import org.galdarix.view.MenuWindow;
import org.galdarix.view.UserListItemFactory;

public class TabGroupActivity extends AbstractTabActivity{

	public static final String TAG = "TAB_GROUP";
	
	/**
	 * Size of a refresh page in allData entries; refreshes start only at indexes that are
	 * multiples of it, so with 20 the pages are 0–19, 20–39 and so on.
	 */
	static final int PAGE_SIZE = 20;

	private MyListAdapter adapter;

	UserGroupManager groupManager;
	
    private UserService userService;
    private GroupMemberService memberService;
    private FollowService followService;

	private ListView listView;
	private View addNewContacterItem;

	private MenuWindow menuWindow = null;
	
	/**
	 * Holds the activity so the anonymous listeners below, where this means the listener, can pass
	 * it as Context and start activities from it.
	 */
	private TabGroupActivity activity = this;

	/**
	 * Handles menu items. Each item's view id is the string resource id it was registered with in
	 * initMenu, so the switch matches those ids. Group items carry the group id as a Long tag;
	 * contact items carry the whole UserInfo.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.string.cancel_follow_group:
				final Long followGroupId = (Long)(v.getTag());
				// Only a SUCCESS result changes anything: the group leaves the manager cache and
				// followGroups, and notifyDataSetChanged rebuilds the index before redrawing. Any
				// other result leaves the list as it is.
				followService.cancelFollow(activity, followGroupId, Constants.TYPE_COMMUNITY, new LoadCallback(){

							@Override
							public void execute(CallbackResult callbackResult, Object... objs) {
								if(callbackResult == CallbackResult.SUCCESS){
									removeFollowGroupFromLocalCache(followGroupId);
									adapter.notifyDataSetChanged();
								}
							}
					
				});
				
				
				break;
				
			case R.string.out_group:
				final Long joinGroupId = (Long)(v.getTag());
				// Same pattern as cancelling a follow: on SUCCESS the group is dropped from the
				// cache and from joinGroups, and the list is redrawn.
				memberService.kickoutGroupMember(activity, joinGroupId, null, true, new LoadCallback(){
					@Override
					public void execute(CallbackResult callbackResult, Object... objs) {
						if(callbackResult == CallbackResult.SUCCESS){
							removeJoinGroupFromLocalCache(joinGroupId);
							adapter.notifyDataSetChanged();
						}
					}
					
				});
				
				break;	
				
			case R.string.delete_contacter:
				final UserInfo info = (UserInfo)(v.getTag());
				confirmDeleteContacter(info);
				break;
				
			case R.string.chat:
				UserInfo chatInfo = (UserInfo) (v.getTag());
				Intent intent = new Intent(activity, ChatActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP means that if a ChatActivity is already in the task, the
				// activities above it are closed instead of a second chat being stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("chat.targetId",  chatInfo.getId());	
				startActivity(intent);
				
				break;
			}
		}
		
	};

	
	private View.OnClickListener showJoinGroupMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The group id tag set in setGroupInfo is handed to the menu, which shows the
			// joined-group items.
			menuWindow.showOrDismissAsDropDown(v, MenuType.JOIN_GROUP,v.getTag());			
		}
	};
	
	private View.OnClickListener showFollowGroupMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.showOrDismissAsDropDown(v, MenuType.FOLLOW_GROUP,v.getTag());
		}
	};
	private View.OnClickListener viewGroupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Long groupId = (Long) (v.getTag());
			
			Intent intent = new Intent(activity, GroupHomeActivity.class);
			intent.putExtra("groupId", groupId);
			startActivity(intent);
		}
	};
	private View.OnClickListener viewUserListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Long userId = (Long) (v.getTag());
	        Intent intent = new Intent(activity, ViewUserActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
	};
	
	/**
	 * initModelFromLocalCache replaces these with new lists. The sub-adapters read them and treat
	 * null as empty; the remove methods edit them in place.
	 */
	private List<GroupInfo> followGroups;
	private List<GroupInfo> joinGroups;
	private List<UserInfo> userList;
	
	/**
	 * Maps "g"+groupId or "u"+userId to that entry's position in allData, so row binding can find
	 * which refresh page a bound item belongs to.
	 */
	private Map<String, Integer> allDataIndexMap = new HashMap<String, Integer>();
	/**
	 * Flat copy of joined groups, followed groups and sorted contacts, in that order. Headers,
	 * placeholders and the top row are not in it, so its indexes differ from list positions.
	 */
	private List<Object> allData = new ArrayList<Object>(); 
	
	/**
	 * Maps an allData index to the System.currentTimeMillis() value when that index was last sent
	 * for refresh. It is keyed by position, so after the lists change a stamp applies to whatever
	 * entry now sits there.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Long> refreshAtMap = new HashMap<Integer, Long>(); 
	
	@Override
	protected int getContentView() {
		return R.layout.tab_group;
	}

	@Override
	public void initView() {
		
		// Managers and services are fetched here once. The listeners above and the cache methods
		// use these fields, so they must be set before any list data is loaded.
		groupManager = UserGroupManager.getInstance(application);
		userService = UserService.getInstance(getApplication());
		memberService = GroupMemberService.getInstance();
		followService = FollowService.getInstance();
		
		// Inflated without a parent; the adapter returns this same view for list position 0 on
		// every call.
		addNewContacterItem = getLayoutInflater().inflate(R.layout.list_item_group_new_contacter, null); 
		addNewContacterItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, NewFriendsActivity.class);
				intent.putExtra("newFriends.from.tab.group", true);
				startActivity(intent);
			}
		});
		
		
		listView =  (ListView) findViewById(R.id.tabGroupListView);
		// A fully transparent colour drawable as selector, so pressed rows show no highlight.
		listView.setSelector(new ColorDrawable(0));
		listView.setAdapter(adapter = new MyListAdapter());

		initActions();
		
		initMenu();
	}

	@Override
	public void onResume() {
		// Reloads from the local caches each time the tab comes forward, so changes made on other
		// screens show up. This calls adapter.notifyDataSetChanged, which needs the adapter
		// created in initView.
		initModelFromLocalCache();
		super.onResume();
	}
	
	/**
	 * Asks before removing a contact; the neutral button confirms. Only a SUCCESS result from
	 * removeContact drops the user from ContactManager and userList and redraws.
	 */
	private void confirmDeleteContacter(final UserInfo info){
		new AlertDialog.Builder(activity).setTitle("确定删除" + info.getUserName() + "?")
        .setNeutralButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.cancel();
            	userService.removeContact(activity, info.getId(), new LoadCallback() {
					
					@Override
					public void execute(CallbackResult callbackResult, Object... objs) {
						if(callbackResult == CallbackResult.SUCCESS){
							removeContacterFromLocalCache(info.getId());
							adapter.notifyDataSetChanged();
						}
					}
				});
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.cancel();
        	}
        }).show();
	}
	
	/**
	 * Items are grouped by MenuType; showOrDismissAsDropDown is given a type, so each group row
	 * and contact row gets only its own actions. The string resource id doubles as the item id
	 * that menuClickListener switches on.
	 */
	private void initMenu(){
		menuWindow = new MenuWindow(activity);
		menuWindow.addMenuItem(MenuType.JOIN_GROUP,R.string.out_group, getString(R.string.out_group), menuClickListener);
		menuWindow.addMenuItem(MenuType.FOLLOW_GROUP,R.string.cancel_follow_group, getString(R.string.cancel_follow_group), menuClickListener);
		menuWindow.addMenuItem(MenuType.CONTACTER,R.string.chat, getString(R.string.chat), menuClickListener);
		menuWindow.addMenuItem(MenuType.CONTACTER,R.string.delete_contacter, getString(R.string.delete_contacter), menuClickListener);
		menuWindow.addMenuItem(MenuType.NONE,R.string.no_select_object, getString(R.string.no_select_object), menuClickListener);
		
	}
	private void initActions(){
		View btn = findViewById(R.id.tabGroupTitleCreateGroupBtn);
		// The activity itself is the listener; doOnClick matches this button by its id.
		btn.setOnClickListener(this);
	}
	
	@Override
	public void doOnClick(View v) {
		if(v.getId() == R.id.tabGroupTitleCreateGroupBtn){
			Intent intent = new Intent(activity, CreateGroupActivity.class);
			startActivity(intent);
			
		}else if(v.getId() == R.id.menuBtn){
			// Contact rows' menu buttons also point at this activity (see initContacterView) and
			// carry the UserInfo as their tag, which is passed on to the CONTACTER menu.
			menuWindow.showOrDismissAsDropDown(v, MenuType.CONTACTER,v.getTag());
		}
	}
	/**
	 * Removes the contact from ContactManager and the first entry in userList with an equal id,
	 * stopping after one match. The caller then calls notifyDataSetChanged to rebuild the index.
	 */
	private void removeContacterFromLocalCache(final Long userId) {
		ContactManager.getInstance(application).removeUser(userId);
		for(Iterator<UserInfo> it = userList.iterator(); it.hasNext();){
			UserInfo info = it.next();
			if(info.getId().equals(userId)){
				it.remove();
				break;
			}
		}
		
	}

	private void removeFollowGroupFromLocalCache(final Long groupId) {
		groupManager.removeGroup(groupId);
		for(Iterator<GroupInfo> it = followGroups.iterator(); it.hasNext();){
			GroupInfo info = it.next();
			if(info.getId().equals(groupId)){
				it.remove();
				break;
			}
		}
		
	}

	private void removeJoinGroupFromLocalCache(final Long groupId) {
		groupManager.removeGroup(groupId);
		for(Iterator<GroupInfo> it = joinGroups.iterator(); it.hasNext();){
			GroupInfo info = it.next();
			if(info.getId().equals(groupId)){
				it.remove();
				break;
			}
		}
	}

	/**
	 * Synchronized so a reload from onResume and one from a refresh callback do not interleave.
	 * Relate type 1 sends a group to followGroups and every other value to joinGroups; e.g. types
	 * 1, 2, 2 give one followed and two joined groups.
	 */
	private synchronized void initModelFromLocalCache(){
		List<GroupInfo> groups = groupManager.list();
		followGroups = new ArrayList<GroupInfo>();
		joinGroups = new ArrayList<GroupInfo>();
		for(GroupInfo info : groups){
			if(info.getRelateType() == 1){
				followGroups.add(info);
			}else {
				joinGroups.add(info);
			}
		}
		userList = ContactManager.getInstance(application).list();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Called from notifyDataSetChanged before each redraw. Sorts userList in place, and that is
	 * also the list the contacts section shows, so row order and allData order agree.
	 */
	private void reBuildDataIndex(){
    	allData.clear();
    	allDataIndexMap.clear();
    	
    	// A Collator for the Chinese locale orders names by locale rules rather than by raw char
    	// codes.
    	final Collator cmp = Collator.getInstance(Locale.CHINESE);
    	Collections.sort(userList, new Comparator<UserInfo>() {
			@Override
			public int compare(UserInfo lhs, UserInfo rhs) {
				return cmp.compare(lhs.getUserName(), rhs.getUserName());
			}
		});
		// Indexes count up through joined groups, then followed groups, then contacts. With 2
		// joined, 0 followed and 3 contacts, the contacts get indexes 2, 3 and 4.
		int index = 0;
		if(!joinGroups.isEmpty()){
			for (GroupInfo m : joinGroups) {
				allData.add(m);
				allDataIndexMap.put("g"+m.getId(), index++);
	        }
		}
		if(!followGroups.isEmpty()){
			for (GroupInfo m : followGroups) {
				allData.add(m);
				allDataIndexMap.put("g"+m.getId(), index++);
	        }
		}
		
		if(!userList.isEmpty()){
	        for (UserInfo m : userList) {
	        	allData.add(m);
	        	allDataIndexMap.put("u"+m.getId(), index++);
	        }
		}
	}
	
    private View initGroupView(){
    	ViewGroup view = (ViewGroup)getLayoutInflater().inflate(R.layout.list_item_group_group, null);
    	GroupViewHolder vh = new GroupViewHolder(view);
    	view.setTag(vh);
		// Both first children of the row open the group home; setGroupInfo gives each of them the
		// group id as its tag.
		view.getChildAt(0).setOnClickListener(viewGroupListener);
		view.getChildAt(1).setOnClickListener(viewGroupListener);
		
		return view;
    }
    
    private View initContacterView(){
    	View view = UserListItemFactory.createItem(getLayoutInflater());
    	UserListItemFactory.UserItemViewHolder vh = (UserListItemFactory.UserItemViewHolder)(view.getTag());
    	vh.icon.setOnClickListener(viewUserListener);
		vh.userContainer.setOnClickListener(viewUserListener);
    	// The menu button goes to the activity's doOnClick, which opens the CONTACTER menu.
    	vh.menuBtn.setOnClickListener(this);
    	
    	return view;
    }

    
    private void setUserInfo(ViewGroup view, UserInfo g){
    	UserListItemFactory.UserItemViewHolder vh = (UserListItemFactory.UserItemViewHolder)view.getTag();
    	String fullIconUrl = ImageUtil.getImageUrl(g.getIconId(), "_80x80", activity);
    	String message = null;
    	// A contact with no latest message time shows the no_latest_message text in place of a
    	// message.
    	if(g.getLatestMessageAt() == null){
			message = getString(R.string.no_latest_message);
		}else {
			message = g.getLatestMessage();
		}
    	UserListItemFactory.fillItem(vh, fullIconUrl, g.getUserName(), g.getSex(), g.getFlag(),
    			g.getLatestMessageAt(), message, true);
		vh.icon.setTag(g.getId());
		vh.userContainer.setTag(g.getId());
		// The menu button carries the whole UserInfo because delete and chat need both name and
		// id. The icon and container carry only the id, for the profile screen.
		vh.menuBtn.setTag(g);
		
    	// Binding the first contact of a page may start a refresh of that page.
    	onFillModelAtIndex(allDataIndexMap.get("u"+g.getId()));
    }
    
	private void setGroupInfo(ViewGroup view, GroupInfo g){
		GroupViewHolder vh = (GroupViewHolder)view.getTag();
    	String fullIconUrl = ImageUtil.getImageUrl(g.getIconId(), "_42x42", activity);
		YGMApplication.displayGroupIcon(fullIconUrl, vh.iconView);
		
		vh.iconView.setTag(g.getId());
		view.getChildAt(0).setTag(g.getId());
		view.getChildAt(1).setTag(g.getId());
		
		WidgetUtil.setText(vh.nameView, g.getName());
		WidgetUtil.setGroupType(vh.certifiedView, g.getType());
		
		// With no latest message time, the time text is cleared and the placeholder message shown,
		// so a recycled row keeps no old values.
		if(g.getLatestMessageAt() == null){
			WidgetUtil.setText(vh.messageAtView, "");
			WidgetUtil.setText(vh.messageView, getString(R.string.no_latest_message));
		}else {
			WidgetUtil.setTimeBefore(vh.messageAtView, g.getLatestMessageAt());
			WidgetUtil.setText(vh.messageView,  g.getLatestMessage());
		}
	    // Relate type 2 gets the joined-group menu and any other value the followed-group menu.
	    // The tag is the group id that the menu actions read back.
	    vh.menuBtn.setOnClickListener(g.getRelateType() == 2 ? showJoinGroupMenuListener : showFollowGroupMenuListener);
	    vh.menuBtn.setTag(g.getId());
	    onFillModelAtIndex(allDataIndexMap.get("g"+g.getId()));
	}
	
	// Reloads a page of PAGE_SIZE entries when its first entry is shown, at most once every ten minutes
	private void onFillModelAtIndex(int index){
		// Only indexes at a page start trigger a refresh. With PAGE_SIZE 20, binding index 20
		// refreshes 20–39 if index 20 was never stamped or was stamped at least 600000 ms ago;
		// binding index 25 does nothing.
		if( index % PAGE_SIZE == 0){
			Long last = refreshAtMap.get(index);
			if(last == null || (System.currentTimeMillis() - last) >= 10 * 60 * 1000){
				doRefreshModel(index, index+PAGE_SIZE);
			}
		}
	}
	
	/**
	 * Collects group and user ids from allData between startIndex and endIndex, clamped to its
	 * size. Each index is stamped with the same time, then the relation service is asked for
	 * updates.
	 */
	private void doRefreshModel(int startIndex, int endIndex){
		
		if(allData.isEmpty()){
			return ;
		}
		List<Long> groups = new ArrayList<Long>();
		List<Long> users = new ArrayList<Long>();
		// Starts at Long.MAX_VALUE so the first version read replaces it. After the loop it holds
		// the oldest version in the page, e.g. versions 500 and 300 give 300, which is sent as a
		// Date.
		long oldVersion = Long.MAX_VALUE; 
		int count = 0;
		long time = System.currentTimeMillis();
		for(int i = startIndex ; i < endIndex && i < allData.size() ; i++){
			
			Object o = allData.get(i);
			if(o instanceof GroupInfo){
				GroupInfo g = (GroupInfo)o;
				groups.add(g.getId());
				oldVersion = Math.min(oldVersion, g.getVersion());
			}else if(o instanceof UserInfo){
				UserInfo g = (UserInfo)o;
				users.add(g.getId());
				oldVersion = Math.min(oldVersion, g.getVersion());
			}
			
			refreshAtMap.put(i, time);
			count++;
		}
		
		// count is zero when startIndex is past the end of allData; then no request goes out.
		if(count != 0){
			MyRelationTrendService.getInstance(application).loadMyRelation(application, groups, users, new Date(oldVersion), new LoadCallback() {
				
				@Override
				public void execute(CallbackResult callbackResult, Object... objs) {
					// Reloads from the caches whatever the result, which rebuilds the lists and
					// redraws.
					initModelFromLocalCache();
				}
			});
		
		}
	}
	/**
	 * One section of the list: position 0 is a header, then one row per model, or a single
	 * placeholder row when the model list is empty. E.g. 3 models give 4 positions and 0 models
	 * give 2.
	 */
	private abstract class SubListAdapter{
		protected abstract int getModelSize();
		
		protected abstract String getStub4EmptyText();
		
		protected abstract Object getModel(int index);
		
		protected abstract String getSubject();
		
		public int getCount(){
			return getModelSize() == 0 ? 2 : getModelSize()+1;
		}
		
		public Object getItem(int position){
			return position != 0 && getModelSize() > 0 ? getModel(position-1) : null;
		}
		
		public abstract int getItemViewType(int position);
		
		/**
		 * Position 0 is the header. Position 1 with no models is the placeholder. Otherwise
		 * position-1 is the model index.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			return position == 0 ? getSubjectView(convertView) :
						(position == 1 && getModelSize() == 0 ? getEmptyStubView(convertView) : 
								getModelView(position-1, convertView, parent));
		}
		
		public View getEmptyStubView(View convertView){
			// A recycled view here can only be a placeholder row, because ListView reuses views by
			// view type, so it is cast to TextView and only its text is reset.
			if(convertView == null){
				convertView = WidgetUtil.getStub4Empty(getLayoutInflater(), getStub4EmptyText());
			}else {
				((TextView)convertView).setText(getStub4EmptyText());
			}
			return convertView;
		}
		
		abstract public View getModelView(int modelIndex, View convertView, ViewGroup parent);
		
		public View getSubjectView(View convertView){
			ViewGroup vg = (ViewGroup) (convertView == null ? getLayoutInflater().inflate(R.layout.list_item_group_subject, null) : convertView);
			WidgetUtil.setText(((TextView)vg.getChildAt(0)), getSubject());
			// Shows the model count in brackets, so an empty section shows "(0)".
			WidgetUtil.setText(vg.getChildAt(1), ("(" + getModelSize() + ")"));
			
			return vg;
		}
	}
	
	//Holder
    private class GroupViewHolder {
        //初始化组件
    	ImageView iconView;
    	TextView nameView;
    	ImageView certifiedView;
    	TextView messageView;
    	TextView messageAtView;
    	/**
    	 * The menu button; setGroupInfo sets its listener and tag for each bound group.
    	 */
    	View menuBtn;

    	GroupViewHolder(View view) {
	        //初始化视图容器
    		this.iconView = (ImageView) view.findViewById(R.id.groupGroupListIcon);
    		this.nameView = (TextView) view.findViewById(R.id.groupGroupListGroup);
    		this.certifiedView = (ImageView) view.findViewById(R.id.groupGroupListCertifiedFlag);
    		this.messageView = (TextView) view.findViewById(R.id.groupGroupListMessage);
    		this.messageAtView = (TextView) view.findViewById(R.id.groupGroupListMessageTimeBefore);
    		this.menuBtn = view.findViewById(R.id.groupGroupListMenuBtn);
	    }
	}
	
    private class JoinGroupSubListAdapter extends SubListAdapter{

    	@Override
		protected int getModelSize() {
			// A null list, before the first load from cache, counts as empty, so the section shows
			// its header and placeholder.
			return joinGroups == null ? 0 : joinGroups.size();
		}

		@Override
		protected String getStub4EmptyText() {
			return getString(R.string.join_group_none);
		}

		@Override
		protected Object getModel(int index) {
			return joinGroups.get(index);
		}

		@Override
		protected String getSubject() {
			return getString(R.string.join_group);
		}
		
		public View getModelView(int modelIndex, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = initGroupView();
			}
			setGroupInfo((ViewGroup)convertView, (GroupInfo)getModel(modelIndex));
			
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The header is SUBJECT; any other position is the placeholder when the section is
			// empty, else a GROUP row. Followed groups use the same types, so recycled rows are
			// shared between the two group sections.
			return position == 0 ? ViewType.SUBJECT : (getModelSize() == 0 ? ViewType.EMPTY_STUB : ViewType.GROUP);
		}
    	
    }
    
    private class FollowGroupSubListAdapter extends SubListAdapter{

		@Override
		protected int getModelSize() {
			return followGroups == null ? 0 : followGroups.size();
		}

		@Override
		protected String getStub4EmptyText() {
			return getString(R.string.follow_group_none);
		}

		@Override
		protected Object getModel(int index) {
			return followGroups.get(index);
		}

		@Override
		protected String getSubject() {
			return getString(R.string.follow_group);
		}
		
		public View getModelView(int modelIndex, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = initGroupView();
			}
			setGroupInfo((ViewGroup)convertView, (GroupInfo)getModel(modelIndex));
			
			return convertView;
		}
		

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? ViewType.SUBJECT : (getModelSize() == 0 ? ViewType.EMPTY_STUB : ViewType.GROUP);
		}
    	
    }
    private class ContacterSubListAdapter extends SubListAdapter{

    	@Override
		protected int getModelSize() {
			return userList == null ? 0 : userList.size();
		}
		
		@Override
		protected String getStub4EmptyText() {
			return getString(R.string.contacter_none);
		}
		
		@Override
		protected Object getModel(int index) {
			return userList.get(index);
		}
		
		@Override
		protected String getSubject() {
			return getString(R.string.contacter);
		}
		
		public View getModelView(int modelIndex, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = initContacterView();
			}
			setUserInfo((ViewGroup)convertView, (UserInfo)getModel(modelIndex));
			
			return convertView;
		}
		

		@Override
		public int getItemViewType(int position) {
			// Contact rows use their own CONTACTER type because their layout differs from group
			// rows.
			return position == 0 ? ViewType.SUBJECT : (getModelSize() == 0 ? ViewType.EMPTY_STUB : ViewType.CONTACTER);
		}
    	
    	
    }
	
    
    /**
     * View type ids for section rows. 0 is left for the top row, and getViewTypeCount returns 5 to
     * cover ids 0–4.
     */
    interface ViewType {
			int SUBJECT = 1;
			int EMPTY_STUB = 2;
			int GROUP = 3;
			int CONTACTER = 4;
		}
    
	private class MyListAdapter extends BaseAdapter{
		
		/**
		 * Sections in display order; this order must match reBuildDataIndex so that allData
		 * indexes follow row order.
		 */
		SubListAdapter[] adapters = new SubListAdapter[]{
				new JoinGroupSubListAdapter(),
				new FollowGroupSubListAdapter(),
				new ContacterSubListAdapter()
		};
		
		@Override
		public int getCount() {
			// Starts at 1 for the top new-friends row. E.g. 2 joined groups, 0 followed and 3
			// contacts give 1 + 3 + 2 + 4 = 10.
			int total = 1;
			for(int i = 0; i < adapters.length ; i ++){
				total += adapters[i].getCount();
			}
			return total ;
		}
		@Override
		public void notifyDataSetChanged() {
			// Rebuilds allData and its index before the base class tells the list to redraw,
			// because binding rows looks ids up in allDataIndexMap.
			reBuildDataIndex();
			super.notifyDataSetChanged();
			
		}
		
	    @Override
		public int getViewTypeCount() {
			return 5;
		}
	    
	    @Override
		public int getItemViewType(int position) {
	    	if(position == 0){
	    		return 0;
	    	}else {
	    		// Walks the sections, subtracting each count until the index falls inside one.
	    		// E.g. position 5 with counts 3, 2, 4 gives index 4, then index 1 inside the
	    		// followed section.
	    		int index = position -1;
	    		for(int i = 0 ; i < adapters.length ; i ++){
	    			if(index < adapters[i].getCount()){
	    				return adapters[i].getItemViewType(index);
	    			}else {
	    				index -= adapters[i].getCount();
	    			}
	    		}
	    		return -1;
	    	}
	    }
		
		@Override
		public Object getItem(int position) {
			if(position == 0){
				// The top row has no model; -1 is returned, boxed, as its item.
				return -1;
			}else {
				int index = position -1;
				for(int i = 0 ; i < adapters.length ; i ++){
					if(index < adapters[i].getCount()){
						return adapters[i].getItem(index);
					}else {
						index -= adapters[i].getCount();
					}
				}
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position == 0){
				return addNewContacterItem;
			}else {
				int index = position -1;
				for(int i = 0 ; i < adapters.length ; i ++){
					if(index < adapters[i].getCount()){
						return adapters[i].getView(index, convertView, parent);
					}else {
						index -= adapters[i].getCount();
					}
				}
				return null;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Forwards back presses to the parent activity that hosts this tab as a child.
		getParent().onBackPressed();
	}
	
	/**
	 * NONE's only item is no_select_object.
	 */
	enum MenuType{
		NONE,JOIN_GROUP, FOLLOW_GROUP, CONTACTER;
	}
 
}
