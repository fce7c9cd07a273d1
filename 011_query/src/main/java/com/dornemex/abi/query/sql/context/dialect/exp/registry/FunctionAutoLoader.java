/*
 * Finds every type under the given package that carries the binding annotation, creates one
 * instance of each through its no-argument constructor, and returns those that implement
 * DialectFunction.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.registry;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;

public class FunctionAutoLoader {

    public static List<DialectFunction> load(String basePackage) {
        Reflections reflections = new Reflections(basePackage);
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(SqlFunctionBinding.class);

        List<DialectFunction> impls = new ArrayList<>();
        for (Class<?> cls : classes) {
            // Abstract classes and interfaces both report the abstract modifier, so neither is
            // instantiated.
            if (Modifier.isAbstract(cls.getModifiers())) continue; // 跳过抽象类
            try {
                Object obj = cls.getDeclaredConstructor().newInstance();
                if (obj instanceof DialectFunction) {
                    impls.add((DialectFunction)obj);
                }
            } catch (Exception e) {
                // Any construction failure aborts the whole load; when called from a static
                // initializer it surfaces as ExceptionInInitializerError.
                throw new RuntimeException("Failed to instantiate " + cls.getName(), e);
            }
        }
        return impls;
    }
}
