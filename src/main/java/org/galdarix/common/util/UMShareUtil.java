/*
 * Static helpers that set up one shared social-share controller and either open its platform
 * picker or post directly. Each public share method builds a title, a link, body text and an image
 * address from a domain object. It hands them to openShare, which registers content for several
 * platform groups, removes two platforms, adds an in-app custom platform, fixes the platform order
 * and shows the picker. The custom platform's click listener comes from the caller. Because the
 * controller and the custom platform are static, every call overwrites the configuration left by
 * the previous call. The two listener factories decide what the custom entry does: pick contacts
 * for a result, or open the in-app forward screen.
 */
package org.galdarix.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMLWHandler;
import com.umeng.socialize.controller.UMLWService;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMYXHandler;
import com.umeng.socialize.controller.listener.SocializeListeners.OnCustomPlatformClickListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.media.YiXinCircleShareContent;
import com.umeng.socialize.media.YiXinShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.galdarix.R;
import org.galdarix.activitys.TransferActivity;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.HelpDetail;

/**
 * 友盟分享工具类
 */
public class UMShareUtil {
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
	private static final String YX_APP_ID = "YOUR_YX_APP_ID";
	private static final String LW_APP_ID = "YOUR_LW_APP_ID";
	private static final String LW_APP_KEY = "YOUR_LW_APP_KEY";
	/**
	 * Request code passed to startActivityForResult by the contact-picking listener; the launching
	 * activity's onActivityResult must match on this value to receive the chosen contacts.
	 */
	public final static int SELECT_CONTACT = 3;
	/**
	 * One controller for the whole process; every method below changes its config and share media,
	 * so settings from one share call stay in place until the next call replaces them.
	 */
	private final static UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	/**
	 * Formats an event's start time as month, day, hour and minute for the share body; it is
	 * static state used by openShareActivity.
	 */
	@SuppressLint("SimpleDateFormat")
	private final static DateFormat df = new SimpleDateFormat("MM月dd日 HH:mm");

	/**
	 * Rebuilt on every openShare call and given that call's click listener before it is added to
	 * the controller config.
	 */
	private static CustomPlatform myPlatform = null;

	/**
	 * Description 直接分享到微信
	 * @param context
	 * @param title
	 *            标题
	 * @param contentUrl
	 *            超链接地址
	 * @param shareContent
	 *            分享内容
	 * @return void 返回类型
	 */
	public static void shareToWX(Activity context, String title,
			String contentUrl, String shareContent) {
		// Registers the friend platform with the app id and the target link on the shared config
		// before the post below uses it.
		mController.getConfig().supportWXPlatform(context, WX_APP_ID,
				contentUrl);
		// Carries only title, text and link; this direct-share path sets no image.
		WeiXinShareContent media = new WeiXinShareContent();
		media.setTitle(title);
		media.setShareContent(shareContent);
		media.setTargetUrl(contentUrl);
		mController.setShareMedia(media);
		// Posts straight to the friend platform without showing the picker; both listener
		// callbacks are empty, so neither the start nor the result of the post is acted on.
		mController.postShare(context, SHARE_MEDIA.WEIXIN,
				new SnsPostListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {

					}

				});
	}

	/**
	 * 添加分享平台,微信，微信朋友圈，QQ空间，QQ，腾讯微博
	 * 
	 * @param context
	 * @param title
	 * @param contentUrl
	 * @param shareContent
	 * @param shareImageUrl
	 */
	private static void addTencentPlatform(Activity context, String title,
			String contentUrl, String shareContent, String shareImageUrl) {
		// Only the titles are set on the friend and circle handlers here; both handlers are
		// registered with the same link.
		UMWXHandler wxHandler = mController.getConfig()
				.supportWXPlatform(context, WX_APP_ID, contentUrl);
		// 设置微信好友分享内容
		wxHandler.setWXTitle(title);

		// 设置微信朋友圈分享内容
		UMWXHandler circleHandler = mController.getConfig()
				.supportWXCirclePlatform(context, WX_APP_ID, contentUrl);
		circleHandler.setCircleTitle(title);

		// The QZone SSO handler is installed on the shared config and its static target URL is set
		// before the QQ platform is registered.
		QZoneSsoHandler qZoneHandler = new QZoneSsoHandler(context, QQ_APP_ID,
				QQ_APP_KEY);
		mController.getConfig().setSsoHandler(qZoneHandler);
		QZoneSsoHandler.setTargetUrl(contentUrl);

		mController.getConfig().supportQQPlatform(context, QQ_APP_ID,
				QQ_APP_KEY, contentUrl);

		// QQZone
		QZoneShareContent qZoneShareContent = new QZoneShareContent();
		// 设置分享内容
		qZoneShareContent.setShareContent(shareContent);
		// 设置分享图片
		if (StringUtil.isEmpty(shareImageUrl)) {
			// With no image address, the launcher icon resource is used through setShareMedia;
			// otherwise the remote address is wrapped with setShareImage. The same fallback
			// repeats for the QQ and Tencent weibo content below.
			qZoneShareContent.setShareMedia(new UMImage(context,
					R.drawable.ic_launcher));
		} else {
			qZoneShareContent
					.setShareImage(new UMImage(context, shareImageUrl));
		}
		// 设置分享标题
		qZoneShareContent.setTitle(title);

		// 设置点击分享内容的跳转链接
		qZoneShareContent.setTargetUrl(contentUrl);
		// Each platform-specific content object is registered on the shared controller in turn:
		// QZone here, then QQ, then Tencent weibo.
		mController.setShareMedia(qZoneShareContent);

		// QQ
		QQShareContent qShareContent = new QQShareContent();
		// 设置分享内容
		qShareContent.setShareContent(shareContent);
		// 设置分享图片
		if (StringUtil.isEmpty(shareImageUrl)) {
			qShareContent.setShareMedia(new UMImage(context,
					R.drawable.ic_launcher));
		} else {
			qShareContent.setShareImage(new UMImage(context, shareImageUrl));
		}
		// 设置分享标题
		qShareContent.setTitle(title);

		// 设置点击分享内容的跳转链接
		qShareContent.setTargetUrl(contentUrl);
		mController.setShareMedia(qShareContent);

		// 腾讯微博
		TencentWbShareContent tencentWbShareContent = new TencentWbShareContent();
		// 设置分享内容
		tencentWbShareContent.setShareContent(shareContent);
		// 设置分享图片
		if (StringUtil.isEmpty(shareImageUrl)) {
			tencentWbShareContent.setShareMedia(new UMImage(context,
					R.drawable.ic_launcher));
		} else {
			tencentWbShareContent.setShareImage(new UMImage(context,
					shareImageUrl));
		}
		// 设置分享标题
		tencentWbShareContent.setTitle(title);

		// 设置点击分享内容的跳转链接
		tencentWbShareContent.setTargetUrl(contentUrl);
		// Last content object of this group; the Tencent weibo SSO handler is installed right
		// after it.
		mController.setShareMedia(tencentWbShareContent);

		// 腾讯微博SSO
		mController.getConfig().setTencentWBSsoHandler(new TencentWBSsoHandler());
	}

	/**
	 * 添加来往平台
	 * 
	 * @param context
	 * @param title
	 * @param contentUrl
	 */
	private static void addLWPlatform(Activity context, String title,
			String contentUrl) {
		// 添加来往平台，平台ID以及平台的secret ID
		UMLWHandler umlwDynamicHandler = UMLWService.supportLWPlatform(context,
				LW_APP_ID, LW_APP_KEY, contentUrl);

		// 设置消息来源
		umlwDynamicHandler.setTitle(title);
		// The first handler comes from supportLWPlatform and the second from
		// supportLWDynamicPlatform; both get the same link and title, with the app name string as
		// message source.
		umlwDynamicHandler.setMessageFrom(context.getString(R.string.app_name));

		// 添加来往动态平台，平台ID以及平台的secret ID
		UMLWHandler umlwHandler = UMLWService.supportLWDynamicPlatform(context,
				LW_APP_ID, LW_APP_KEY, contentUrl);

		// 设置消息来源
		umlwHandler.setTitle(title);
		umlwHandler.setMessageFrom(context.getString(R.string.app_name));
	}

	/**
	 * 添加易信平台
	 * 
	 * @param context
	 * @param title
	 * @param shareContent
	 * @param shareImageUrl
	 * @param contentUrl
	 */
	private static void addYXPlatform(Activity context, String title,
			String shareContent, String shareImageUrl, String contentUrl) {

		// 添加易信平台
		UMYXHandler yixinHandler = new UMYXHandler(context, YX_APP_ID);
		// Only the friend handler has its loading dialog turned off; the circle handler keeps the
		// default.
		yixinHandler.enableLoadingDialog(false);
		// Each handler is registered with addToSocialSDK right after it is built.
		yixinHandler.addToSocialSDK();
		// 添加易信朋友圈平台
		UMYXHandler yxCircleHandler = new UMYXHandler(context, YX_APP_ID, true);
		yxCircleHandler.addToSocialSDK();

		// The image is built from the address first and replaced by the launcher icon when the
		// address is empty, so one UMImage object is shared by both content objects below.
		UMImage mUMImgBitmap = new UMImage(context, shareImageUrl);
		if (StringUtil.isEmpty(shareImageUrl)) {
			mUMImgBitmap = new UMImage(context, R.drawable.ic_launcher);
		}

		// 易信添加分享内容
		YiXinShareContent yixin = new YiXinShareContent();
		yixin.setTitle(title);
		yixin.setTargetUrl(contentUrl);
		yixin.setShareMedia(mUMImgBitmap);
		yixin.setShareContent(shareContent);

		// 易信朋友圈添加分享内容
		YiXinCircleShareContent yixinCircle = new YiXinCircleShareContent();
		yixinCircle.setTitle(title);
		yixinCircle.setShareContent(shareContent);
		yixinCircle.setShareMedia(mUMImgBitmap);
		yixinCircle.setTargetUrl(contentUrl);

		// Both content objects go to the shared controller, friend content first and then circle
		// content.
		mController.setShareMedia(yixin);
		mController.setShareMedia(yixinCircle);
	}

	/**
	 * Description 打开分享平台选择界面
	 * 
	 * @param context
	 * @param shareContent
	 * @param shareImageUrl
	 * @param title
	 * @param contentUrl
	 *            文章地址
	 * @param customPlatformlistener
	 *            自定义平台监听器
	 * @return void 返回类型
	 */
	public static void openShare(Activity context, String shareContent,
			String shareImageUrl, String title, String contentUrl,
			OnCustomPlatformClickListener customPlatformlistener) {
		// A fresh custom platform keyed "generic" is created on each call, labelled with the app
		// name and using the umeng_socialize_y icon, and it replaces the previous static one.
		myPlatform = new CustomPlatform("generic",
				context.getString(R.string.app_name),
				R.drawable.umeng_socialize_y);
		// 腾讯系列分享
		addTencentPlatform(context, title, contentUrl, shareContent,
				shareImageUrl);
		// 来往平台
		addLWPlatform(context, title, contentUrl);
		// 易信平台
		addYXPlatform(context, title, shareContent, shareImageUrl, contentUrl);

		// 组装分享内容
		mController.setShareContent(shareContent);

		// After the per-platform content, a default text and image are set on the controller: the
		// remote image when an address is given, or else the launcher icon.
		if (StringUtil.isEmpty(shareImageUrl)) {
			mController.setShareMedia(new UMImage(context,
					R.drawable.ic_launcher));
		} else {
			mController.setShareMedia(new UMImage(context, shareImageUrl));
		}

		// 设置人人网的AppWebSite
		mController.setAppWebSite(SHARE_MEDIA.RENREN, contentUrl);

		// Renren and Douban are removed from the picker on every call, since the config is shared.
		mController.getConfig().removePlatform(SHARE_MEDIA.RENREN,
				SHARE_MEDIA.DOUBAN);
		// The caller's listener is attached before the platform is added, so clicking the custom
		// entry runs it. In the order below, GENERIC comes first, placing that entry at the head
		// of the picker.
		myPlatform.mClickListener = customPlatformlistener;
		mController.getConfig().addCustomPlatform(myPlatform);

		// 设置平台顺序
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.GENERIC,
				SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA,
				SHARE_MEDIA.SMS, SHARE_MEDIA.LAIWANG,
				SHARE_MEDIA.LAIWANG_DYNAMIC, SHARE_MEDIA.YIXIN,
				SHARE_MEDIA.YIXIN_CIRCLE, SHARE_MEDIA.EMAIL,
				SHARE_MEDIA.TENCENT);

		// false 跳转到平台选择界面
		mController.openShare(context, false);
	}

	/**
	 * Description 打开通用的分享界面
	 * @param context
	 * @param eventInfo
	 * @return void 返回类型
	 */
	public static void openShareActivity(Activity context, EventInfo eventInfo) {
		// The title prefix depends on whether the event flag equals FlagUtil.EVENT_GY; any other
		// flag gets the second prefix. The subject follows the prefix.
		String title = new StringBuilder()
				.append(eventInfo.getEventFlag() == FlagUtil.EVENT_GY ? "【公益活动】" : "【活动报名】")
				.append(eventInfo.getSubject()).toString();
		// Image fallback chain: the original-size event image, else the host group icon at the
		// _160x160 size, else an empty string, which openShare turns into the launcher icon.
		String imageUrl = "";
		if (StringUtil.isNotEmpty(eventInfo.getEventImageId())) {
			imageUrl = ImageUtil.getOrginalImageUrl(eventInfo.getEventImageId(),
					context);
		} else {
			if (StringUtil.isNotEmpty(eventInfo.getHostGroupIcon())) {
				imageUrl = ImageUtil.getImageUrl(eventInfo.getHostGroupIcon(),
						"_160x160", context);
			}
		}
		// 指定活动的http页面 为 host+指定地址+资源id
		String host = ServerConfigUtil.getConfig(context.getApplication(),
				"web_host");
		// The link is the configured web_host plus the detail page template with every "1$"
		// replaced by the event id; e.g. id 42 turns each "1$" in the template into "42".
		String url = new StringBuilder()
				.append(host)
				.append(context.getString(R.string.web_page_activity_detail)
						.replace("1$", String.valueOf(eventInfo.getId())))
				.toString();
		// Body text is the start time, location and description joined by hyphens, with the start
		// time formatted by df.
		String content = new StringBuilder()
				.append(df.format(eventInfo.getStartAt())).append("-")
				.append(eventInfo.getLocation()).append("-")
				.append(eventInfo.getDescription()).toString();
		// The custom entry opens the forward screen for this event through
		// getTransferActivityListener.
		openShare(
				context,
				content,
				imageUrl,
				title,
				url,
				getTransferActivityListener(context, eventInfo.getId(),
						eventInfo.getEventImageId(), eventInfo.getSubject()));
	}

	/**
	 *Description 求助转发
	 *@param context
	 *@param helpDetail
	 *@return void 返回类型
	 */
	public static void openShareHelp(Activity context, HelpDetail helpDetail) {
		// The title names the requesting user. The image is the first entry of the image list with
		// an empty size suffix, or empty when the list is empty, in which case openShare falls
		// back to the launcher icon.
		String title = "转发 " + helpDetail.getUserName() + "的求助";
		String imageUrl = "";
		if (!CollectionUtil.isEmpty(helpDetail.getImageDesList())) {
			imageUrl = ImageUtil.getImageUrl(helpDetail.getImageDesList()
					.get(0), "", context);
		}
		String host = ServerConfigUtil.getConfig(context.getApplication(),
				"web_host");
		// Same link scheme as for events, using the help detail template and the help id.
		String url = new StringBuilder()
				.append(host)
				.append(context.getString(R.string.web_page_help_detail)
						.replace("1$", String.valueOf(helpDetail.getId())))
				.toString();
		// The detail text becomes the share body, and the custom entry leads to contact selection
		// for this help id.
		openShare(context, helpDetail.getDetail(), imageUrl, title, url,
				getTransferRecourseListener(context, helpDetail.getId()));
	}

	/**
	 *Description 用户关爱置顶分享
	 *@param context
	 *@param icon
	 *@param title
	 *@param detail
	 *@param id
	 *@param urlEndfixe
	 *@return void 返回类型
	 */
	public static void openShareCareReward(Activity context, String icon,
			String title, String detail, Long id, String urlEndfixe) {
		// An empty icon leaves the image empty so openShare uses the launcher icon; otherwise the
		// original-size image address is used.
		String imageUrl = "";
		if (!StringUtil.isEmpty(icon)) {
			imageUrl = ImageUtil.getOrginalImageUrl(icon, context);
		}
		String host = ServerConfigUtil.getConfig(context.getApplication(),
				"web_host");
		// The care reward template has "1$" replaced by id; String.valueOf renders a null id as
		// "null".
		String url = host
				+ context.getString(R.string.web_page_care_reward_detail)
						.replace("1$", String.valueOf(id));
		// The custom entry reuses the help flow's contact-picking listener with this id.
		openShare(context, detail, imageUrl, title, url,
				getTransferRecourseListener(context, id));
	}

	/**
	 * 求助转发的监听事件
	 * @param context
	 * @param transferId
	 * @return
	 */
	public static OnCustomPlatformClickListener getTransferRecourseListener(
			final Activity context, final Long transferId) {
		// Captures the activity and the id; openShare attaches the returned listener to the custom
		// platform.
		return new OnCustomPlatformClickListener() {

			@Override
			public void onClick(CustomPlatform platform,
					SocializeEntity entity, SnsPostListener postListener) {
				// 跳转到联系人选择页面
				Intent intent = new Intent(context,
						SelectContactActivity.class);
				// The picker receives a limit of 5 and the id to forward; results come back to the
				// activity's onActivityResult under SELECT_CONTACT.
				intent.putExtra("SELECT_LIMIT", 5);
				intent.putExtra("transferId", transferId);
				// 在回调中处理选择的联系人
				context.startActivityForResult(intent, SELECT_CONTACT);
			}
		};
	}

	/**
	 * 活动转发的监听事件
	 * @param context
	 * @param transferId
	 * @param iconId
	 * @param title
	 * @return
	 */
	public static OnCustomPlatformClickListener getTransferActivityListener(
			final Activity context, final Long transferId,
			final String iconId, final String title) {
		// Unlike the help listener, this one starts the forward screen without waiting for a
		// result, passing the id, image id and subject as extras.
		return new OnCustomPlatformClickListener() {

			@Override
			public void onClick(CustomPlatform platform,
					SocializeEntity entity, SnsPostListener postListener) {
				// 跳转到转发页面
				Intent intent = new Intent(context, TransferActivity.class);
				intent.putExtra("transferId", transferId);
				intent.putExtra("transferIcon", iconId);
				intent.putExtra("transferTitle", title);
				context.startActivity(intent);
			}
		};
	}

}
