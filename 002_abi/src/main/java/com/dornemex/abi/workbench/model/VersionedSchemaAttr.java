/*
 * Extends SchemaAttrVO with a generation version number and a selection flag. Both are plain
 * mutable properties that stay 0 and false until set.
 */
package com.dornemex.abi.workbench.model;

import com.dornemex.abi.schema.model.SchemaAttrVO;

public class VersionedSchemaAttr extends SchemaAttrVO
{
    private int generateVersion;
    
    private boolean isSelect;

    public int getGenerateVersion()
    {
        return generateVersion;
    }

    public void setGenerateVersion(int generateVersion)
    {
        this.generateVersion = generateVersion;
    }

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
    
}
