/*
 * Base for classes that build a Table from a DBSource; it holds the source, an associate name and
 * the TableFieldHelper used to fill fields. Its static convertToStr4SpecialType maps column types
 * that are to be read as text to Types.NVARCHAR.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.Table;

import java.sql.Types;

public abstract class AbstractDBTableCreator
{

    protected DBSource dbSource;

    protected String associateName;

    protected TableFieldHelper fieldHelper;

    public void setFieldHelper(TableFieldHelper fieldHelper) {
        this.fieldHelper = fieldHelper;
    }

    /**
     * Returns specified name's Table.
     * @param context current UserContext
     * @param <T> Table class
     * @return specified name's Table.
     * @throws AbstractDBSourceException
     */
    public abstract <T extends AbstractField> Table<T> getTablePeer(UserContext context)
            throws AbstractDBSourceException, AbstractMacroException;

    /**
     * A java.util.UUID class name gives NVARCHAR for any type code. A Types.OTHER column gives
     * NVARCHAR when its class is String, or when it is a PGobject and the system property
     * abi.pg.citext.support is "true". Anything else comes back unchanged, e.g. (Types.INTEGER,
     * "java.lang.Integer") stays INTEGER.
     */
    public static int convertToStr4SpecialType(int type, String className) {
        if ("java.util.UUID".equals(className)) {
            return Types.NVARCHAR;
        } else if (Types.OTHER == type) {
            if ("java.lang.String".equals(className)) {
                return Types.NVARCHAR;
            } else {
                String supportCiText = System.getProperty("abi.pg.citext.support");
                if ("true".equals(supportCiText) && "org.postgresql.util.PGobject".equals(className)) {
                    return Types.NVARCHAR;
                }
            }
        }

        return type;
    }
}
