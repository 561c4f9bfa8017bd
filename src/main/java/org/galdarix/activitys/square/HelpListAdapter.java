/*
 * Adapts help-request records into rows that show the requester, subject, content, reward, time,
 * distance and counts, plus forward, message and apply buttons. init loads all nearby helps from
 * NearHelpManager and turns on persistence. init4Rxbbm only sets the activity and the parent
 * adapter, turns persistence off and leaves models null until updateContent fills it. Each bind
 * puts on every clickable child a tag, either a user id, a help id or the whole HelpDetail, and
 * onClick reads it back by view id. A tap can open a profile or the help detail, share the help,
 * apply through HelpService or open a reply window. When an apply succeeds, the model is updated,
 * the parent adapter is told to redraw and, with persistence on, the help is saved.
 */
package org.galdarix.activitys.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.HelpDetail;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.UMShareUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.NearHelpManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.HelpService;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.ReplyWindow;

public class HelpListAdapter implements SquareItemListAdapter<HelpDetail>, OnClickListener {
	private Activity activity;
	/**
	 * Parent list adapter; onApplySuccess calls notifyDataSetChanged on it so the changed row
	 * redraws.
	 */
	private BaseAdapter parentAdapter;
	private List<HelpDetail> models;
	private NearHelpManager nearHelpManager = null;
	private HelpService helpService;
	/**
	 * Guards every NearHelpManager call. It must stay false unless init ran, because only init
	 * assigns nearHelpManager and the field is null otherwise.
	 */
	private boolean store2db = true;

	public HelpListAdapter() {
		helpService = HelpService.getInstance();
	}
	
	@Override
	public void init(BaseAdapter parentAdapter, Activity activity) {
		this.activity = activity;
		this.parentAdapter = parentAdapter;
		
		nearHelpManager = NearHelpManager.getInstance(activity.getApplication());
		store2db = true;
		// The list returned by the manager becomes the model list, and appends later add into this
		// same list.
		models = nearHelpManager.listAllNearHelp();
	}
	
	public void init4Rxbbm(BaseAdapter parentAdapter, Activity activity) {
		this.activity = activity;
		this.parentAdapter = parentAdapter;
		store2db = false;
	}

	private String getString(int resId) {
		return activity.getString(resId);
	}

	@Override
	public int getCount() {
		return models != null ? models.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getView, there is no range check here, so the position must lie within models.
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return models.get(position).getId();
	}

	private final int VIEW_ID = R.layout.fragment_home_square_help;
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View result = null;
		// Positions past the end get a null row view.
		if (position < models.size()) {
			if (view == null) {
				view = activity.getLayoutInflater().inflate(VIEW_ID, null);
			}
			setHelpDetail(view, models.get(position));
			result = view;
		}
		return result;
	}

	protected void setHelpDetail(final View view, HelpDetail data) {
		ViewHolder vh = (ViewHolder) view.getTag();
		if (vh == null) {
			vh = ViewHolder.instance(view);
			view.setTag(vh);
		}
		final Long helpId = data.getId();
		// Listeners and tags are set again on every bind, because recycled rows still carry the
		// previous item's tags.
		View v = vh.squareHelpUserContainer;
		v.setOnClickListener(this);
		v.setTag(data.getUserId());
		
		ImageView imageView= vh.squareHelpIcon;
		YGMApplication.displayIcon(ImageUtil.getImageUrl(data.getUserImageId(), "_160x160", activity), imageView);
		// The icon, the user container and the history line each carry the user id, which onClick
		// sends to ViewUserActivity.
		imageView.setTag(data.getUserId());
		imageView.setOnClickListener(this);
		
		// An empty subject is shown as the "none" string resource.
		vh.squareHelpSubject.setText(StringUtil.isEmpty(data.getSubject()) ? getString(R.string.none) : data.getSubject());
		v = vh.squareHelpContent;
		// Both content views carry the help id and open the same detail screen.
		v.setTag(helpId);
		v.setOnClickListener(this);
		
		v = vh.squareHelpContent_1;
		v.setTag(helpId);
		v.setOnClickListener(this);
		
		WidgetUtil.toggleByFlagMatch(vh.squareHelpCertified, FlagUtil.CERTIFIED, data.getUserFlag());
		WidgetUtil.toggleByFlagMatch(vh.squareHelpStudent, FlagUtil.STUDENT, data.getUserFlag());
		vh.squareHelpUser.setText(data.getUserName());
		
		imageView = vh.squareHelpUserSex;
		WidgetUtil.setSexIcon(imageView, data.getUserSex());
		
		WidgetUtil.setHelpHistory(vh.squareHelpHistory, data.getProvideHelpNum(), data.getHelpPersonNum(), data.getAskHelpNum());
		vh.squareHelpHistory.setTag(data.getUserId());
		
		vh.squareHelpContent.setText(data.getDetail());
		vh.squareHelpCredits.setText("+"+data.getRewardNum());
		WidgetUtil.setTimeBefore(vh.squareHelpTimeBefore, data.getPublishAt());
		// getDistance returns the number and the unit as two strings, shown in separate views.
		String[] distance = WidgetUtil.getDistance(view.getContext(), data.getDistance());
		vh.squareHelpDistance.setText(distance[0]);
		vh.squareHelpDistanceUnit.setText(distance[1]);
		WidgetUtil.setLightNumber(vh.squareHelpApplyNumber, data.getApplyNum());
		WidgetUtil.setLightNumber(vh.squareHelpMessageNumber, data.getMessageNum());
		View btnContainer = vh.squareHelpBtnForward;
		btnContainer.setOnClickListener(this);
		// The forward button carries the whole HelpDetail, because sharing needs more than the id.
		btnContainer.setTag(data);
		btnContainer = vh.squareHelpBtnMessage;
		btnContainer.setOnClickListener(this);
		btnContainer.setTag(helpId);
		btnContainer = vh.squareHelpBtnApply;
		// Both branches are needed on recycled rows. An applied help makes the button unclickable
		// and clears its listener and tag; otherwise they are restored with the help id.
		if (data.isApplyHelp()) {
			vh.squareHelpApplyText.setText(R.string.action_help_bracket_1);
			btnContainer.setClickable(false);
			btnContainer.setOnClickListener(null);
			btnContainer.setTag(null);
		} else {
			vh.squareHelpApplyText.setText(R.string.action_help_bracket);
			btnContainer.setClickable(true);
			btnContainer.setOnClickListener(this);
			btnContainer.setTag(helpId);
		}
	}

	protected List<HelpDetail> getModels() {
		return models;
	}

	/**
	 * Adds one to the message count of the first help with a matching id, and saves it only when
	 * persistence is on. No redraw is requested here.
	 */
	public void onReplySuccess(long helpId) {
		if (models != null) {
			for (HelpDetail d : models) {
				if (d.getId() == helpId) {
					d.setMessageNum(d.getMessageNum() + 1);
					if (store2db) {
						nearHelpManager.saveNearHelp(d);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Marks the matching help as applied and adds one to its apply count. The redraw then turns
	 * the apply button into its unclickable state.
	 */
	public void onApplySuccess(long helpId) {
		if (models != null) {
			for (HelpDetail d : models) {
				if (d.getId() == helpId) {
					d.setApplyHelp(true);
					d.setApplyNum(d.getApplyNum() + 1);
					parentAdapter.notifyDataSetChanged();
					if (store2db) {
						nearHelpManager.saveNearHelp(d);
					}
					break;
				}
			}
		}
	}

	/**
	 * 点击进入用户详情
	 * 点击求助内容，跳转到求助详情
	 * 点击转发按钮，分享求助信息
	 * 点击应助按钮，申请帮助
	 * 点击留言按钮，弹出回复窗口
	 */
	@Override
	public void onClick(View v) {
		// Each case casts the tag to the type its bind stored: a Long user id, a Long help id or a
		// HelpDetail.
		switch (v.getId()) {
		case R.id.squareHelpIcon:
		case R.id.squareHelpUserContainer:
		case R.id.squareHelpHistory:
                Intent uIntent = new Intent();
                uIntent.putExtra("userId", (Long)v.getTag());
                uIntent.setClass(activity, ViewUserActivity.class);
                activity.startActivity(uIntent);
            break;
            
		case R.id.squareHelpContent:
        case R.id.squareHelpContent_1:
            Bundle data = new Bundle();
            data.putLong("helpId", (Long)v.getTag());
            Intent intent = new Intent();
            intent.putExtras(data);
            intent.setClass(activity, HelpDetailActivity.class);
            activity.startActivity(intent);
            break;
            
		case R.id.squareHelpBtnForward:
            UMShareUtil.openShareHelp(activity, (HelpDetail) v.getTag());
			break;
			
		case R.id.squareHelpBtnApply:
			// The id is held in a final local so the callback can use it. Only a SUCCESS result
			// updates the row; any other result leaves it as it was.
			final Long applyId = (Long) v.getTag();
			helpService.applyHelp(applyId, activity, new LoadCallback() {
				
				@Override
				public void execute(CallbackResult result, Object... obj) {
					if (result == CallbackResult.SUCCESS) {
						onApplySuccess(applyId);
					}
				}
			});
			break;
			
		case R.id.squareHelpBtnMessage:   //如果点击消息按钮，则进添加回复界面
			long helpId = (Long) v.getTag();
			// The reply window gets the help id, the square-help reply request code and the
			// recourse reply type.
			ReplyWindow.openReplyWindow(helpId, activity, Constants.RequestCode.SQUARE_HELP_REPLY, ReplyWindow.ReplyType.RECOURSE);
			break;
			
		default:
		}
	}

	@Override
	public void updateContent(List<?> result, boolean isAppend) {
		// A null result is treated as an empty list.
		if (result == null) {
			result = new ArrayList<HelpDetail>();
		}
		
		if (!isAppend) {
			// Replacing takes the caller's list itself as the model list and, with persistence on,
			// saves the whole list with the append flag false.
			models = (List<HelpDetail>) result;
			if (store2db) {
				nearHelpManager.updateAllNearHelp(models, false);
			}
		} else if (!result.isEmpty()) {
			if (models == null) {
				models = new ArrayList<HelpDetail>();
			}
			models.addAll((List<HelpDetail>) result);
			if (store2db) {
				nearHelpManager.updateAllNearHelp((List<HelpDetail>)result, true);
			}
		}
	}

	/**
	 * Holds the row's child views so a bind does no lookups. Each one is found once, in instance.
	 */
	static class ViewHolder {
		View squareHelpUserContainer;
		ImageView squareHelpIcon;
		TextView squareHelpSubject;
		private TextView squareHelpContent;
		private View squareHelpContent_1;
		private View squareHelpCertified;
		private View squareHelpStudent;
		private TextView squareHelpUser;
		private ImageView squareHelpUserSex;
		private TextView squareHelpHistory;
		public TextView squareHelpCredits;
		private TextView squareHelpTimeBefore;
		private TextView squareHelpDistance;
		private TextView squareHelpDistanceUnit;
		private TextView squareHelpApplyNumber;
		private TextView squareHelpMessageNumber;
		private View squareHelpBtnForward;
		private View squareHelpBtnMessage;
		private View squareHelpBtnApply;
		private TextView squareHelpApplyText;

		static ViewHolder instance(View view) {
			ViewHolder v = new ViewHolder();
			v.squareHelpUserContainer = view.findViewById(R.id.squareHelpUserContainer);
			v.squareHelpIcon = (ImageView)view.findViewById(R.id.squareHelpIcon);
			v.squareHelpSubject = (TextView) view.findViewById(R.id.squareHelpSubject);
			v.squareHelpContent = (TextView) view.findViewById(R.id.squareHelpContent);
			v.squareHelpContent_1 = view.findViewById(R.id.squareHelpContent_1);
			v.squareHelpCertified = view.findViewById(R.id.squareHelpCertified);
			v.squareHelpStudent = view.findViewById(R.id.squareHelpStudent);
			v.squareHelpUser = (TextView) view.findViewById(R.id.squareHelpUser);
			v.squareHelpUserSex = (ImageView) view.findViewById(R.id.squareHelpUserSex);
			v.squareHelpHistory = (TextView) view.findViewById(R.id.squareHelpHistory);
			v.squareHelpCredits = (TextView) view.findViewById(R.id.squareHelpCredits);
			v.squareHelpTimeBefore = (TextView) view.findViewById(R.id.squareHelpTimeBefore);
			v.squareHelpDistance = (TextView) view.findViewById(R.id.squareHelpDistance);
			v.squareHelpDistanceUnit = (TextView) view.findViewById(R.id.squareHelpDistanceUnit);
			v.squareHelpApplyNumber = (TextView) view.findViewById(R.id.squareHelpApplyNumber);
			v.squareHelpMessageNumber = (TextView) view.findViewById(R.id.squareHelpMessageNumber);
			v.squareHelpBtnForward = view.findViewById(R.id.squareHelpBtnForward);
			v.squareHelpBtnMessage = view.findViewById(R.id.squareHelpBtnMessage);
			v.squareHelpBtnApply = view.findViewById(R.id.squareHelpBtnApply);
			// The label is looked up inside the apply button rather than across the whole row.
			v.squareHelpApplyText = (TextView) v.squareHelpBtnApply.findViewById(R.id.squareHelpApplyText);
			return v;
		}
	}
}
