/*
 * Contract for loading a folder tree of menu nodes from a filter; WorkbenchGroupDomainFactory
 * creates implementations per RefPathType through their three-argument public constructor.
 */
package com.dornemex.abi.workbench.domain;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.workbench.model.AbstractMenuNode;
import com.dornemex.abi.workbench.model.GroupEntityFilter;
import com.dornemex.abi.workbench.model.GroupFolderNode;

import java.sql.SQLException;

public interface IGroupDomain {

    GroupFolderNode<AbstractMenuNode> loadGroupFolder(GroupEntityFilter groupEntityFilter)
        throws AbstractException, SQLException;
}
