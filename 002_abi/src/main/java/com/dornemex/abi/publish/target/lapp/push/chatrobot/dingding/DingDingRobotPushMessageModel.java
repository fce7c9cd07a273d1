/*
 * Builds the actionCard-type message body for a DingDing robot push by mapping the shared
 * push-model setters onto one nested card. The title and click URL go straight to card fields. The
 * description and the picture both write into the card's single markdown text, so they combine
 * rather than overwrite each other. The message type defaults to actionCard, and the card's button
 * label is fixed when the card is created.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot.dingding;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;

public class DingDingRobotPushMessageModel extends AbstractPushMessageModel {
	private String msgtype = "actionCard";
	private DingDingPushActionCard actionCard = new DingDingPushActionCard();

	/**
	 * 标题
	 */
	public void setTitle(String title) {
		actionCard.setTitle(title);
	}

	public String getTitle() {
		return actionCard.getTitle();
	}

	/**
	 * 简介
	 */
	public void setDesc(String desc) {
		// Appends rather than replaces, so repeated calls accumulate. The text starts as "", so
		// the first call leaves just desc.
		actionCard.setText(actionCard.getText() + desc);
	}
	public String getDesc() {
		return actionCard.getText();
	}
	
	/**
	 * 图片
	 */
	public void setPicUrl(String picUrl) {
		// Prepends a markdown image to the existing text, so its order with setDesc does not
		// matter: setDesc("a") then setPicUrl("p"), or the reverse, both give "![screenshot](p)a".
		actionCard.setText(
				"![screenshot](" + picUrl + ")" + actionCard.getText());
	}
	public String getPicUrl() {
		return actionCard.getText();
	}
	
	/**
	 * 点击链接
	 */
	public void setWebpageUrl(String webPageUrl) {
		actionCard.setSingleURL(webPageUrl);
	}
	public String getWebPageUrl() {
		return actionCard.getSingleURL();
	}
	
	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	static class DingDingPushActionCard{
		private String title;
		private String text = "";
		private int btnOrientation = 0;
		/**
		 * The label of the card's single button, looked up through Messages.getMLS when the card
		 * is constructed.
		 */
		private String singleTitle = Messages.getMLS("showMore", "阅读全文", Messages.ProjectName.ABI_THEME);
		private String singleURL;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getBtnOrientation() {
			return btnOrientation;
		}

		public void setBtnOrientation(int btnOrientation) {
			this.btnOrientation = btnOrientation;
		}

		public String getSingleTitle() {
			return singleTitle;
		}

		public void setSingleTitle(String singleTitle) {
			this.singleTitle = singleTitle;
		}

		public String getSingleURL() {
			return singleURL;
		}

		public void setSingleURL(String singleURL) {
			this.singleURL = singleURL;
		}
		
	}
}
