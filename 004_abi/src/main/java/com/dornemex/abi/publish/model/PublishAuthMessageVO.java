/*
 * Message detail that adds a list of FileResourceVO entries to AbstractMessageDetailVO; the list
 * is stored and returned as given.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;

import java.util.List;

public class PublishAuthMessageVO extends AbstractMessageDetailVO {

    private List<FileResourceVO> fileResourceVO;

    public List<FileResourceVO> getFileResourceVO() {
        return this.fileResourceVO;
    }

    public void setFileResourceVO(List<FileResourceVO> fileResourceVO) {
        this.fileResourceVO = fileResourceVO;
    }

}
