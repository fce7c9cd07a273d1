/*
 * Defines a decider for one annotation type; it is registered under that type and must return a
 * non-null result.
 */
package com.dornemex.abi.access;

import java.lang.annotation.Annotation;

/**
 * 某一种鉴权注解的判定者
 */
public interface IAccessDecider<A extends Annotation> {

    Class<A> getAnnotationClass();

    AccessResult decide(A annotation, AccessContext context);
}
