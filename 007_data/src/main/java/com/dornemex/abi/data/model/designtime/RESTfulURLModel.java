/*
 * Splits an OpenAPI source URL into a root ending at ".QData", a resource segment and a query
 * string, checks it, then builds request URLs from the stored root. checkValidity must run first.
 * It decodes the URL, matches it with PATTERN, and fills rootPath, resourcePath, queryOptions and
 * pageSize. It also sets isNeedSlash from the slashes and "data" segment it finds. The URL getters
 * then join rootPath, an entity's associate name and queryOptions, while checkConnectable sends
 * one live request with page 1 and page size 1 to report reachability or an authentication
 * failure.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.data.domain.source.api.constant.OpenAPIConstant;
import com.dornemex.abi.data.domain.source.api.http.RESTfulHttp;
import com.dornemex.abi.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.abi.data.exception.api.OpenAPIAuthException;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.designtime.source.OpenAPISource;
import com.dornemex.abi.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RESTfulURLModel {
    /**
     * 不含参数的url根路径
     */
    private String rootPath;

    /**
     * rootPath部分，不含参数的url中 后面的资源部分
     */
    private String resourcePath;

    /**
     * 请求参数
     */
    private String queryOptions;

    /**
     * 分页大小，对于参数值需要校验，参数为系统参数pageSize，但不一定是链接参数中用户输入的值
     */
    private Integer pageSize;
    /**
     * 标识rootPath是否需要添加'/'
     */
    private boolean isNeedSlash;

    private static final String REGEX = "^(https?:\\/\\/.*\\.QData\\b)(\\/?)([\\w]*)(\\/?)((data)?)(\\?.+|$)";
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    /**
     * Matches one pageSize parameter after "?" or "&", optionally preceded by "#", and requires a
     * trailing "&", which getPageSizeValueByParamStr appends before matching.
     */
    private static final String PAGESIZE_REGEX = "(\\?|&){1}#{0,1}pageSize=[a-zA-Z0-9]*(&{1})";
    private static final Pattern PAGESIZE_PATTERN = Pattern.compile(PAGESIZE_REGEX);

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getQueryOptions() {
        // Never returns null, so the URL builders below can append it directly.
        return queryOptions == null ? "" : queryOptions;
    }

    public void setQueryOptions(String queryOptions) {
        this.queryOptions = queryOptions;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isNeedSlash() {
        return isNeedSlash;
    }

    public void setNeedSlash(boolean needSlash) {
        isNeedSlash = needSlash;
    }

    public static RESTfulURLModel newInstance() {
        return new RESTfulURLModel();
    }

    public void checkValidity(AbstractSource source) throws OpenAPIException {
        OpenAPISource openAPISource = (OpenAPISource) (Object) source;
        // The stored URL is decoded before matching, so encoded characters are checked in their
        // plain form.
        String url = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        Matcher matcher = PATTERN.matcher(url);
        String paramsStr = null;

        if (matcher.find()) {
            setRootPath(matcher.group(1));
            setResourcePath(matcher.group(3));
            paramsStr = matcher.group(7);
            // Passes the slash after the root, the slash after the resource and the "data" text;
            // checkIsNeedSlash turns them into the flag.
            checkIsNeedSlash(matcher.group(2), matcher.group(4), matcher.group(6));
        } else {
            // URL不符合规范或不支持
            throw new OpenAPIException(2061100);
        }
        // 检查参数合理性
        if (paramsStr != null) {
            // 系统参数pageNo和selectedFields是不可见，出现表示有问题
            if (paramsStr.contains("pageNo") || paramsStr.contains("selectedFields")) {
                // This is a substring test, so any parameter whose text contains one of these
                // names is also rejected.
                throw new OpenAPIException(2061104);
            }

            // Also a substring test; the value itself is read from the full decoded URL, not only
            // from paramsStr.
            if (paramsStr.contains("pageSize")) {
                String pageSizeStr = getPageSizeValueByParamStr(url);
                // 对行数限制进行二次校验
                if (pageSizeStr != null) {
                    Integer pageSize = Integer.parseInt(pageSizeStr);
                    // The limits come from OpenAPIConstant; a value outside them fails validation
                    // rather than being clamped.
                    if (pageSize < OpenAPIConstant.MIN_PAGESIZE || pageSize > OpenAPIConstant.MAX_PAGESIZE) {
                        throw new OpenAPIException(2061103);
                    }
                    // Only a value that passed the range check is stored; when the pattern finds
                    // no value, pageSize keeps whatever it held before.
                    setPageSize(pageSize);
                }

                // 删除原地址的pageSize参数
                paramsStr = removeParams(paramsStr, new String[]{"pageSize"});
            }
            // The stored query keeps its leading "?" or is empty; for example "?a=1&pageSize=30"
            // is stored as "?a=1".
            setQueryOptions(paramsStr);
        }

        // 校验AuthModel
        AbstractAuthModel authModel = openAPISource.getAuthModel();
        // The auth model is checked last, so URL and parameter errors are reported before auth
        // parameter errors.
        if (authModel != null && authModel.isErrorParam()) {
            throw new OpenAPIAuthException(2061302);
        }
    }

    /**
     * Decision order: a "data" segment after the resource forces false; otherwise a slash after
     * the resource gives true; otherwise the result is true only when a slash follows the root.
     * For example ".QData/abc/data" gives false, ".QData/abc/" and ".QData/abc" give true, and
     * ".QData" alone gives false.
     */
    private void checkIsNeedSlash(String slashBeforeQuestionMark, String slashBeforeData,
            String slashBeforeQuestionMark2) {
        if (StringUtils.isNotBlank(slashBeforeQuestionMark2)) {
            // 路径中已包含data时，rootPath后不需要再拼接'/'
            setNeedSlash(false);
        } else if (StringUtils.isBlank(slashBeforeQuestionMark2) && StringUtils.isNotBlank(slashBeforeData)) {
            // 不含data时判断资源部分后面是否有/
            // 有/就在前面rootpath拼上/，没有就不需要
            setNeedSlash(true);
        } else {
            setNeedSlash(StringUtils.isBlank(slashBeforeQuestionMark2) && StringUtils.isBlank(slashBeforeData)
                    && StringUtils.isNotBlank(slashBeforeQuestionMark));
        }
    }

    /**
     * Does not depend on checkValidity; it uses the raw source URL and the auth model's headers.
     */
    public void checkConnectable(AbstractSource source) throws OpenAPIException {
        OpenAPISource openAPISource = (OpenAPISource) (Object) source;
        String url = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        // Requests page 1 with page size 1, keeping the probe request small.
        Map<String, Object> systemParams = getSystemParams(null, 1, 1L);
        Map<String, String> headsMap = null;
        AbstractAuthModel authModel = openAPISource.getAuthModel();

        if (authModel != null) {
            headsMap = authModel.createRequestHeads(url);
        }

        // A blank result means success; the literal "401" maps to an auth error, and any other
        // text is carried into the exception.
        String errorStr = RESTfulHttp.checkConnectable(url, headsMap, systemParams);
        // 这里仅用来测试URL的可连接性，不解释结果
        if (StringUtils.isNotBlank(errorStr)) {
            // 如果返回值是401就是鉴权错误
            if ("401".equals(errorStr)) {
                throw new OpenAPIException(2061301);
            } else {
                // 获取连通性失败,报出原始错误，方便问题定位
                throw new OpenAPIException(2061201, errorStr);
            }
        }
    }

    public String getUsableEntitiesURL() throws OpenAPIException {
        return isNeedSlash ? getRootPath() + "/" : getRootPath();
    }

    public String getDesigntimeDataObjectURL(String associateName) {
        if (isNeedSlash) {
            return getRootPath() + "/" + associateName + "/";
        } else {
            return getRootPath() + "/" + associateName;
        }
    }

    public String getRowCountURL(RuntimeEntity runtimeEntity) throws OpenAPIException {
        return getRootPath() + "/" + runtimeEntity.getAssociateName() + "/row_count" + getQueryOptions();
    }

    public String getPreviewDataUrl(RuntimeEntity runtimeEntity) throws OpenAPIException {
        // Preview and extract build the same URL: root, associate name, "/data", then the query
        // options.
        return getRootPath() + "/" + runtimeEntity.getAssociateName() + "/data" + getQueryOptions();
    }

    public String getExtractDataUrl(RuntimeEntity runtimeEntity) throws OpenAPIException {
        return getRootPath() + "/" + runtimeEntity.getAssociateName() + "/data" + getQueryOptions();
    }

    /**
     * 获取系统参数
     * 
     * @param selectedFields
     *            指定数据取数字段
     * @param pageNo
     *            开始页码
     * @param pageSize
     *            分页大小
     * @return key为参数名称，value为参数值的map
     */
    public static Map<String, Object> getSystemParams(String selectedFields, Integer pageNo, long pageSize) {
        // selectedFields may be null and is then stored as a null value.
        Map<String, Object> map = new HashMap<>();
        map.put("pageNo", pageNo);
        map.put("pageSize", pageSize);
        map.put("selectedFields", selectedFields);
        return map;
    }

    /**
     * 特殊职责方法：从请求参数中获取pageSize的数值
     * 
     * @param url
     *            原始url
     * @return 参数pageSize的值
     */
    public static String getPageSizeValueByParamStr(String url) {
        // 此处添加&便于处理 "?pageSize=30"的情况
        url = url + "&";
        // Example: "...?pageSize=30" becomes "...?pageSize=30&", the match is "?pageSize=30&", and
        // splitting on "=" and dropping "&" yields "30". Only the first match is used, and null is
        // returned when there is none.
        Matcher m = PAGESIZE_PATTERN.matcher(url);
        if (m.find()) {
            // ?pageSize=1000&
            String pageSizeStr = m.group(0);
            // 只截取value部分
            return pageSizeStr.split("=")[1].replace("&", "");
        }
        return null;
    }

    /**
     * 从URL中删除指定参数
     * 
     * @param url
     *            原始URL
     * @param params
     *            需要删除的参数名，为多个删除参数，指定一组参数名，如：<code>{username, password}</code>
     * @return 删除后的URL
     */
    public static String removeParams(String url, String[] params) {
        // 构造专用的正则
        // 仅匹配紧跟在?或&后面的参数
        StringBuilder ps = new StringBuilder();
        // The lookbehind removes a name only when it directly follows "?" or "&", so
        // "&mypageSize=1" is left untouched.
        ps.append("(?<=[\\?&])");
        ps.append('(');
        // '(?<=[\\?&])(xxx|aaa)=[^&]*&?'
        for (int i = 0; i < params.length; i++) {
            // Names go into the pattern as unescaped regex text, and at least one is needed so
            // that deleteCharAt below removes a "|".
            ps.append(params[i]).append('|');
        }
        ps.deleteCharAt(ps.length() - 1);
        ps.append(')');

        // 参数可以是最后的结尾或者在中间
        ps.append("=[^&]*&?");
        // Example: "?a=1&pageSize=30&b=2" becomes "?a=1&b=2", because each removal also takes the
        // "&" that follows.
        url = url.replaceAll(ps.toString(), "");

        // 删除最后的？或&
        url = url.replaceAll("(\\?|&+)$", "");
        return url;
    }
}
