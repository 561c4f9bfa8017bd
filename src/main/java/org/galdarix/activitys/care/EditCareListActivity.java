/*
 * Shows the catalogue of care subjects and lets the user follow or unfollow each one, with rows
 * rebuilt from CareListModelMgr's models and followed-id set. The list first shows whatever the
 * manager already holds, then refreshes when its server load calls back. Row buttons route through
 * doOnClick: delete cancels a follow, and add either starts a follow directly or first goes
 * through CareFollowRxbbmActivity and onActivityResult. Following a subject that needs
 * certification is blocked by a dialog unless the user's flags include CERTIFIED. Any follow or
 * unfollow attempt marks the activity's result as modified for the caller.
 */
package org.galdarix.activitys.care;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;
import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.setting.CertifiedMethodActivity;
import org.galdarix.bean.CareInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.FollowService;
import org.galdarix.service.LoadCallback;

public class EditCareListActivity extends BaseListViewActivity {

	/**
	 * Request code for the CareFollowRxbbmActivity round trip; onActivityResult only finishes a
	 * follow when it sees this code together with RESULT_OK.
	 */
	private final static int CARE_EVENT = 0;

	private CareListAdapter careListAdapter;
	private List<CareInfo> careListModel = null;
	private CareListModelMgr modelMgr;
	/**
	 * Subject ids the user already follows, re-read from modelMgr on every adapter refresh;
	 * fillCareInfo uses it to choose each row's button, and while it is null every row offers
	 * follow.
	 */
	public Set<Integer> myCareIdsSet;

	@Override
	public void initView() {
		super.initView();
		modelMgr = new CareListModelMgr(this);
		careListModel = modelMgr.getModels();
		careListAdapter = new CareListAdapter();
		listView.setAdapter(careListAdapter);
		myCareIdsSet = modelMgr.getMyCareSet();
		// The adapter already shows the manager's current models; when the server load calls back,
		// the list reference is re-read and the adapter refreshed, whatever the callback result.
		modelMgr.loadCareFromServer(new LoadCallback() {
			@Override
			public void execute(CallbackResult result, Object... obj) {
				careListModel = modelMgr.getModels();
				careListAdapter.notifyDataSetChanged();
			}

		});
	}

	@Override
	protected boolean isShowListDivider() {
		return true;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.home_care_title);
	}

	private View.OnClickListener previewCareDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer careId = (Integer) v.getTag();
			Class<?> target = CareListModelMgr.getIntentClass(careId);
			if (target != null) {
				Intent it = new Intent();
				it.setClass(EditCareListActivity.this, target);
				EditCareListActivity.this.startActivity(it);
			}
		}
	};

	/**
	 * Built once per inflated row and kept as the row's tag, so recycled rows skip the
	 * findViewById lookups; both buttons send clicks to the activity's doOnClick.
	 */
	private class CareItemViewHolder {
		ImageView icon;
		TextView subject;
		TextView description;
		View deleteBtn;
		View followBtn;
		TextView hint;

		CareItemViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.editCareListIcon);
			subject = (TextView) view.findViewById(R.id.editCareListSubject);
			description = (TextView) view
					.findViewById(R.id.editCareListDescription);
			hint = (TextView) view.findViewById(R.id.editCareListHint);
			deleteBtn = view.findViewById(R.id.editCareListDelete);
			deleteBtn.setOnClickListener(EditCareListActivity.this);
			followBtn = view.findViewById(R.id.editCareListAdd);
			followBtn.setOnClickListener(EditCareListActivity.this);
		}

	}

	private class CareListAdapter extends BaseAdapter {
		@Override
		public void notifyDataSetChanged() {
			// The followed set is re-read before the redraw so rows reflect addMyCare or
			// removeMyCare calls made just before this refresh.
			myCareIdsSet = modelMgr.getMyCareSet();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null model list gives an empty list instead of failing.
			return careListModel == null ? 0 : careListModel.size();
		}

		@Override
		public Object getItem(int position) {
			return careListModel.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = createCareView();
			}
			fillCareInfo(convertView, careListModel.get(position));
			return convertView;
		}

	}

	/**
	 * Rows are recycled, so every branch sets each view's visibility explicitly; otherwise a
	 * reused row keeps the previous subject's buttons. A followed, removable subject shows delete;
	 * a followed, non-removable one shows neither button; an unfollowed one shows only follow.
	 */
	private void fillCareInfo(View view, CareInfo careInfo) {
		CareItemViewHolder vh = (CareItemViewHolder) view.getTag();
		vh.icon.setImageResource(careInfo.getIconResoureId());
		vh.icon.setTag(careInfo.getSubjectId());
		vh.subject.setText(careInfo.getSubject());
		vh.subject.setTag(careInfo.getSubjectId());
		vh.description.setText(careInfo.getDescription());
		vh.description.setTag(careInfo.getSubjectId());
		if (StringUtils.isNotEmpty(careInfo.getHint())) {
			vh.hint.setVisibility(View.VISIBLE);
			vh.hint.setText(careInfo.getHint());
		} else {
			vh.hint.setVisibility(View.GONE);
		}
		vh.hint.setTag(careInfo.getSubjectId());
		if (myCareIdsSet != null && myCareIdsSet.contains(careInfo.getSubjectId())) {
			if (careInfo.isRemoveAble()) {
				vh.deleteBtn.setVisibility(View.VISIBLE);
			} else {
				vh.deleteBtn.setVisibility(View.GONE);
			}
			vh.followBtn.setVisibility(View.GONE);
		} else {
			vh.deleteBtn.setVisibility(View.GONE);
			vh.followBtn.setVisibility(View.VISIBLE);
		}
		// Delete only needs the subject id, while the follow button carries the whole CareInfo
		// because doOnClick must check its certification requirement.
		vh.deleteBtn.setTag(careInfo.getSubjectId());
		vh.followBtn.setTag(careInfo);
	}

	private View createCareView() {
		View view = getLayoutInflater().inflate(R.layout.list_item_edit_care,
				null);
		view.setTag(new CareItemViewHolder(view));
		return view;
	}

	/**
	 * A subject whose detail class is CareRxbbmActivity first goes through CareFollowRxbbmActivity
	 * and is followed in onActivityResult; any other subject is followed straight away, and the
	 * local set changes only on SUCCESS.
	 */
	private void requestFollow(final Integer id) {
		Class<?> target = CareListModelMgr.getIntentClass(id);
		if (target == CareRxbbmActivity.class) {
			Intent it = new Intent();
			it.setClass(EditCareListActivity.this, CareFollowRxbbmActivity.class);
			it.putExtra("eventId", id);
			EditCareListActivity.this.startActivityForResult(it, CARE_EVENT);
		} else {
			FollowService.getInstance().addFollow(this, Long.valueOf(id), Constants.TYPE_CARE,
					new LoadCallback() {
						@Override
						public void execute(CallbackResult result,
								Object... obj) {
							if (CallbackResult.SUCCESS == result) {
								modelMgr.addMyCare(id);
								careListAdapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == CARE_EVENT) {
			// If the returned intent lacks the extra, the id falls back to 0 and that id is sent
			// to the follow service.
			final Integer id = data.getIntExtra("eventId", 0);
			FollowService.getInstance().addFollow(this, Long.valueOf(id), Constants.TYPE_CARE,
					new LoadCallback() {
						@Override
						public void execute(CallbackResult result,
								Object... obj) {
							if (CallbackResult.SUCCESS == result) {
								modelMgr.addMyCare(id);
								careListAdapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	/**
	 * The local followed set and the rows change only when the server reports SUCCESS; on failure
	 * the row keeps its delete button.
	 */
	private void deleteFollow(final Integer id) {
		FollowService.getInstance().cancelFollow(this, Long.valueOf(id), Constants.TYPE_CARE,
				new LoadCallback() {
					@Override
					public void execute(CallbackResult result, Object... obj) {
						if (CallbackResult.SUCCESS == result) {
							modelMgr.removeMyCare(id);
							careListAdapter.notifyDataSetChanged();
						}
					}

				});
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.editCareListDelete:
			deleteFollow((Integer) view.getTag());
			// The result is marked modified as soon as the request is sent, without waiting for
			// the server's answer.
			setModifiedResult();
			break;
		case R.id.editCareListAdd:
			CareInfo ci = (CareInfo) view.getTag();
			// Subjects that require certification are blocked for users whose flag lacks
			// CERTIFIED; the dialog appears instead and no follow request is made.
			if (ci.isValidCertified() && !FlagUtil.isMatch(FlagUtil.CERTIFIED, getSp().getFlag())) {
				showNotCertifiedDialog();
				break;
			}
			requestFollow(ci.getSubjectId());
			setModifiedResult();
			break;
		}
	}

	private DialogInterface.OnClickListener goCertifiedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent intent = new Intent(EditCareListActivity.this,
					CertifiedMethodActivity.class);
			startActivity(intent);
		}
	};

	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	private void showNotCertifiedDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.certified)
				.setMessage(R.string.not_certified_tip)
				.setPositiveButton(R.string.certified_now, goCertifiedListener)
				.setNegativeButton(R.string.cancel, cancelListener).create();
		dialog.show();
	}

	/**
	 * Ensures the result intent is built and set only once, however many follow or unfollow clicks
	 * occur.
	 */
	private boolean resultHasSet = false;

	private void setModifiedResult() {
		if (!resultHasSet) {
			resultHasSet = true;
			// The launching intent is reused as the result, so the caller gets back its own extras
			// plus the edit flag.
			Intent intent = getIntent();
			intent.putExtra("home.care.careList.edit.result", true);
			setResult(RESULT_OK, intent);
		}
	}
}
