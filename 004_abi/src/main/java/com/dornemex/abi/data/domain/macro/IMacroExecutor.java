/*
 * Contract the SQL segment handlers use to detect macros in a text, to list the macro keys they
 * replace, and to resolve the values bound in their place for a user; an empty value set makes
 * handlers substitute NULL or an empty string literal.
 */
package com.dornemex.abi.data.domain.macro;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.macro.exception.MacroException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public interface IMacroExecutor {
    boolean containsMacro(String sqlSegment);

    Set<Object> getMacroValues(String sqlSegment, UserContext userContext) throws AbstractMacroException;

    Set<String> getMacroKeys(String sqlSegment) throws AbstractMacroException;

    /**
     * Also checks macro value permissions for a list of data source perspective ids.
     */
    void checkMacroValsPermission(UserContext userContext, List<String> dataSourcePerspectiveIdList) throws AbstractIntegratedException, SQLException,
            ModelParseException, IOException, XmlParsingException, AbstractMacroException, MacroException;
}
