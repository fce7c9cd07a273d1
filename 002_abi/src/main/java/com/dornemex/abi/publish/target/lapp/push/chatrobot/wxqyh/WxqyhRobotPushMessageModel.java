package com.dornemex.abi.publish.target.lapp.push.chatrobot.wxqyh;

import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds exactly one article, stored in news under the key "articles". All title, description,
 * picture and link setters write into that one article.
 */
public class WxqyhRobotPushMessageModel extends AbstractPushMessageModel {
	private String msgtype = "news";
	private Map<String, List<WxqyhRobotPushArticle>> news = new HashMap<>();
	/**
	 * This is the same object as the single element in news. Marking it transient keeps
	 * serializers that honour transient from emitting it a second time outside news.
	 */
	private transient WxqyhRobotPushArticle article;
	
	/**
	 * The article must be inside the list before any setter runs. The setters change this object,
	 * and only news carries it in the message.
	 */
	public WxqyhRobotPushMessageModel(){
		 List<WxqyhRobotPushArticle> articleList = new ArrayList<>();
		 article = new WxqyhRobotPushArticle();
		 articleList.add(article);
		 news.put("articles", articleList);
	}
	/**
	 * 标题
	 */
	public void setTitle(String title) {
		article.setTitle(title);
	}

	public String getTitle() {
		return article.getTitle();
	}

	/**
	 * 简介
	 */
	public void setDesc(String desc) {
		article.setDescription(desc);
	}
	public String getDesc() {
		return article.getDescription();
	}
	
	/**
	 * 图片
	 */
	public void setPicUrl(String picUrl) {
		article.setPicUrl(picUrl);
	}
	public String getPicUrl() {
		return article.getPicUrl();
	}
	
	/**
	 * 点击链接
	 */
	public void setWebpageUrl(String webPageUrl) {
		article.setUrl(webPageUrl);
	}
	public String getWebPageUrl() {
		return article.getUrl();
	}
	
	
	/**
	 * @return the msgtype
	 */
	public String getMsgtype() {
		return msgtype;
	}

	/**
	 * @param msgtype the msgtype to set
	 */
	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	/**
	 * @return the news
	 */
	public Map<String, List<WxqyhRobotPushArticle>> getNews() {
		return news;
	}

	/**
	 * @param news the news to set
	 */
	public void setNews(Map<String, List<WxqyhRobotPushArticle>> news) {
		// Replacing the map does not update article. Setters called afterwards still change the
		// old article, not the new map.
		this.news = news;
	}
	static class WxqyhRobotPushArticle{
		private String title;
		private String description;
		private String url;
		private String picurl;
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
		/**
		 * @param title the title to set
		 */
		public void setTitle(String title) {
			this.title = title;
		}
		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}
		/**
		 * @param description the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}
		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}
		/**
		 * @param url the url to set
		 */
		public void setUrl(String url) {
			this.url = url;
		}
		/**
		 * @return the picurl
		 */
		public String getPicUrl() {
			return picurl;
		}
		/**
		 * @param picurl the picurl to set
		 */
		public void setPicUrl(String picurl) {
			this.picurl = picurl;
		}
		
	}
}
