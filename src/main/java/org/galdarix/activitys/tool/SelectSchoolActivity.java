/*
 * Two-step picker: first a list of provinces from SchoolManager, then the schools of the tapped
 * province, whose name and id are returned to the caller. level records which list is shown, and
 * one adapter has its data swapped between the two lists. The return button and the back key both
 * call backLevel, which goes from schools back to provinces or closes the screen from the province
 * list.
 */
package org.galdarix.activitys.tool;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.manager.SchoolManager;

public class SelectSchoolActivity extends BaseActivity implements OnItemClickListener {

	private TextView returnBtn;
	private ListView schoolList;
	private SchoolAdapter adapter = null;
	/**
	 * Kept so backLevel can show the provinces again without asking SchoolManager a second time.
	 */
	private List<Pair<Long, String>> provinces = null;
	private SchoolManager schoolManager;

	/**
	 * 1 while provinces are shown, 2 while schools are shown.
	 */
	private int level = 1;

	@Override
	public void initView() {
		schoolList = (ListView) findViewById(R.id.schoolList);
		returnBtn = (TextView) findViewById(R.id.returnBtn);
		schoolManager = SchoolManager.getInstance(getApplication());

		adapter = new SchoolAdapter(this, provinces = schoolManager.getProvinces());
		schoolList.setAdapter(adapter);
		schoolList.setOnItemClickListener(this);

		returnBtn.setOnClickListener(this);
	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			backLevel();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's tag is its TextView, set in getView, and that TextView's tag is the Long from
		// the pair, so both the text and the id come from the tapped row.
		TextView text = (TextView) view.getTag();
		String checked = text.getText().toString();
		Long schoolId = (Long) text.getTag();

		if (level == 1) {
			// At level 1 the tapped text is a province name, and it is used to load that
			// province's schools.
			adapter.setStrs(schoolManager.getSchoolsByProv(checked));
			level = 2;
		} else if (level == 2 || level == 3) {
			// The result carries the school's name as value and its id as schoolId.
			setResult(RESULT_OK, new Intent().putExtra("value", checked).putExtra("schoolId", schoolId));
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			backLevel();
			return true;
		}
		// Back is consumed above and goes up one level instead of closing at once. Other keys
		// are passed on.
		return super.onKeyDown(keyCode, event);
	}

	private void backLevel() {
		if (level == 1 || level == 3) {
			finish();
		} else if (level == 2) {
			adapter.setStrs(provinces);
			level = 1;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_select_school;
	}

	private class SchoolAdapter extends BaseAdapter {
		private List<Pair<Long, String>> pairs;
		private LayoutInflater inflater;

		public SchoolAdapter(Context context, List<Pair<Long, String>> pairs) {
			this.pairs = pairs;
			inflater = LayoutInflater.from(context);
		}

		public void setStrs(final List<Pair<Long, String>> pairs) {
			this.pairs = pairs;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(pairs);
		}

		@Override
		public Object getItem(int position) {
			return pairs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int positon, View view, ViewGroup parent) {
			TextView holder;
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_select_school, null);
				holder = (TextView) view.findViewById(R.id.schoolItem);
				view.setTag(holder);
			} else {
				holder = (TextView) view.getTag();
			}

			Pair<Long, String> pair = (Pair<Long, String>) getItem(positon);
			// The id is stored on the TextView so onItemClick can read it back.
			holder.setTag(pair.first);
			holder.setText(pair.second);

			return view;
		}
	}
}
