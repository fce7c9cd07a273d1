/*
 * Parses YAML text or a stream into a map through SnakeYAML's SafeConstructor, which builds only
 * standard Java types such as maps, lists, strings and numbers.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlParser {

    public static Map<String, Object> parseYaml(String text){
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        return yaml.load(text);
    }

    public static Map<String, Object> parseYaml(InputStream inputStream){
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        return yaml.load(inputStream);
    }

}
