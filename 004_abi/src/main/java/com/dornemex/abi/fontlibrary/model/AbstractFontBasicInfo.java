/*
 * Contract for font records: id, code, display name and a list of FontResourcePo file entries that
 * can be replaced whole or appended one at a time.
 */
package com.dornemex.abi.fontlibrary.model;

import java.util.List;

public interface AbstractFontBasicInfo {
    String getId();

    void setId(String id);

    String getCode();

    void setCode(String code);

    String getDisplayName();

    void setDisplayName(String displayName);

    List<FontResourcePo> getResources();

    void addResource(FontResourcePo fontResourcePo);

    void setResources(List<FontResourcePo> fontResourcePos);
}
