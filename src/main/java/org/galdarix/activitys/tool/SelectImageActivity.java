/*
 * Lets the user pick a photo from the device gallery or take one with the camera, then returns the
 * chosen image Uri (or an array of Uris) to the caller as the result and finishes. initView reads
 * the intent options, wires the listeners and posts a scan. The scan fills a grid adapter with
 * every image and a folder adapter with the image folders. The folder panel slides in and out to
 * switch which folder's images the grid shows. Single taps on the grid either launch the camera,
 * optionally run the image through a square crop via onActivityResult, or toggle checkboxes whose
 * shared multiUris set becomes the result array.
 */
package org.galdarix.activitys.tool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.common.image.ImageFolder;
import org.galdarix.common.image.ImageHandler;
import org.galdarix.common.image.ImageScanResult;
import org.galdarix.common.image.ImageScanner;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;

public class SelectImageActivity extends BaseActivity implements Animation.AnimationListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = "selectImage";
    /** 是否需要裁剪，默认true */
    public static final String CONF_NEED_CROP = "NEED_CROP";
    /**
     * Intent extra: when true the grid shows checkboxes and the result is always a Uri array;
     * defaults to false.
     */
    public static final String MULTI_SELECT = "MULTI_SELECT";
    /**
     * Intent extra: maximum number of images selectable in multi-select mode; defaults to 3 when
     * absent.
     */
    public static final String MULTI_LIMIT = "MULTI_LIMIT";

    private static final int CAPTURE_IMAGE_REQUEST_CODE = 100;

    private TextView returnBut, showAllImageBut, selectImageOkBtn;

    private GridView imageGrid;

    private ListView imageFolderList;

    private LinearLayout imageFolderBox;

    private View imageFolderBlank;

    private Animation aniBottomUp;

    private Animation aniBottomDown;

    private ImageFolderAdapter imageFolderAdapter;

    private ImageGridAdapter imageGridAdapter;

    private ProgressDialog mProgressDialog;

    private ImageScanner imageScanner;

    private ImageScanResult result;

    /**
     * Uri of the image being handled in single mode, either a camera output file or a tapped
     * gallery file.
     */
    private Uri originUri;

    /**
     * Destination file for the crop screen; read back in onActivityResult once cropping succeeds.
     */
    private Uri croppedUri;

    /**
     * Uris checked in multi-select mode; getView reads it to restore check state on recycled
     * cells, and onCheckedChanged alone adds to or removes from it.
     */
    private HashSet<Uri> multiUris = new HashSet<Uri>();

    private boolean needCrop;

    private boolean multiSelect;

    private int multiLimit = 3;

    private Handler handler;

    private DisplayImageOptions imageOptions;

    private ImageLoader imageLoader;

    /**
     * Side length in pixels of each square grid cell, computed in initView for three columns.
     */
    private int viewWidth = 0;

    @Override
    public void initView()
    {
        returnBut = (TextView) findViewById(R.id.returnBtn);
        showAllImageBut = (TextView) findViewById(R.id.showAllImageBut);
        selectImageOkBtn = (TextView) findViewById(R.id.select_image_ok_btn);
        imageGrid = (GridView) findViewById(R.id.image_grid);
        imageFolderList = (ListView) findViewById(R.id.image_folder_list);
        imageFolderBox = (LinearLayout) findViewById(R.id.image_folder_box);
        imageFolderBlank = findViewById(R.id.image_folder_Blank);

        // Created on the UI thread, so posted runnables such as scanImages also run on the UI
        // thread.
        handler = new Handler();
        imageScanner = ImageScanner.getInstance();
        imageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showStubImage(R.drawable.blank_image).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).build();
        imageLoader = ((YGMApplication) getApplication()).getImageLoader();
        // 动画
        aniBottomUp = AnimationUtils.loadAnimation(this, R.anim.image_folder_bottom_in);
        aniBottomDown = AnimationUtils.loadAnimation(this, R.anim.image_folder_bottom_out);
        aniBottomUp.setAnimationListener(this);
        aniBottomDown.setAnimationListener(this);

        // 监听
        returnBut.setOnClickListener(this);
        showAllImageBut.setOnClickListener(this);
        imageFolderBlank.setOnClickListener(this);
        imageFolderList.setOnItemClickListener(this);
        imageGrid.setOnItemClickListener(this);

        Intent intent = getIntent();
        needCrop = intent.getBooleanExtra(CONF_NEED_CROP, true);
        multiSelect = intent.getBooleanExtra(MULTI_SELECT, false);
        multiLimit = intent.getIntExtra(MULTI_LIMIT, 3);

        WindowManager wm = this.getWindowManager();
        // Three equal columns after subtracting 4dp of spacing: on a 1080px-wide screen where
        // dp2Px returns 12, each cell is (1080 - 12) / 3 = 356px.
        viewWidth = (wm.getDefaultDisplay().getWidth() - WidgetUtil.dp2Px(this, 4.0F)) / 3;

        // Must follow reading MULTI_SELECT and MULTI_LIMIT, since the button label uses the limit.
        handleMutil();
        registerReceiver();
    }

    private void registerReceiver()
    {
        super.onResume();

        // The dialog is dismissed by scanImages once the scan finishes.
        mProgressDialog = ProgressDialog.show(this, null, "加载中...");
        Log.v(TAG, "首次加载图片");
        // Posting defers the scan until after initView returns, so the progress dialog can appear
        // before the scan blocks the UI thread.
        handler.post(scanImages);

    }

    private Runnable scanImages = new Runnable()
    {

        @Override
        public void run()
        {
            // On first run both adapters are created; on later runs the existing ones get the new
            // lists and the grid resets to folder index 0, which shows the camera tile.
            result = imageScanner.scan(SelectImageActivity.this);
            mProgressDialog.dismiss();
            if (imageGridAdapter == null)
            {
                imageGridAdapter = new ImageGridAdapter(mContext, result.getImages());
                imageGrid.setAdapter(imageGridAdapter);
            }
            else
            {
                imageGridAdapter.setImages(result.getImages(), 0);
            }
            if (imageFolderAdapter == null)
            {
                imageFolderAdapter = new ImageFolderAdapter(mContext, result.getImageFolders());
                imageFolderList.setAdapter(imageFolderAdapter);
            }
            else
            {
                imageFolderAdapter.setFolders(result.getImageFolders());
            }

        }
    };

    @Override
    protected int getContentView()
    {
        return R.layout.activity_select_image;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void handleMutil()
    {
        // Outside multi-select mode the confirm button keeps its layout state and gets no click
        // listener.
        if (multiSelect)
        {
            selectImageOkBtn.setVisibility(View.VISIBLE);
            // Label shows selected/limit, for example 发送(0/3) with the default limit;
            // onCheckedChanged updates it.
            selectImageOkBtn.setText("发送(0/" + multiLimit + ")");
            selectImageOkBtn.setOnClickListener(this);
        }
    }

    @Override
    public void doOnClick(View v)
    {
        switch (v.getId())
        {
        case R.id.returnBtn:
            finish();
            break;
        case R.id.showAllImageBut:
            // Requires a finished scan so the folder list has data, and ignores taps while a slide
            // animation is still running.
            if (result != null && hasAnimationStop())
            {
                triggerFolder(!imageFolderBox.isShown() ? true : false);
            }
            break;
        case R.id.image_folder_Blank:
            if (hasAnimationStop())
            {
                triggerFolder(false);
            }
            break;
        case R.id.select_image_ok_btn:
            // Returns whatever is currently checked; the set may be empty if the button was not
            // disabled.
            completeSelect(multiUris);
            break;
        }

    }

    private void triggerFolder(boolean trigger)
    {
        // The blank area is hidden during the slide and made visible again in onAnimationEnd,
        // after either animation.
        imageFolderBlank.setVisibility(View.INVISIBLE);
        imageFolderBox.startAnimation(trigger ? aniBottomUp : aniBottomDown);
        // Visibility is set right after starting the animation, so the closing animation plays on
        // a view already marked GONE.
        imageFolderBox.setVisibility(trigger ? View.VISIBLE : View.GONE);
    }

    private boolean hasAnimationStop()
    {
        // True only when each of the two animations has either never started or has ended, so
        // toggles cannot overlap.
        return (!aniBottomDown.hasStarted() || aniBottomDown.hasEnded()) && (!aniBottomUp.hasStarted() || aniBottomUp.hasEnded()) ? true : false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        switch (parent.getId())
        {
        case R.id.image_folder_list:
            // The tapped folder index is stored as the grid's folderPosition, so choosing folder 0
            // also brings back the camera tile at grid position 0.
            if (!CollectionUtil.isEmpty(result.getImages()))
            {
                ImageFolder imageFolder = result.getImageFolders().get(position);
                imageGridAdapter.setImages(imageFolder.getChilds(), position);
                showAllImageBut.setText(imageFolder.getName() + " >");
                triggerFolder(false);
            }
            break;
        case R.id.image_grid:
            // Grid position 0 is the camera tile only while folderPosition is 0; in any other
            // folder position 0 is a normal image.
            if (position == 0 && imageGridAdapter.getFolderPosition() == 0)
            {
                Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                originUri = ImageHandler.getOutputMediaFileUri(1);
                if (originUri == null)
                {
                    ToastUtil.showToast(this, "存储卡不可用");
                    break;
                }
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, originUri);
                // 将调用摄像头时的这个文件存起来
                SharePreferenceUtil.getInstance(this.getApplication()).setCameraUri(originUri.getPath());
                startActivityForResult(getImageByCamera, CAPTURE_IMAGE_REQUEST_CODE);
            }
            else
            {
                ImageGridAdapter.ImagePlaceHolder imagePlaceHolder = (ImageGridAdapter.ImagePlaceHolder) view.getTag();
                if (multiSelect)
                {
                    boolean checked = imagePlaceHolder.selectImageCb.isChecked();
                    // 达到选择上限..
                    if (!checked && multiUris.size() >= multiLimit)
                    {
                        ToastUtil.showToast(this, "选择图片达到上限");
                        break;
                    }
                    // Toggling the checkbox fires onCheckedChanged, which updates multiUris, the
                    // overlay and the button label.
                    imagePlaceHolder.selectImageCb.setChecked(!checked ? true : false);
                }
                else
                {
                    // getView stores each cell's file path as the image view's tag, which is how
                    // the tapped file is recovered.
                    String path = imagePlaceHolder.selectImageView.getTag().toString();
                    originUri = Uri.fromFile(new File(path));
                    goCropImageOrComplete(originUri);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The checkbox's parent view carries the ImagePlaceHolder tag set in getView.
        View parent = (View) buttonView.getParent();
        ImageGridAdapter.ImagePlaceHolder holder = (ImageGridAdapter.ImagePlaceHolder) parent.getTag();
        String path = holder.selectImageView.getTag().toString();
        Uri originUri = Uri.fromFile(new File(path));
        if (isChecked)
        {
            if (multiUris.size() >= multiLimit)
            {
                ToastUtil.showToast(this, "选择图片达到上限");
                // The listener is detached before unchecking so this method does not run again for
                // the reverted state, then reattached.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(false);
                buttonView.setOnCheckedChangeListener(this);
                return;
            }
            multiUris.add(originUri);
            holder.selectImageModal.setVisibility(View.VISIBLE);
        }
        else
        {
            multiUris.remove(originUri);
            holder.selectImageModal.setVisibility(View.GONE);
        }
        // Example with limit 3: checking a second image gives multiUris size 2 and the label
        // 发送(2/3), and the button stays enabled until the set is empty.
        selectImageOkBtn.setEnabled(!multiUris.isEmpty());
        selectImageOkBtn.setText("发送(" + multiUris.size() + "/" + multiLimit + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled camera or crop results are ignored, leaving the activity open for another
        // choice.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == CAPTURE_IMAGE_REQUEST_CODE)
            {
                // The stored value is a plain path, so the file scheme is prepended to rebuild a
                // Uri.
                originUri = Uri.parse("file://" + SharePreferenceUtil.getInstance(getApplication()).getCameraUri());
                goCropImageOrComplete(originUri);
            }
            else if (requestCode == Crop.REQUEST_CROP)
            {
                // croppedUri was set in goCropImageOrComplete before the crop screen started.
                completeSelect(croppedUri);
            }
        }
    }

    /**
     * <b>概要:</b> 判断是否需要裁剪，如果需要则进入裁剪任务，否则直接返回<br>
     * 
     * @param origin
     */
    private void goCropImageOrComplete(Uri origin)
    {
        if (needCrop)
        {
            // A new output file is created for every crop; if storage is unavailable the user gets
            // a toast and no result is set.
            croppedUri = ImageHandler.getOutputMediaFileUri(1);
            if (croppedUri == null)
            {
                ToastUtil.showToast(this, "存储卡不可用");
                return;
            }
            // The crop screen reports back through onActivityResult with Crop.REQUEST_CROP.
            new Crop(origin).output(croppedUri).asSquare().start(this);
        }
        else
        {
            completeSelect(origin);
        }
    }

    private void completeSelect(Uri origin)
    {
        // In multi-select mode even a single camera or cropped image is wrapped in a one-element
        // array, so callers in that mode always receive Uri[] under EXTRA_OUTPUT; -1 is
        // Activity.RESULT_OK.
        if (multiSelect)
            setResult(-1, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, new Uri[]
            {
                origin
            }));
        else
            setResult(-1, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, origin));
        finish();
    }

    private void completeSelect(HashSet<Uri> origins)
    {
        // Array order follows the HashSet's iteration order, not the order in which images were
        // checked; an empty set yields an empty array.
        Uri[] arrUris = new Uri[origins.size()];
        origins.toArray(arrUris);
        setResult(-1, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, arrUris));
        finish();
    }

    @Override
    public void onAnimationStart(Animation animation)
    {}

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Runs at the end of both the opening and closing animation.
        imageFolderBlank.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {}

    /**
     * Grid adapter over image file paths. When folderPosition is 0 an extra camera tile is
     * inserted at position 0 and every image shifts one place later.
     */
    class ImageGridAdapter extends BaseAdapter
    {
        private List<String> images;

        private LayoutInflater inflater;

        private int folderPosition; // 当前文件夹集的下标

        public ImageGridAdapter(Context context, List<String> images)
        {
            this.images = images;
            this.inflater = LayoutInflater.from(context);
            this.folderPosition = 0;
        }

        public void setImages(List<String> images, int folderPosition)
        {
            this.images = images;
            this.folderPosition = folderPosition;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // For folder index 0 one slot is added for the camera tile: 10 images give a count of
            // 11.
            int size = CollectionUtil.size(images);
            if (folderPosition == 0)
            {
                // getView不会返回null,直接basecamera
                size++;
            }

            return size;

        }

        @Override
        public Object getItem(int position)
        {
            // The camera tile has no path. In folder 0, position 1 maps to images[0]; in other
            // folders positions map directly.
            if (position == 0 && folderPosition == 0)
                return null;
            else
                return CollectionUtil.isEmpty(images) ? null : images.get(folderPosition == 0 ? position - 1 : position);

        }

        @Override
        public int getItemViewType(int position)
        {
            // Type 1 is the camera tile and type 0 an image cell, matching the two types declared
            // below.
            return folderPosition == 0 && position == 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public int getFolderPosition()
        {
            return folderPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImagePlaceHolder holder;
            View view = convertView;
            // Position 0 is always inflated fresh, since its layout differs by folder and a
            // recycled view may be of the wrong kind.
            if (convertView == null || position == 0)
            {
                // 第一张图为拍照图片
                if (position == 0 && folderPosition == 0)
                {
                    // The camera layout gets no holder tag, so the binding block below is skipped
                    // for it.
                    view = inflater.inflate(R.layout.list_item_camera, null);
                }
                else
                {
                    view = inflater.inflate(R.layout.list_item_select_image, null);
                    holder = new ImagePlaceHolder();
                    holder.selectImageView = (ImageView) view.findViewById(R.id.selectImageView);
                    holder.selectImageModal = (ImageView) view.findViewById(R.id.selectImageModal);
                    holder.selectImageCb = (CheckBox) view.findViewById(R.id.selectImageCb);
                    view.setTag(holder);
                }
            }
            // Forces every cell, including the camera tile, to the square size computed in
            // initView.
            view.setLayoutParams(new GridView.LayoutParams(viewWidth, viewWidth));
            holder = (ImagePlaceHolder) view.getTag();
            if (holder != null)
            {
                String url = (String) getItem(position);
                holder.selectImageView.setTag(url);
                // The path is stored on the image view so item clicks and checkbox changes can
                // recover which file the cell shows.
                imageLoader.displayImage("file://" + url, holder.selectImageView, imageOptions);
                holder.selectImageCb.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
                boolean selected = multiUris.contains(Uri.fromFile(new File(url)));
                // The listener is removed while restoring the check state so a recycled checkbox
                // does not add or remove Uris in multiUris.
                holder.selectImageCb.setOnCheckedChangeListener(null);
                holder.selectImageCb.setChecked(selected);
                holder.selectImageModal.setVisibility(selected ? View.VISIBLE : View.GONE);
                holder.selectImageCb.setOnCheckedChangeListener(SelectImageActivity.this);
            }
            return view;
        }

        class ImagePlaceHolder
        {
            ImageView selectImageView, selectImageModal;

            CheckBox selectImageCb;

        }

    }

    /**
     * List adapter for the folder panel, one row per scanned ImageFolder.
     */
    private class ImageFolderAdapter extends BaseAdapter
    {

        private List<ImageFolder> folders;

        private LayoutInflater inflater;

        public ImageFolderAdapter(Context context, List<ImageFolder> folders)
        {
            this.folders = folders;
            this.inflater = LayoutInflater.from(context);
        }

        public void setFolders(List<ImageFolder> folders)
        {
            this.folders = folders;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return CollectionUtil.size(folders);
        }

        @Override
        public Object getItem(int position)
        {
            return folders == null ? null : folders.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FolderPlaceHolder holder;
            View view = convertView;
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.list_item_image_folder, null);
                holder = new FolderPlaceHolder();
                holder.folderCover = (ImageView) view.findViewById(R.id.folderCover);
                holder.folderName = (TextView) view.findViewById(R.id.folderName);
                holder.folderCount = (TextView) view.findViewById(R.id.folderCount);
                view.setTag(holder);
            }
            else
            {
                holder = (FolderPlaceHolder) view.getTag();
            }

            ImageFolder imageFolder = (ImageFolder) getItem(position);
            // Each row shows the folder's top image as a cover, its name, and its child count
            // followed by a unit character.
            imageLoader.displayImage("file://" + imageFolder.getTopImagePath(), holder.folderCover, imageOptions);
            holder.folderName.setText(imageFolder.getName());
            holder.folderCount.setText(imageFolder.getChilds().size() + "张");
            return view;
        }

        private class FolderPlaceHolder
        {

            ImageView folderCover;

            TextView folderName, folderCount;

        }

    }

}
