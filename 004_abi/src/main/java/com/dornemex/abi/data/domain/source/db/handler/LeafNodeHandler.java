/*
 * Maps one row of a table-listing query to a LeafNode. Column 1 gives the name and display name,
 * optional column 2 gives the comment, and the node type comes from the constructor.
 */
package com.dornemex.abi.data.domain.source.db.handler;

import com.dornemex.abi.data.model.vo.LeafNode;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LeafNodeHandler extends AbstractListHandler<LeafNode> {

	private String leafNodeType;

	public LeafNodeHandler(String leafNodeType) {
		this.leafNodeType = leafNodeType;
	}

	@Override
	protected LeafNode handleRow(ResultSet resultSet) throws SQLException {
		String tableName = resultSet.getString(1);
		String tableComment = "";
		// 查询结果只有一列时，默认没有注释
		if (resultSet.getMetaData().getColumnCount() >  1) {
			tableComment = resultSet.getString(2);
		}
		// An absent, null or empty comment falls back to the name; for example, row (orders, null)
		// gives the comment orders.
		tableComment = (tableComment == null || tableComment.equals("")) ? tableName : tableComment;

		LeafNode leafNode = new LeafNode();
		leafNode.setName(tableName);
		leafNode.setDisplayName(tableName);
		leafNode.setCommentInfo(tableComment);
		leafNode.setType(leafNodeType);
		return leafNode;
	}
}
