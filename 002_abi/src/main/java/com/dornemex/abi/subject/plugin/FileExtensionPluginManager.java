/*
 * Static holder through which the file extension plugin is obtained from a registered getter.
 * registerGetter must run before getPlugin, because getPlugin dereferences the getter and throws
 * NullPointerException while none is registered.
 */
package com.dornemex.abi.subject.plugin;

import com.dornemex.abi.data.domain.source.plugin.IFileExtensionPlugin;

/**
 * 文件扩展插件需通过 registerGetter 注册进来
 */
public class FileExtensionPluginManager {

    private static IFileExtensionPluginGetter pluginGetter;

    public static void registerGetter(IFileExtensionPluginGetter getter) {
        // A later registration replaces the earlier getter; one shared static slot serves the
        // whole class loader.
        pluginGetter = getter;
    }

    public static IFileExtensionPlugin getPlugin() {
        // Asks the getter on every call, so the plugin returned depends on the getter rather than
        // on any cached instance.
        return pluginGetter.get();
    }


    public interface IFileExtensionPluginGetter {
        IFileExtensionPlugin get();
    }

}
