/*
 * Maps one table-listing row to a LeafNode whose name and display name come from column 2. Column
 * 1 is ignored, no comment is set, and the type comes from the constructor.
 */
package com.dornemex.abi.data.domain.source.db.handler;

import com.dornemex.abi.data.model.vo.LeafNode;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SparkSQLLeftNodeHandler extends AbstractListHandler<LeafNode> {

	private String leafNodeType;

	public SparkSQLLeftNodeHandler(String leafNodeType) {
		this.leafNodeType = leafNodeType;
	}

	@Override
	protected LeafNode handleRow(ResultSet resultSet) throws SQLException {
		String name = resultSet.getString(2);
		LeafNode leafNode = new LeafNode();
		leafNode.setName(name);
		leafNode.setDisplayName(name);
		leafNode.setType(leafNodeType);
		return leafNode;
	}

}
