/*
 * Publish-source model for a schema that pairs a ModelBook of schema content with a SchemaAttrVO
 * of attributes. Both are plain fields, set and read without checks.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.schema.model.SchemaAttrVO;

public class PublishSchemaModel extends AbstractPublishSourceModel {

    private ModelBook schemaContent;

    private SchemaAttrVO schemaAttr;

    public ModelBook getSchemaContent() {
        return schemaContent;
    }

    public void setSchemaContent(ModelBook schemaContent) {
        this.schemaContent = schemaContent;
    }

    public SchemaAttrVO getSchemaAttr() {
        return schemaAttr;
    }

    public void setSchemaAttr(SchemaAttrVO schemaAttr) {
        this.schemaAttr = schemaAttr;
    }
}
