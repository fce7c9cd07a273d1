/*
 * Gathers macros and their database connections for export, then renders them as a Meta XML node
 * tagged with type "macro" and VERSION. Callers add macros and connections first and call toXml
 * afterwards. The Resources object builds the child XML from the two lists. Connections are
 * de-duplicated by their source hash code, so several macros sharing one connection export it only
 * once.
 */
package com.dornemex.abi.macro.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.model.resource.ExportDBConnInfo;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.imexport.model.resource.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageMeta {
    public static final String VERSION = "20210101";

    private static final String TYPE = "macro";

    private Resources resources;
    private List<ExportMacro> macros;
    private List<ExportDBConnInfo> dbConns;
    /**
     * Maps each source hash code to the connection kept for it. It is consulted only to skip
     * duplicates, while dbConns keeps insertion order.
     */
    private Map<String,ExportDBConnInfo> mapBetweenDBConnAndHashCode;

    public PackageMeta(){
        this.macros = new ArrayList<>(10);
        this.dbConns = new ArrayList<>(10);
        this.mapBetweenDBConnAndHashCode = new HashMap<>();
        this.resources = new Resources();
    }

    public void addMacro(ExportMacro macro){
        macros.add(macro);
    }

    public void addDBConn(ExportDBConnInfo dbConn){
        // 不保存相同的数据库连接
        String hashCode = dbConn.getDbSource().getSourceHashCode();
        // The first connection added for a hash code wins. For example, adding two connections
        // whose sources share one hash code leaves one entry in dbConns.
        if(mapBetweenDBConnAndHashCode.get(hashCode) == null){
            dbConns.add(dbConn);
            mapBetweenDBConnAndHashCode.put(hashCode,dbConn);
        }
    }

    public IXmlElement toXml() {
        // Hands the current lists to resources on every call, so the XML reflects everything added
        // before this call.
        resources.setMacros(this.macros);
        resources.setDBConnInfos(this.dbConns);
        IXmlElement meta = XmlUtil.createNode("Meta");
        meta.setAttribute("type", TYPE);
        meta.setAttribute("version", VERSION);
        meta.addChild(resources.toXml());
        return meta;
    }

}
