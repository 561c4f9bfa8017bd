/*
 * Chat input bar that switches among three panels under one edit box: the system keyboard, an
 * emoji grid and a function grid with picture and location entries. isKeyboard records whether the
 * keyboard rather than the emoji grid is the current mode; the face button flips it, while a touch
 * on the editor, the back key, closeInput and a function pick all reset it. Panel changes notify
 * the height listener so the host can lay itself out again. Send hands non-empty text to
 * OnEmojiListener, and function picks start activities for result with the two request codes,
 * which the host must handle. The context must be an Activity, since it is cast to one.
 */
package org.galdarix.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.bean.RecentMessage;
import org.galdarix.common.util.KeyboardUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;

/**
 * 输入框和emoji选择框的页面
 */

public class EmojiLayout extends RelativeLayout implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, View.OnKeyListener {
    /**
     * Request codes the host activity receives in onActivityResult after the picture or location
     * picker returns.
     */
    public static final int SELECT_PIC_REQUEST_CODE = 100;
    public static final int SELECT_LOC_REQUEST_CODE = 200;
    /**
     * Fixed id given to the function grid so onItemClick can recognise it; it replaces any id set
     * in the layout.
     */
    private static final int FUNC_GRID_ID = 1;
    private View faceBtn;
    private ImageView faceBtnImage;
    private View funcBtn;
    private View sendBtn;
    private EditText sendContent;
    private EmojiView emojiBox;
    private GridView funcBox;
    private SimpleAdapter funcBtnAdapter;
    private EmojiLayoutHeightChangedListener inputStatusChangeListener;
    private OnEmojiListener onEmojiListener;
    private boolean isKeyboard = true;//当前是否显示系统键盘
    private Handler handler = new Handler();//UI线程处理函数
    private Context context;

    public EmojiLayout(Context context) {
        super(context);
        this.context = context;
    }

    public EmojiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmojiLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public EditText getSendContent() {
        return sendContent;
    }

    public void setOnEmojiListener(OnEmojiListener onEmojiListener) {
        this.onEmojiListener = onEmojiListener;
    }

    /**
     * Must run after inflation, because it uses funcBtn and rebuilds the grid adapter; NO_FUNC
     * only hides the button and keeps the grid entries that were already built.
     */
    public void config(EmojiLayoutConfig config) {
        switch (config) {
            case NO_FUNC:
                funcBtn.setVisibility(View.GONE);
                break;
            case ONLY_PIC:
                funcBtn.setVisibility(View.VISIBLE);
                initFuncBox(new EmojiLayoutFunc[]{EmojiLayoutFunc.PIC});
                break;
            case ALL:
                funcBtn.setVisibility(View.VISIBLE);
                initFuncBox(new EmojiLayoutFunc[]{EmojiLayoutFunc.PIC,
                        EmojiLayoutFunc.LOCATION});
                break;
            default:
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        requestFocus();
        initView();
        initFuncBox(new EmojiLayoutFunc[]{EmojiLayoutFunc.PIC, EmojiLayoutFunc.LOCATION});
    }

    public boolean isKeyboard() {
        return isKeyboard;
    }

    public void setKeyboard(boolean isKeyboard) {
        this.isKeyboard = isKeyboard;
    }

    public void setShowFunc(boolean isShowFunc) {
        this.funcBtn.setVisibility(isShowFunc ? View.VISIBLE : View.GONE);
    }

    public void focusEditor() {
        this.sendContent.requestFocus();
    }

    public void setInputHint(String hint) {
        this.sendContent.setHint(hint);
    }

    /**
     * The layout must contain every one of these ids. emojiBox is given sendContent as its content
     * view.
     */
    private void initView() {
        faceBtn = findViewById(R.id.faceBtn);
        faceBtnImage = (ImageView) findViewById(R.id.faceBtnImage);

        funcBtn = findViewById(R.id.funcBtn);
        sendBtn = findViewById(R.id.sendBtn);
        sendContent = (EditText) findViewById(R.id.sendContent);
        sendContent.setOnKeyListener(this);
        emojiBox = (EmojiView) findViewById(R.id.emojiBox);
        emojiBox.setContentView(sendContent);
        funcBox = (GridView) findViewById(R.id.funcBox);

        faceBtn.setOnClickListener(this);
        funcBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        sendContent.setOnTouchListener(this);
    }

    /**
     * Each call builds a new SimpleAdapter that binds every function's "image" drawable id and
     * "text" label to the item layout's image and text views; the order of funcs is the order of
     * the grid.
     */
    private void initFuncBox(EmojiLayoutFunc[] funcs) {
        funcBox.setId(FUNC_GRID_ID);
        List<Map<String, Object>> funcBtns = new ArrayList<Map<String, Object>>();
        for (EmojiLayoutFunc func : funcs) {
            funcBtns.add(func.getViewMap(getContext()));
        }
        funcBtnAdapter = new SimpleAdapter(context, funcBtns,
                R.layout.fragmemt_input_func, new String[]{"image", "text"},
                new int[]{R.id.funcSubImage, R.id.funcSubBtn});
        funcBox.setAdapter(funcBtnAdapter);
        funcBox.setOnItemClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {// 按钮切换
            case R.id.faceBtn:
                funcBox.setVisibility(View.GONE);// 隐藏功能按钮
                if (isKeyboard) {// 系统键盘
                    faceBtnImage.setImageResource(R.drawable.keyboard);
                    KeyboardUtil.closeInput((Activity) getContext());
                    // The emoji grid appears 50 ms after the keyboard is asked to close, and the
                    // height listener is notified from that delayed task.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emojiBox.setVisibility(View.VISIBLE);
                            if (inputStatusChangeListener != null) {
                                inputStatusChangeListener.onHeightChanged();
                            }
                        }
                    }, 50);
                } else {// 表情
                    faceBtnImage.setImageResource(R.drawable.face);
                    KeyboardUtil.showInput((Activity) getContext());
                    // Going back, the keyboard is requested first and the emoji grid is hidden 50
                    // ms later; the height listener is not called on this path.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            emojiBox.setVisibility(View.GONE);
                        }
                    }, 50);
                }
                sendContent.requestFocus();
                // Flipped once per press, so repeated presses alternate between the two branches
                // above.
                isKeyboard = !isKeyboard;
                break;
            case R.id.funcBtn:
                emojiBox.setVisibility(View.GONE);
                KeyboardUtil.closeInput((Activity) getContext());// 关闭系统键盘
                // The emoji grid and keyboard are closed first, then the function grid's
                // visibility is set based on whether it is currently gone.
                WidgetUtil.toggleByFlag(funcBox, funcBox.getVisibility() == View.GONE);
                if (inputStatusChangeListener != null) {
                    inputStatusChangeListener.onHeightChanged();
                }
                break;
            case R.id.sendBtn:
                // With no listener or empty input, nothing is sent and the text stays; otherwise
                // the text goes out as MediaType.TEXT and the editor is cleared.
                if (onEmojiListener != null && StringUtil.isNotEmpty(sendContent.getText())) {
                    onEmojiListener.send(sendContent.getText().toString(), RecentMessage.MediaType.TEXT);
                    sendContent.setText("");
                }
                break;
        }
    }

    /**
     * Unlike changeToKeyboardStatus, this does not notify the height listener.
     */
    public void closeInput() {
        KeyboardUtil.closeInput((Activity) context);
        funcBox.setVisibility(GONE);
        emojiBox.setVisibility(GONE);
        faceBtnImage.setImageResource(R.drawable.face);
        isKeyboard = true;
    }

    /**
     * 点击输入框时收起表情栏
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the edit box still handle the touch itself after the panels close.
        changeToKeyboardStatus();
        return false;
    }

    /**
     * 监听返回事件
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result;
        // Back closes an open emoji or function grid and consumes the key; in every other case the
        // key goes to this layout's own onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && (emojiBox.getVisibility() == View.VISIBLE || funcBox.getVisibility() == View.VISIBLE)) {
            changeToKeyboardStatus();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 转换到键盘状态
     */
    private void changeToKeyboardStatus() {
        faceBtnImage.setImageResource(R.drawable.face);// 切换为系统键盘默认背景
        emojiBox.setVisibility(View.GONE);
        funcBox.setVisibility(View.GONE);
        isKeyboard = true;
        if (inputStatusChangeListener != null) {
            inputStatusChangeListener.onHeightChanged();
        }
    }

    /**
     * Choice for config: which function entries the input bar offers, if any.
     */
    public static enum EmojiLayoutConfig {
        ALL, NO_FUNC, ONLY_PIC
    }

    /**
     * Function grid entries, each pairing a drawable id with a string resource id for its label.
     */
    public static enum EmojiLayoutFunc {
        PIC(R.drawable.ic_chat_fun_pic, R.string.picture), LOCATION(
                R.drawable.ic_chat_fun_loc, R.string.location);
        private int image;// 功能图标
        private int text;// 功能说明

        EmojiLayoutFunc(int image, int text) {
            this.image = image;
            this.text = text;
        }

        /**
         * The keys match the from-array in initFuncBox; the label is resolved to a string, while
         * the image stays a resource id.
         */
        public Map<String, Object> getViewMap(Context context) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", image);
            map.put("text", context.getString(text));
            return map;
        }
    }

    /**
     * Drops the send listener on detach so this view no longer holds a reference to the host's
     * listener.
     */
    @Override
    protected void onDetachedFromWindow() {
        onEmojiListener = null;
        super.onDetachedFromWindow();
    }

    /**
     * 功能栏点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only clicks from the function grid are handled, matched by its fixed id.
        switch (parent.getId()) {
            case FUNC_GRID_ID:// 选择功能按钮
                TextView funcSubBtn = (TextView) view
                        .findViewById(R.id.funcSubBtn);
                String btnText = funcSubBtn.getText().toString();
                // The entry is identified by comparing its shown label with the localized string,
                // not by its position in the grid.
                if (btnText.equals(context
                        .getString(R.string.picture))) {
                    Intent intent = new Intent(context,
                            SelectImageActivity.class);
                    intent.putExtra("NEED_CROP", false);
                    intent.putExtra("MULTI_SELECT", true);
                    ((Activity) context).startActivityForResult(intent,
                            SELECT_PIC_REQUEST_CODE);
                } else if (btnText.equals(context
                        .getString(R.string.location))) {
                    Intent intent = new Intent(context,
                            SelectPlaceActivity.class);
                    SharePreferenceUtil sp = SharePreferenceUtil
                            .getInstance(((Activity) context).getApplication());
                    intent.putExtra("city", sp.getCity());
                    // The stored coordinate is read as longitude at index 0 and latitude at index
                    // 1; Double.valueOf throws NumberFormatException if either is not a number.
                    String[] coordinate = sp.getCoordinate();
                    intent.putExtra("lng",
                            Double.valueOf(coordinate[0]));
                    intent.putExtra("lat",
                            Double.valueOf(coordinate[1]));
                    ((Activity) context).startActivityForResult(
                            intent, SELECT_LOC_REQUEST_CODE);
                }
                // Runs after either branch, so the panels close and the height listener fires
                // whenever a grid entry is tapped.
                changeToKeyboardStatus();
            default:
                break;
        }
    }

    /**
     * Registers the listener notified by the face, function, touch and back-key paths; passing
     * null turns those notifications off.
     */
    public void setLayoutHeightChangedListener(
            EmojiLayoutHeightChangedListener l) {
        inputStatusChangeListener = l;
    }

    /**
     * Receives outgoing content; text sends pass the editor's string with MediaType.TEXT.
     */
    public interface OnEmojiListener {
        void send(Object text, RecentMessage.MediaType type);
    }
}
