/* Stand-in for the Umeng social SDK's SHARE_MEDIA (stubs/): the share platforms, each with the name
 * the stand-in share board shows. GENERIC stands for the app's custom platforms. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	GENERIC("自定义"), WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), QZONE("QQ空间"), QQ("QQ"),
	SINA("新浪微博"), TENCENT("腾讯微博"), RENREN("人人网"), DOUBAN("豆瓣"), SMS("短信"),
	EMAIL("邮件"), LAIWANG("来往"), LAIWANG_DYNAMIC("来往动态"), YIXIN("易信"),
	YIXIN_CIRCLE("易信朋友圈");

	private final String showWord;

	SHARE_MEDIA(String showWord) {
		this.showWord = showWord;
	}

	public String getShowWord() {
		return showWord;
	}
}
