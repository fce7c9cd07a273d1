/*
 * Strategy contract that writes a schema and its content rows to an output stream supplied by the
 * caller; write failures propagate as IOException.
 */
package com.dornemex.abi.schema.domain;

import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaContentBO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface ISchemaExportStrategy extends ICustomStrategy {

    void doExport(SchemaBO schemaBO, List<SchemaContentBO> schemaContentBOs, OutputStream os) throws IOException;
}
