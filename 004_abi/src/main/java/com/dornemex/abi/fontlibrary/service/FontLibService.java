/*
 * Both methods fill hooks of AbstractFontLibService: the path prefix comes from
 * UrlService.getDomainContextUrl, and the check passes the inherited userContext to
 * IntegratedHelper.
 */
package com.dornemex.abi.fontlibrary.service;

import com.dornemex.abi.util.IntegratedHelper;
import kd.bos.url.UrlService;

/**
 * 字体库服务：字体文件地址以本服务器地址为前缀，权限由集成平台判断
 */
public class FontLibService extends AbstractFontLibService {

    @Override
    public String getPrefixPath() {
        return UrlService.getDomainContextUrl();
    }

    @Override
    protected boolean checkFontLibManagePermissionImpl() {
        return IntegratedHelper.checkFontLibPermission(userContext);
    }
}
