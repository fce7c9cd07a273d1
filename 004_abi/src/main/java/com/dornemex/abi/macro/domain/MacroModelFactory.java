/*
 * Maps each MacroType to a concrete export model class and a concrete macro value class, and
 * creates new instances of them by reflection. The two static maps are filled once when the class
 * loads, with ENTITY and SQL entries only.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.imexport.model.resource.ExportEntityMacro;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.imexport.model.resource.ExportSQLMacro;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.vo.EntityMacro;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.SQLMacro;

import java.util.HashMap;
import java.util.Map;

public class MacroModelFactory {

    private static Map<MacroType, Class<? extends ExportMacro>> exportMacroMap = new HashMap<MacroType, Class<? extends ExportMacro>>();

    private static Map<MacroType, Class<? extends Macro>> macroMap = new HashMap<MacroType, Class<? extends Macro>>();

    static {
        exportMacroMap.put(MacroType.ENTITY, ExportEntityMacro.class);
        exportMacroMap.put(MacroType.SQL, ExportSQLMacro.class);

        macroMap.put(MacroType.ENTITY, EntityMacro.class);
        macroMap.put(MacroType.SQL, SQLMacro.class);
    }

    /**
     * Returns a new instance made through the class's no-argument constructor. Any failure yields
     * null, including a type with no entry, whose null class makes the newInstance call throw.
     */
    public static ExportMacro getExportMacro(MacroType type) {
        Class<? extends ExportMacro> clazz = exportMacroMap.get(type);
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same lookup against macroMap, so callers get null for any type without an entry.
     */
    public static Macro getMacro(MacroType type) {
        Class<? extends Macro> clazz = macroMap.get(type);
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
