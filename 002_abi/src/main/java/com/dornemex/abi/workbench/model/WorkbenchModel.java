/*
 * Models a workbench as one Page of widgets, saved as XML under a QingWorkbench root that has a
 * version attribute and one Page child. fromXml or setPage must supply a page before toXml,
 * fixReferences or pickReferences run; only getWidget accepts a null page. Widgets implementing
 * IReference carry a ReferenceMap. pickReferences collects those maps, and fixReferences swaps
 * them for fuller copies matched by uid and renames the widgets to match.
 */
package com.dornemex.abi.workbench.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.workbench.exception.AbstractWorkbenchException;
import com.dornemex.abi.workbench.exception.WorkbenchParseException;
import com.dornemex.abi.workbench.model.widget.AbstractWidget;
import com.dornemex.abi.workbench.model.widget.Page;
import com.dornemex.abi.workbench.model.widget.WidgetTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作台模型
 *
 *
 */
public class WorkbenchModel
{
    /**
     * toXml writes this into the root's version attribute; fromXml never reads it back.
     */
    private static final String VERSION = "202301208";

    private Page page;

    public Page getPage()
    {
        return page;
    }

    public void setPage(Page page)
    {
        this.page = page;
    }

    public IXmlElement toXml() throws AbstractWorkbenchException
    {
        IXmlElement root = XmlUtil.createNode("QingWorkbench");
        root.setAttribute("version", VERSION);

        IXmlElement nodePage = page.toXml();
        root.addChild(nodePage);

        return root;
    }

    public void fromXml(IXmlElement root) throws AbstractWorkbenchException
    {
        IXmlElement nodePage = null;
        try {
            // A missing Page child becomes a WorkbenchParseException, so callers see a workbench
            // error instead of the XML utility's NullException.
            nodePage = XmlUtil.getChildNotNull(root, WidgetTypeName.Page.toXmlNodeName());
        }
        catch (XmlUtil.NullException e) {
            throw new WorkbenchParseException("<Page> not found.");
        }
        // A fresh Page replaces any earlier one before it parses the node.
        this.page = new Page();
        this.page.fromXml(nodePage);
    }

    /**
     * 用于补齐widget中的ReferenceMap的信息，<br>
     * 并将widget名称同步为引用名称<br>
     * 
     * @param refItems 包含引用完整信息的 ReferenceMap
     */
    public void fixReferences(List<ReferenceMap> refItems)
    {
        // 替换前的 refMap, 是从正文中解析到的
        // 新的 refMap, 是 refItems 中取得的, 包含了id, 目标名称等信息
        Map<String, ReferenceMap> searching = new HashMap<String, ReferenceMap>(refItems.size());
        // Indexes the complete references by uid. If two items share a uid, the later one wins,
        // because put overwrites the earlier entry.
        for (int i = 0, c = refItems.size(); i < c; i++) {
            ReferenceMap item = refItems.get(i);
            searching.put(item.getUid(), item);
        }

        // Only direct children of the page are visited, and widgets that are not IReference are
        // skipped.
        for (int i = 0, c = page.getChildrenCount(); i < c; i++) {
            AbstractWidget child = page.getChild(i);

            if (!(child instanceof IReference)) {
                continue;
            }

            IReference widget = (IReference) child;

            // A widget whose uid has no match keeps its parsed map and its name. For example, an
            // item with uid a and refName Sales gives a widget whose ref uid is a that full map
            // and the name Sales.
            ReferenceMap ref = searching.get(widget.getRef().getUid());
            if (ref != null) {
                widget.setRef(ref);
                // A null refName still swaps the map but leaves the widget's current name in
                // place.
                if (ref.getRefName() != null) {
                    child.setName(ref.getRefName());
                }
            }
        }
    }

    /**
     * 提取工作台中的所有引用
     */
    public List<ReferenceMap> pickReferences()
    {
        // Entries follow the page's child order, one per referencing widget. The list is empty
        // when no child implements IReference.
        List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(2);

        for (int i = 0, c = page.getChildrenCount(); i < c; i++) {
            AbstractWidget child = page.getChild(i);
            if (!(child instanceof IReference)) {
                continue;
            }
            IReference widget = (IReference) child;
            refItems.add(widget.getRef());
        }

        return refItems;
    }

    /**
     * 按 ReferenceMap 的 Uid 找到页面中的Widget
     */
    public AbstractWidget getWidget(ReferenceMap refMap)
    {
        // An unset page yields null instead of failing.
        if (page == null) {
            return null;
        }

        for (int i = 0, c = page.getChildrenCount(); i < c; i++) {
            AbstractWidget widget = page.getChild(i);
            if (widget instanceof IReference) {
                IReference ref = (IReference) widget;
                // The first child whose ref uid matches is returned, so later widgets with the
                // same uid are never reached.
                if (ref.getRef().getUid().equals(refMap.getUid())) {
                    return widget;
                }
            }
        }

        return null;
    }
}
