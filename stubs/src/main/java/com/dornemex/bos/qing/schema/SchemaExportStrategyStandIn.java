// Stand-in for the host platform's export of a view scheme as SQL: the scheme's row and its content
// rows are written as INSERT statements into the repository tables they come from (T_ABI_SASCHEMA,
// T_ABI_SACONTENT), one a line in UTF-8, the content bytes as a PostgreSQL bytea hex literal.
package com.dornemex.bos.qing.schema;

import com.dornemex.abi.schema.domain.ISchemaExportStrategy;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaContentBO;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

public class SchemaExportStrategyStandIn implements ISchemaExportStrategy {

    @Override
    public void doExport(SchemaBO schemaBO, List<SchemaContentBO> schemaContentBOs, OutputStream os) throws IOException {
        StringBuilder sql = new StringBuilder("INSERT INTO T_ABI_SASCHEMA (FID,FSCHEMANAME,FBIZTAG,FSOURCE,FSCHEMATYPE) VALUES (")
                .append(text(schemaBO.getfId())).append(',').append(text(schemaBO.getSchemaName())).append(',')
                .append(text(schemaBO.getBizTag())).append(',').append(schemaBO.getSource()).append(',')
                .append(schemaBO.getSchemaType()).append(");\n");
        for (SchemaContentBO content : schemaContentBOs) {
            sql.append("INSERT INTO T_ABI_SACONTENT (FSCHEMAID,FCONTENTINDEX,FCONTENT) VALUES (")
                    .append(text(content.getSchemaId())).append(',').append(content.getContentIndex()).append(',')
                    .append(content.getContent() == null ? "NULL" : "'\\x" + HexFormat.of().formatHex(content.getContent()) + "'")
                    .append(");\n");
        }
        os.write(sql.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }
}
