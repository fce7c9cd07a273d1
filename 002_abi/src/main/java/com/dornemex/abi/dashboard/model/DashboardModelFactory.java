/*
 * Converts between a dashboard model and its stored XML bytes. Writing serialises the model alone
 * and never reads the two streams. Reading parses the root element and fills a fresh
 * DashboardModel from it.
 */
package com.dornemex.abi.dashboard.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * DashboardModel与存储字节之间的转换，由DashboardSerializationUtil按类名调用。模型以DashboardModel的XML保存。
 */
public class DashboardModelFactory {

    private DashboardModelFactory() {
    }

    /**
     * @param model 要保存的模型
     * @param originalStream 模型原来的内容，可为null
     * @param dbStream 库中已保存的内容，可为null
     * @return 模型的XML字节
     */
    public static byte[] toBytes(DashboardModel model, InputStream originalStream, InputStream dbStream) {
        // Neither stream is read, so the bytes depend only on the model's current state.
        return XmlUtil.toByteArray(model.toXml());
    }

    /**
     * @return 读出的模型；dbStream为null时返回null
     */
    public static DashboardModel toModel(InputStream dbStream)
            throws PersistentModelParseException, XmlParsingException, IOException {
        // No stored content yields null rather than an empty model, so callers must test for null.
        if (dbStream == null) {
            return null;
        }
        // XML parsing failures and I/O errors are not caught here and propagate to the caller
        // through the declared exceptions.
        IXmlElement element = XmlUtil.loadRootElement(dbStream);
        DashboardModel model = new DashboardModel();
        model.fromXml(element);
        return model;
    }
}
