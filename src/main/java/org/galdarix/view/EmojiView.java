/*
 * Emoji picker panel that pages grids of emoji icons in a ViewPager and writes the chosen emoji
 * into an attached EditText. After inflation it loads the pages from EmojiHandler and builds one
 * GridView per page. It also adds a copy of the last page in front and a copy of the first page
 * behind, one dot per real page, and then binds the pager. onPageSelected jumps from either copy
 * to the real page it mirrors, which makes swiping wrap around, and keeps curPosition in step so
 * item clicks and dots index the right page. A cell click either sends a backspace or inserts the
 * emoji text with an EmojiSpan over it.
 */
package org.galdarix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.common.emoji.EmojiHandler;
import org.galdarix.common.emoji.EmojiSpan;
import org.galdarix.common.util.CollectionUtil;

public class EmojiView extends RelativeLayout implements AdapterView.OnItemClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Bound to the looper of the thread that constructs the view; used to defer page setup in
     * onFinishInflate.
     */
    private Handler handler = new Handler();
    private Context context;

    /**
     * Every page grid gets this same id.
     */
    private static final int EMOJI_GRID_ID = 0x01;

    private ViewPager emojiPaper;
    private EditText contentView;

    private LinearLayout indicatorContainer;
    private List<ImageView> indicatorViews;

    // emoji集合，提供多页数据加载
    private List<List<Pair<Integer, Integer>>> emojis;

    // 多页视图集合
    private List<View> pageViews;
    /**
     * Index in pageViews of the shown page; real pages are 1 to pageViews.size() - 2, so
     * curPosition - 1 indexes both emojis and indicatorViews.
     */
    private int curPosition;

    /**
     * Serves the prebuilt page views by position; instantiateItem attaches the view itself and
     * returns it as the key, which is why isViewFromObject compares by identity.
     */
    private class EmojiPageAdapter extends PagerAdapter {

        private List<View> views;

        public EmojiPageAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return CollectionUtil.size(views);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
    }

    /**
     * Feeds one page's pairs to a grid; pair.second is a drawable id, or -1 for an empty filler
     * cell.
     */
    private class EmojiAdapter extends BaseAdapter {

        private Context context;
        private List<Pair<Integer, Integer>> emojis;

        public EmojiAdapter(Context context,
                List<Pair<Integer, Integer>> emojis) {
            super();
            this.context = context;
            this.emojis = emojis;
        }

        @Override
        public int getCount() {
            return CollectionUtil.size(emojis);
        }

        @Override
        public Object getItem(int position) {
            return emojis == null ? null : emojis.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertVew, ViewGroup parent) {
            ImageView iv;
            // New cells are fixed at 85 by 85 pixels with 8 pixel padding; recycled cells keep
            // those settings.
            if (convertVew == null) {
                iv = new ImageView(context);
                iv.setLayoutParams(new GridView.LayoutParams(85, 85));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setPadding(8, 8, 8, 8);
            } else {
                iv = (ImageView) convertVew;
            }
            @SuppressWarnings("unchecked")
            Pair<Integer, Integer> pair = (Pair<Integer, Integer>) getItem(position);
            // Filler pairs get a transparent background instead of an image.
            if (pair.second == -1) {
                iv.setBackgroundResource(R.color.transparent);
            } else {
                iv.setImageResource(pair.second);
            }
            return iv;
        }
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmojiView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children are looked up by id, so the inflated layout must contain a ViewPager
        // emojiPaper and a LinearLayout indicatorContainer.
        this.emojiPaper = (ViewPager) findViewById(R.id.emojiPaper);
        this.indicatorContainer = (LinearLayout) findViewById(R.id.indicatorContainer);
        // Posted rather than run inline, so loading and binding happen in a later message on the
        // handler's looper. The order matters: initIndicator counts the pageViews built by
        // initPaper, and initBindData binds them.
        handler.post(new Runnable() {

            @Override
            public void run() {
                emojis = EmojiHandler.getPageEmojis(context);
                initPaper();
                initIndicator();
                initBindData();
            }
        });
    }

    public void setContentView(EditText contentView) {
        this.contentView = contentView;
        // Touching the text field hides the panel; returning false lets the EditText still handle
        // the touch itself.
        this.contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EmojiView.this.setVisibility(GONE);

                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Clicks are ignored until setContentView has supplied a target field.
        if (contentView != null) {
            // position is the cell within the grid, and curPosition - 1 maps the pager index to
            // its emoji page; for example, pager index 2 reads emojis.get(1).
            Pair<Integer, Integer> pair = emojis.get(curPosition - 1).get(
                    position);
            // The back icon appended to every page deletes, and filler cells marked -1 do nothing.
            if (pair.second == R.drawable.icon_input_back) {
                backspace(contentView);
            } else if (pair.second != -1) {
                input(contentView, EmojiHandler.newString(pair.first),
                        pair.second);
            }
        }
    }

    /**
     * Builds pageViews as [copy of last page, page 1 .. page n, copy of first page]; with 3 emoji
     * pages that is 5 views.
     */
    private void initPaper() {
        // 分配Emoji页
        this.pageViews = new ArrayList<View>();
        // 第一页显示最后一页
        GridView startView = createGridView(emojis.get(emojis.size() - 1));
        pageViews.add(startView);

        // 图像填充页
        for (List<Pair<Integer, Integer>> item : emojis) {
            // Pages shorter than 20 are padded with (-1, -1) fillers up to 20, and then the back
            // icon is added as item 21, giving three full rows of 7. The lists are changed in
            // place, so both copy grids share the same list objects and show the padding and back
            // icon too.
            if (item.size() != 20) {
                //填充剩余
                int size = item.size();
                for (int j = 0; j < 20 - size; j++) {
                    item.add(new Pair<Integer, Integer>(-1, -1));
                }
            }
            item.add(new Pair<Integer, Integer>(0, R.drawable.icon_input_back));
            GridView gv = createGridView(item);
            pageViews.add(gv);
        }

        // 最后页显示第一页
        GridView endView = createGridView(emojis.get(0));
        pageViews.add(endView);
    }

    /**
     * Creates one page grid of 7 columns whose cell clicks all go to this view's onItemClick.
     */
    @SuppressWarnings("deprecation")
    private GridView createGridView(
            List<Pair<Integer, Integer>> emojis) {
        // 生成ViewPager每页的表情view
        GridView gv = new GridView(context);
        EmojiAdapter adapter = new EmojiAdapter(context, emojis);
        gv.setId(EMOJI_GRID_ID);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);
        gv.setNumColumns(7);
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setCacheColorHint(0);
        gv.setPadding(5, 0, 5, 0);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        gv.setGravity(Gravity.CENTER);
        return gv;
    }

    /**
     * Adds one 8 by 8 dot per real page, skipping the two copies at either end; the first real
     * page starts highlighted.
     */
    private void initIndicator() {
        indicatorViews = new ArrayList<ImageView>();
        // 循环加入点点
        for (int i = 1; i < pageViews.size() - 1; i++) {
            ImageView imageView = new ImageView(context);
            imageView
                    .setBackgroundResource(i == 1 ? R.drawable.drawable_circle_2
                            : R.drawable.drawable_circle_1);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            new android.view.ViewGroup.LayoutParams(
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            indicatorContainer.addView(imageView, layoutParams);
            indicatorViews.add(imageView);
        }
    }

    private void initBindData() {
        // 填充ViewPager的数据适配器
        emojiPaper.setAdapter(new EmojiPageAdapter(pageViews));
        // Starts on the first real page, not the leading copy, and sets curPosition to match.
        emojiPaper.setCurrentItem(curPosition = 1);

        emojiPaper.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Example with 5 page views: selecting 0 jumps without animation to 3, the last real page;
     * selecting 4 jumps to 1; any other position is kept as is.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            emojiPaper.setCurrentItem(curPosition = pageViews.size() - 2,
                    false);
        } else if (position == pageViews.size() - 1) {

            emojiPaper.setCurrentItem(curPosition = 1, false);
        } else {
            curPosition = position;
        }
        drawIndicator();
    }

    /**
     * Highlights dot curPosition - 1 and resets all the others.
     */
    private void drawIndicator() {
        for (int i = 0; i < indicatorViews.size(); i++) {
            if (i == curPosition - 1) {
                indicatorViews.get(i).setBackgroundResource(
                        R.drawable.drawable_circle_2);
            } else {
                indicatorViews.get(i).setBackgroundResource(
                        R.drawable.drawable_circle_1);
            }
        }
    }

    // “X”按钮 向键盘写入一个退格键事件
    private void backspace(EditText editText) {
        // Builds a single ACTION_DOWN (action 0) event for the delete key with soft keyboard
        // flags, so the EditText handles it like a keyboard delete.
        KeyEvent event =
                new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        editText.dispatchKeyEvent(event);
    }

    // 显示表情
    private void input(EditText editText, String unicode, int icon) {
        // The selection ends may come in either order, so the smaller one is the insert offset.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int offset = Math.min(start, end);
        // A negative start means there is no selection; the text is appended, and the offset is
        // the old length.
        if (start < 0) {
            offset = editText.getText().length();
            editText.append(unicode);
        } else {
            // Otherwise the selected range, possibly empty, is replaced by the emoji string.
            editText.getText().replace(Math.min(start, end),
                    Math.max(start, end), unicode, 0, unicode.length());
        }
        Editable editable = contentView.getText();
        // The whole text is copied so that an EmojiSpan built with the icon and 40 covers just the
        // inserted characters. For example, text "ab" with the cursor at 1 and a 2-char emoji
        // gives a span over 1 to 3, with the cursor ending at 3.
        SpannableStringBuilder spannable = new SpannableStringBuilder(editable);
        spannable.setSpan(new EmojiSpan(context, icon, 40), offset,
                offset + unicode.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(spannable);
        // The cursor is put back right after the inserted emoji.
        contentView.setSelection(offset + unicode.length());
    }
}
