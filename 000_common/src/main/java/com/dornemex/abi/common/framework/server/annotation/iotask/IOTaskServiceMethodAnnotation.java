package com.dornemex.abi.common.framework.server.annotation.iotask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method whose request is mostly input and output (uploads, downloads).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IOTaskServiceMethodAnnotation {
}
