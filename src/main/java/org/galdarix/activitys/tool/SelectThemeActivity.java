/*
 * Shows theme names from the server and returns the tapped one as the theme extra on the launching
 * intent. A request is sent once at start and again on each edit of the name box, with the typed
 * text as the name parameter when it is not empty. Each request gets a number from requestSeq, and
 * only the newest one's response rebuilds the list: the typed text wrapped in # first, then every
 * returned name wrapped the same way.
 */
package org.galdarix.activitys.tool;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.AbstractHttpAsyncTask;

public class SelectThemeActivity extends BaseActivity {

	private ListView themeList;
	private TextView returnBtn;
	private ArrayAdapter<String> adapter;
	private List<String> themeDesList;
	private Button cancelBtn;
	private EditText themeNameText;
	/**
	 * Rebuilt on every text change; read by the request task and again in onPostExecute.
	 */
	private List<NameValuePair> params;
	/**
	 * Number of the newest request. Responses from older requests are not shown.
	 */
	private int requestSeq;

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = getIntent();
			intent.putExtra("theme", adapter.getItem(position));
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public void initView() {
		themeDesList = new ArrayList<String>();
		themeList = (ListView) findViewById(R.id.theme_list);
		adapter = new ArrayAdapter<String>(this,
				R.layout.list_item_select_theme, themeDesList);

		themeList.setAdapter(adapter);
		themeList.setOnItemClickListener(listener);

		themeNameText = (EditText) findViewById(R.id.theme_name);
		themeNameText.addTextChangedListener(
				watcher);

		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(this);
		
		returnBtn = (TextView) findViewById(R.id.returnBtn);
		returnBtn.setOnClickListener(this);
		
		getTask().execute();
	}

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			params = new ArrayList<NameValuePair>();
			String theme = themeNameText.getText().toString();
			// An empty box sends no name parameter.
			if (theme.length() > 0) {
				params.add(new BasicNameValuePair("name", theme));
			}
			// Each change starts a new request. The list shows only the newest request's response.
			getTask().execute();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
		case R.id.cancel_btn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_select_theme;
	}
	
	private AbstractHttpAsyncTask getTask(){
		// The number is taken when the task is built, before it runs, so any later edit makes this
		// task stale.
		final int seq = ++requestSeq;
		return new AbstractHttpAsyncTask(this) {
			@Override
			protected String getRequestMethod(){
				return "get";
			}
			
			@Override
			protected List<NameValuePair> getRequestParams() {
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_get_themes;
			}

			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A stale response is dropped whole and the list is left untouched.
				if (seq != requestSeq) {
					return;
				}
				themeDesList = new ArrayList<String>();
				adapter.clear();
				// Example: typing run and getting a reply with one theme named running shows #run#
				// then #running#.
				if(params != null && params.size() > 0){
					adapter.add("#" + params.get(0).getValue() + "#");
				}
				// Any status other than OK, or a reply that fails to parse, leaves only the typed
				// entry; a failure partway through keeps the names added before it.
				switch (result) {
				case HttpStatus.SC_OK:
					try {
						JSONTokener jsonParser = new JSONTokener(entityStr);
						JSONArray datas = (JSONArray) jsonParser.nextValue();

						for (int i = 0; i < datas.length(); i++) {
							JSONObject temp = datas.getJSONObject(i);
							String themeName = temp.getString("name");
							adapter.add("#" + themeName + "#");
						}
					} catch (Exception e) {
						break;
					}
				default:
					break;
				}
				themeList.setAdapter(adapter);
			}
		};
	}
}
