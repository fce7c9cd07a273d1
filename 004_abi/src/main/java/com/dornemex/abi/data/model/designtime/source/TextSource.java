/*
 * Extends the file source with a field separator and a text qualifier, stored as extra attributes
 * on the element the parent builds. A tab separator is stored as the word TAB and turned back into
 * a tab character on read. Any other separator is stored as given.
 */
package com.dornemex.abi.data.model.designtime.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;

/**
 * 文本数据源
 **/
public class TextSource extends FileSource{

    //分隔符
    private String splitSign;

    //文本限定符
    private String textLimitSign;
    
    @Override
    protected IXmlElement innerToXml() {
        IXmlElement node = super.innerToXml();
        node.setAttribute("splitSign", "\t".equals(splitSign) ? "TAB" : splitSign);
        node.setAttribute("textLimitSign", textLimitSign);
        return node;
    }
    
    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        // Parent parsing runs first, so the file attributes are set before the text options are
        // read.
        super.fromXml(node);
        this.textLimitSign = node.getAttribute("textLimitSign");
        this.splitSign = ("TAB").equals(node.getAttribute("splitSign")) ? "\t" : node.getAttribute("splitSign");
    }

    public String getSplitSign() {
        return splitSign;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }

    public String getTextLimitSign() {
        return textLimitSign;
    }

    public void setTextLimitSign(String textLimitSign) {
        this.textLimitSign = textLimitSign;
    }
}
