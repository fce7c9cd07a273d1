/*
 * Builds the YZJ robot message body from a top-level content, a fixed msgType and a nested param
 * that holds the card fields. The shared push-model setters map onto param fields: the picture
 * goes to contentUrl and the icon to thumbUrl. setDesc writes the description to both the
 * top-level content and the param, so the two stay equal. The param starts with a preset app name,
 * light app ID and customStyle. Setters here can replace the app name and the light app ID, but
 * customStyle changes only through the param.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot.yzj;

import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;

public class YZJRobotPushMessageModel extends AbstractPushMessageModel {
	private String content;
	/**
	 * Fixed at 1 with no setter, so every message built here carries this type.
	 */
	private int msgType = 1;
	private YZJRobotPushMessageParam param = new YZJRobotPushMessageParam();

	/**
	 * 标题
	 */
	public void setTitle(String title) {
		param.setTitle(title);
	}

	public String getTitle() {
		return param.getTitle();
	}

	/**
	 * 简介
	 */
	public void setDesc(String desc) {
		// Both copies are written together; setting only one would make getContent and getDesc
		// disagree.
		this.content = desc;
		param.setContent(desc);
	}

	public String getDesc() {
		return param.getContent();
	}

	/**
	 * 图片
	 */
	public void setPicUrl(String picUrl) {
		// The picture goes to contentUrl, which is kept apart from the thumbUrl that setIconUrl
		// sets.
		param.setContentUrl(picUrl);
	}

	public String getPicUrl() {
		return param.getContentUrl();
	}

	/**
	 * 点击链接
	 */
	public void setWebpageUrl(String webPageUrl) {
		param.setWebpageUrl(webPageUrl);
	}

	public String getWebPageUrl() {
		// Reads the nested private field directly. Java allows this because
		// YZJRobotPushMessageParam is nested in this class, and the value is the same one its
		// getter returns.
		return param.webpageUrl;
	}
	
	/**
	 * app名称
	 * 
	 * @param appName
	 */
	public void setAppName(String appName) {
		param.setAppName(appName);
	}

	public String getAppName() {
		return param.getAppName();
	}

	/**
	 * appLogo
	 * 
	 * @param iconUrl
	 */
	public void setIconUrl(String iconUrl) {
		param.setThumbUrl(iconUrl);
	}

	public String getIconUrl() {
		return param.getThumbUrl();
	}
	
	/**
	 * appId
	 * 
	 * @param lightAppId
	 */
	public void setLightAppId(String lightAppId) {
		param.setLightAppId(lightAppId);
	}
	
	public String getContent() {
		return content;
	}

	public int getMsgType() {
		return msgType;
	}

	static class YZJRobotPushMessageParam {
		private String content;
		/**
		 * These presets stay unless setAppName or setLightAppId is called. The service always
		 * replaces lightAppId with the app ID from LappHelper.
		 */
		private String appName = "轻分析";
		private String title;
		private String lightAppId = "10679";
		private String thumbUrl;
		private String webpageUrl;
		private int customStyle = 2;
		private String contentUrl;

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getLightAppId() {
			return lightAppId;
		}

		public void setLightAppId(String lightAppId) {
			this.lightAppId = lightAppId;
		}

		public String getThumbUrl() {
			return thumbUrl;
		}

		public void setThumbUrl(String thumbUrl) {
			this.thumbUrl = thumbUrl;
		}

		public String getWebpageUrl() {
			return webpageUrl;
		}

		public void setWebpageUrl(String webpageUrl) {
			this.webpageUrl = webpageUrl;
		}

		public int getCustomStyle() {
			return customStyle;
		}

		public void setCustomStyle(int customStyle) {
			this.customStyle = customStyle;
		}

		public String getContentUrl() {
			return contentUrl;
		}

		public void setContentUrl(String contentUrl) {
			this.contentUrl = contentUrl;
		}
		
	}
}
