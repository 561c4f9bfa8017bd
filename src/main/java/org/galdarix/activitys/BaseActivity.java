/*
 * Common base for the app's screens. onCreate removes the title bar, fixes portrait orientation,
 * sets the layout returned by getContentView, caches the application object, and only then calls
 * initView, so subclasses build their views after the content exists. Clicks on views that use
 * this activity as their listener go to doOnClick. Resume and pause are reported to MobclickAgent.
 * The class also offers helpers to stop RemoteService, exit the process, and check whether a new
 * location fix is due.
 */
package org.galdarix.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;

import org.galdarix.common.Logger;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.services.RemoteService;

/**
 * Activity公共基类
 */
public abstract class BaseActivity extends FragmentActivity implements IBaseActivity, View.OnClickListener {

    protected Logger logger = new Logger(getClass().getSimpleName(), true);

    protected Context mContext;

    // 上下文公共数据
    protected YGMApplication application;

    protected View.OnClickListener finishClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        // requestWindowFeature must run before setContentView below, otherwise Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        setContentView(getContentView());

        // Set before initView, so subclasses can use application from initView onward.
        application = (YGMApplication) getApplication();

        initView();

    }

    protected abstract int getContentView();

    @Override
    public void onClick(View v) {
        doOnClick(v);
    }

    /**
     * 关闭RemoteService
     */
    public void stopService() {
        Intent server = new Intent(this, RemoteService.class);
        stopService(server);
    }

    /**
     * 退出
     */
    public void exit() {
        application.getImageLoader().clearMemoryCache();
        stopService();
        finish();
        // Ends the whole process after finishing, so this screen's finish is not the last thing
        // that runs.
        System.exit(0);// 完全退出进程 内部类和静态变量也释放
    }

    public boolean defaultNeedReLocateCheck() {
        // True once more than 60000 ms have passed since the last stored locate time; for example,
        // a fix stored 61 seconds ago gives true.
        return (System.currentTimeMillis() - getSp().getLatestLocateTime()) > 60000;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected SharePreferenceUtil getSp() {
        return SharePreferenceUtil.getInstance(application);
    }
}
