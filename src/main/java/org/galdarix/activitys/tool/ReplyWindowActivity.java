/*
 * Provides a reply input window that sends a text or picture reply through the IReplyService
 * chosen by the reply type, then returns what was sent to its caller. It needs a nonzero object id
 * and a reply type in its extras; otherwise it closes. An unsent draft survives between openings
 * in two static fields, a target key and the saved text. The text is restored when the next window
 * opens for the same user or, if no user is given, the same object. Any unconsumed touch or click
 * closes the window and keeps the draft.
 */
package org.galdarix.activitys.tool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.umeng.socialize.common.SocializeUtils;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.bean.RecentMessage;
import org.galdarix.bean.RecentMessage.MediaType;
import org.galdarix.common.emoji.EmojiHandler;
import org.galdarix.common.util.KeyboardUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.IReplyService;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.EmojiLayout;
import org.galdarix.view.EmojiLayout.OnEmojiListener;
import org.galdarix.view.ReplyWindow;
import org.galdarix.view.ReplyWindow.ReplyType;

public class ReplyWindowActivity extends BaseActivity implements OnEmojiListener{
	private ReplyType replyType = null;
	
	private Long transferId;
	
	private String toUserName;
	
	private Long toUserId;
	
	private EmojiLayout emojiLayout;
	
	private Long replyObjectId;
	
	private IReplyService replyService;
	
	/**
	 * Draft key, taken from the target user id when one is given and from the object id otherwise.
	 * The send callback sets it to null, which stops onDestroy from saving the text.
	 */
	private static Long lastReplyToId  = null;
	
	private static Editable lastDraftMessage = null;
	
	private Handler handler = new Handler();
	
	private Editable initMessage = null;
	
	@Override
	public void initView() {
		Intent intent = getIntent();
		// 0 is the default when the extra is absent, so a missing id also closes the window.
		replyObjectId = intent.getLongExtra("replyLObjectId", 0);
		if ( replyObjectId == 0 ) {
			finish();
		} else {
			replyType = (ReplyType) intent.getSerializableExtra("replyExecuteService");
			if ( replyType == null ) {
				finish();
			} else {
				transferId = (Long) intent.getSerializableExtra("replyTransfer");
				toUserName = intent.getStringExtra("replyToUserName");
				toUserId = (Long) intent.getSerializableExtra("replyToUserId");
				if(toUserId!=null)
				{
					// The draft is restored only when this target equals the previous window's
					// target. The key is replaced in every case, so opening a different target
					// leaves the old draft to be overwritten when this window is destroyed.
					if(toUserId.equals(lastReplyToId)){
						initMessage = lastDraftMessage;
					}
					lastReplyToId=toUserId;
				}
				else
				{
					if(replyObjectId.equals(lastReplyToId)){
						initMessage = lastDraftMessage;
					}
					lastReplyToId=replyObjectId;
				}				
				replyService = ReplyWindow.getReplyService(replyType);
				emojiLayout = (EmojiLayout) findViewById(R.id.emojiLayout);
				emojiLayout.setOnEmojiListener(this);
				
				switch(replyType)
				{
				case ACTIVITY:
					emojiLayout.config(EmojiLayout.EmojiLayoutConfig.ONLY_PIC);
					break;
				default:
					emojiLayout.config(EmojiLayout.EmojiLayoutConfig.NO_FUNC);
				}
				// The hint names the recipient only when a transfer id is present as well as a
				// non-empty name.
				if(transferId !=null && StringUtil.isNotEmpty(toUserName)){
					emojiLayout.setInputHint("对"+toUserName+"回复");
				}
				if(initMessage != null){
					emojiLayout.getSendContent().setText(initMessage);
				}
				// Showing the keyboard and focusing the editor are posted 100 ms after setup
				// rather than run immediately.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						KeyboardUtil.showInput(ReplyWindowActivity.this);
						emojiLayout.focusEditor();
					}
				}, 100);
			}
		}
	}

	@Override
	public void doOnClick(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// A copy of the text is kept, without the editor's watchers and with its emojis bound to the
		// application, so it can be placed back into the editor later. It is skipped once a send
		// has cleared the key.
		if(lastReplyToId != null && emojiLayout != null){
			lastDraftMessage = EmojiHandler.replaceEmojis(getApplication(),
					new SpannableStringBuilder(emojiLayout.getSendContent().getText()));
		}
		super.onDestroy();
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_input_window;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	@Override
	public void send(Object delegate, MediaType mediaType) {
		String message = null;
		List<Uri> uris = null;
		// Pictures skip the text checks, so message stays null and uris carries the selection.
		// Text must be non-blank and no longer than 140 by the library's length count; otherwise a
		// toast appears and nothing is sent.
		if(mediaType==MediaType.PICTURE){
			uris = (List<Uri>) delegate;
		}else{
			message = delegate.toString();
			if(StringUtil.isEmpty(message.trim())){
				ToastUtil.showToast(this, "输入内容为空");
				return;
			}else if(SocializeUtils.countContentLength(message)>140){
				ToastUtil.showToast(this, "输入内容超过140个字.");
				return;
			}
		}
		
		// The callback takes args[0] as the sent text and the optional args[1] as the picture
		// Uris, which become file-scheme strings for the caller. The ids and the recipient name
		// are added to the result so the caller can tell which target was answered.
		replyService.sendReplyMessage(replyObjectId, message, this.replyType, uris, this.transferId, this, new LoadCallback() {
			
			@Override
			public void execute(CallbackResult callbackResult, Object... args) {
				
				//消息发送后，置空草稿信息
				lastReplyToId = null;
				
				Intent intent = getIntent();
				intent.putExtra("replyContent", (String)args[0]);
				intent.putExtra("replyLObjectId", replyObjectId);
				if(args.length > 1 && args[1] != null){
					List<Uri> uris = (List<Uri>) args[1];
					ArrayList<String> images = new ArrayList<String>(uris.size());
					for(Uri uri : uris){
						images.add(ImageDownloader.Scheme.FILE.wrap(uri.getPath()));
					}
					intent.putStringArrayListExtra("replyImages", images);
				}
				intent.putExtra("replyTransfer", transferId);
				intent.putExtra("replyToUserName", toUserName);
				intent.putExtra("replyToUserId", toUserId);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
				
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 100 with RESULT_OK is handled. Its "output" Parcelables are cast to
		// Uri and sent immediately, and a result without that array sends nothing.
		if(resultCode==Activity.RESULT_OK && requestCode==100){
			Parcelable[] ps = data.getParcelableArrayExtra("output");
			List<Uri> uris = new ArrayList<Uri>();
			if(ps!=null){
				for(Parcelable p : ps){
					uris.add((Uri)p);
				}
				send(uris,MediaType.PICTURE);
			}
		}
	}

}
