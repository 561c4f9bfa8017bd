/* Stand-in for the Umeng social SDK's BaseShareContent (stubs/): what a platform shares (title,
 * text, image or media, link); a plain holder, base of the per-platform contents. */
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {

	private String title;
	private String shareContent;
	private String targetUrl;
	private UMediaObject shareMedia;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareMedia(UMediaObject shareMedia) {
		this.shareMedia = shareMedia;
	}

	public void setShareImage(UMImage image) {
		this.shareMedia = image;
	}
}
