package com.dornemex.abi.ai.prompt;

import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * 提示词模板：内置模板在类路径资源中，系统属性可指向一个外置模板文件替换它。
 * 模板中的 {{name}} 由变量替换。
 */
public class PromptTemplate {

    private final String template;

    private PromptTemplate(String template) {
        this.template = template;
    }

    /**
     * 系统属性 property 有值时读取其指向的外置文件，否则读取类路径资源 resource
     */
    public static PromptTemplate fromResource(String resource, String property) {
        String externalPath = System.getProperty(property);
        try {
            if (StringUtils.isNotBlank(externalPath)) {
                return new PromptTemplate(new String(Files.readAllBytes(Paths.get(externalPath.trim())), StandardCharsets.UTF_8));
            }
            try (InputStream in = PromptTemplate.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IllegalStateException("Prompt template not found: " + resource);
                }
                return new PromptTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Prompt template can't be read: " + resource, e);
        }
    }

    /**
     * 替换 {{name}} 占位符；值为 null 的变量替换为空串
     */
    public String apply(Map<String, String> variables) {
        String result = template;
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            String value = variable.getValue() == null ? "" : variable.getValue();
            result = result.replace("{{" + variable.getKey() + "}}", value);
        }
        return result;
    }
}
