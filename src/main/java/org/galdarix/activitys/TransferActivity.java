/*
 * Forwards an event to chosen contacts with a message. The event id, icon and title come from
 * intent extras transferId, transferIcon and transferTitle. Contacts are picked through
 * SelectContactActivity, up to five of them. On confirm, the id, the typed text and the picked id
 * list go to EventService.transferEvent. An emoji panel can be toggled against the soft keyboard.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.KeyboardUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.EventService;
import org.galdarix.view.EmojiView;

/*点击即可分享Activity*/
public class TransferActivity extends BaseActivity{
	private TextView confirmBtn;
	private EmojiView emojiBox;
	/**
	 * Null until contacts are picked and emptied by deleteContact; it is passed to transferEvent
	 * as is, so it may be null or empty there.
	 */
	private List<String> forwardContacts;
	private EditText sendContent;
	private Handler handler = new Handler();
	private Button selectContacterBtn;
	private Button deleteContactBtn;
	private ImageView faceBtnImage;

	@Override
	public void initView() {
		sendContent = (EditText) findViewById(R.id.sendContent);
		emojiBox = (EmojiView) findViewById(R.id.emojiBox);
		// The emoji panel inserts into the message field.
		emojiBox.setContentView(sendContent);
		faceBtnImage = (ImageView) findViewById(R.id.faceBtnImage);
		faceBtnImage.setOnClickListener(this);
		selectContacterBtn = (Button) findViewById(R.id.transferSelectContectBtn);
		selectContacterBtn.setOnClickListener(this);
		deleteContactBtn = (Button) findViewById(R.id.transferDeleteContactBtn);
		deleteContactBtn.setOnClickListener(this);
		confirmBtn = (TextView) findViewById(R.id.confirmTransferBtn);
		confirmBtn.setOnClickListener(this);
		findViewById(R.id.transfer_return_btn).setOnClickListener(this);
		ImageView imageView = (ImageView) findViewById(R.id.transferIcon);
		Intent intent = getIntent();
		// The "_42x42" suffix is handed to getImageUrl together with the icon id.
		YGMApplication.displayNormalImage(ImageUtil.getImageUrl(intent.getStringExtra("transferIcon"), "_42x42", this), imageView);
		WidgetUtil.setText(findViewById(R.id.transferEventSubject), intent.getStringExtra("transferTitle"));
		// The keyboard is shown and the field focused 100 ms later rather than during initView.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				KeyboardUtil.showInput(TransferActivity.this);
				sendContent.requestFocus();
			}
		}, 100);
	}

	@Override
	public void doOnClick(View v) {
		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.transfer_return_btn:
			this.finish();
			break;
		case R.id.confirmTransferBtn:
			// A missing transferId extra becomes 0.
			EventService.getInstance().transferEvent(intent.getLongExtra("transferId", 0), sendContent.getText().toString(), forwardContacts, this);
			break;
		case R.id.faceBtnImage:
			// When the panel is about to open, because it is currently GONE, the keyboard is
			// closed first; the toggle then shows a hidden panel or hides a visible one.
			if (emojiBox.getVisibility() == View.GONE) {
				KeyboardUtil.closeInput(this);
			}
			WidgetUtil.toggleByFlag(emojiBox, emojiBox.getVisibility() == View.GONE);
			break;
		case R.id.transferSelectContectBtn:
			selectContect();
			break;
		case R.id.transferDeleteContactBtn:
			deleteContact();
			break;
		default:
			break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_transfer;
	}
	
	private void deleteContact() {
		if (forwardContacts != null) {
			forwardContacts.clear();
		}
		selectContacterBtn.setText("");
	}

	private void selectContect() {
		Intent selectContactIntent = new Intent(this, SelectContactActivity.class);
		// Limits the picker to 5 contacts; request code 3 must match the check in
		// onActivityResult.
		selectContactIntent.putExtra("SELECT_LIMIT", 5);
		selectContactIntent.putExtra("NO_FILTER", true);
		startActivityForResult(selectContactIntent, 3);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 3) {
			// The result is expected to carry the picked ids under idList and their display names
			// under contacterNames.
			forwardContacts = data.getStringArrayListExtra("idList");
			selectContacterBtn.setText(data.getStringExtra("contacterNames"));
		}	
		// super runs for every result, including ones ignored above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
