package com.dornemex.abi.common.namespace;

/**
 * 命名空间。<br>
 * 当程序要使用命名空间时，尽量使用本类的enum定义，如NameSpace.system。 <br>
 * 持久化时格式为：$+名称+$，如（$system$）
 */
public enum NameSpace {
    system("0"), user("1");

    /**
     * 命名空间编码
     */
    private String code = null;

    /**
     * 转持久化时的NameSpace
     * 
     * @return $+名称+$
     */
    public String toPersistance() {
        // Uses the constant name, not the code, so system persists as "$system$" rather than
        // "$0$".
        return "$" + name() + "$";
    }

    /**
     * 构造命名空间
     * 
     * @param code
     *            命名空间编号
     */
    NameSpace(String code) {
        this.code = code;
    }

    /**
     * 获取命名空间的编码
     * 
     * @return 返回命名空间的编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 根据传入的待检查的命名空间的编码，转化为命名空间对象
     * 
     * @param nameSpace
     *            待检查的命名空间的编码
     * @return 命名空间对象，编码不为"0"时返回user
     */
    public static NameSpace getNameSpace(String nameSpace) {
        // Any code other than "0", including null or an unknown value, maps to user, so an
        // unrecognised code never yields system.
        if ("0".equals(nameSpace)) {
            return system;
        }
        return NameSpace.user;
    }
}
