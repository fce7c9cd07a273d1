// Stand-in for the host platform's preset resources: the preset content is read from the class
// path under com/dornemex/abi/configuration/preset/<kind>/<directory>/ (a config.xml and the files
// it names, in folders or jars); this host is the product "abi". CardIdUpdater stands in for the
// host's pages that show preset cards: this host has none, so the new card ids only clear.
package com.dornemex.bos.qing.preset;

import com.dornemex.abi.preset.domain.AbstractPresetManageDomain;
import com.dornemex.abi.preset.domain.PresetManageDomain;
import com.dornemex.abi.preset.strategy.IQingPresetStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class QingPresetStrategyStandIn implements IQingPresetStrategy {

    private static ClassLoader loader() {
        return QingPresetStrategyStandIn.class.getClassLoader();
    }

    @Override
    public String getPath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "subject/";
    }

    @Override
    public String getRptPath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "rpt/";
    }

    @Override
    public String getQMPath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "qm/";
    }

    @Override
    public String getPicturePath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "picture/";
    }

    @Override
    public String getFontPath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "font/";
    }

    @Override
    public String getEmbeddedPath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "embedded/";
    }

    @Override
    public String getMapPath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "map/";
    }

    @Override
    public String getCodePath() {
        return AbstractPresetManageDomain.PATH_PREFIX + "code/";
    }

    /** The directories right under the path, in every folder or jar of the class path that holds it, each ending with "/". */
    @Override
    public Set<String> getPkgDirectorys(String path) throws IOException {
        Set<String> directories = new LinkedHashSet<>();
        Enumeration<URL> urls = loader().getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    int slash = name.indexOf('/', path.length());
                    if (name.startsWith(path) && slash > path.length()) {
                        directories.add(name.substring(0, slash + 1));
                    }
                }
            } else {
                File[] files = new File(URI.create(url.toString())).listFiles(File::isDirectory);
                for (File file : files == null ? new File[0] : files) {
                    directories.add(path + file.getName() + "/");
                }
            }
        }
        return directories;
    }

    @Override
    public Set<String> getBizPkgDirectorys(String path) throws IOException {
        return getPkgDirectorys(path);
    }

    @Override
    public Set<String> getRptDirectorys(String path) throws IOException {
        return getPkgDirectorys(path);
    }

    @Override
    public Set<String> getQMDirectorys(String path) throws IOException {
        return getPkgDirectorys(path);
    }

    @Override
    public InputStream getFileInputStream(String path) {
        return loader().getResourceAsStream(path);
    }

    @Override
    public String getFileSeparator() {
        return "/";
    }

    @Override
    public boolean verifyProductName(String productName) {
        return "abi".equals(productName);
    }

    @Override
    public List<URL> getJarUrls(String path) throws IOException {
        return Collections.list(loader().getResources(path));
    }

    @Override
    public boolean ignoreExecuteInProduct(String productName) {
        return !verifyProductName(productName);
    }

    @Override
    public String getPureDirectoryName(String directoryName) {
        String trimmed = directoryName.endsWith("/") ? directoryName.substring(0, directoryName.length() - 1) : directoryName;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public static class CardIdUpdater extends PresetManageDomain.CardIdCollectAndUpdater {

        @Override
        public void update() {
            clear();
        }
    }
}
