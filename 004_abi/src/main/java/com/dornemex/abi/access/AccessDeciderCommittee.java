/*
 * Keeps a static registry of access deciders keyed by annotation type and uses it to judge a call.
 * Class-level annotations of the target type and its superclasses are checked first, then the
 * method's own annotations. Each registered annotation goes to its decider, and the first DENY
 * ends the walk, while ABSTAIN and GRANT let it continue. Unregistered annotations are ignored.
 */
package com.dornemex.abi.access;

import com.dornemex.abi.collaboration.access.MultiSpaceAccessDecider;
import com.dornemex.abi.collaboration.access.SpaceAccessDecider;
import com.dornemex.abi.common.permission.MenuAccessClassDecider;
import com.dornemex.abi.common.permission.MenuAccessMethodDecider;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按注解类型找到判定者并裁决：先看服务类上的注解，再看方法上的注解，任一拒绝即拒绝
 */
public class AccessDeciderCommittee {

    /**
     * A concurrent map, so register can run while decisions are being made. It holds one decider
     * per annotation type.
     */
    private static final Map<Class<? extends Annotation>, IAccessDecider<?>> DECIDERS = new ConcurrentHashMap<>();

    static {
        // The static block registers these four deciders before any decide call can run.
        register(new MenuAccessClassDecider());
        register(new MenuAccessMethodDecider());
        register(new SpaceAccessDecider());
        register(new MultiSpaceAccessDecider());
    }

    private AccessDeciderCommittee() {
    }

    public static void register(IAccessDecider<?> decider) {
        // A later decider for the same annotation type replaces the earlier one, because put
        // overwrites the key.
        DECIDERS.put(decider.getAnnotationClass(), decider);
    }

    public static boolean isAccessAnnotation(Annotation annotation) {
        // Uses annotationType rather than getClass, because runtime annotation instances are proxy
        // classes that would never match the registry keys.
        return DECIDERS.containsKey(annotation.annotationType());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AccessResult decide(Annotation annotation, AccessContext context) throws AccessException {
        // The raw type lets a wildcard decider accept the annotation. The registry key ensures the
        // annotation matches the decider's type parameter.
        IAccessDecider decider = DECIDERS.get(annotation.annotationType());
        if (decider == null) {
            throw new AccessException("No access decider for " + annotation.annotationType().getName(), 3010014);
        }
        AccessResult result = decider.decide(annotation, context);
        if (result == null) {
            throw new AccessException("Access decider gave no result for " + annotation.annotationType().getName(), 3010014);
        }
        return result;
    }

    /**
     * 裁决一次调用：服务类（含父类）上和方法上所有已登记的鉴权注解，第一个拒绝的结果返回，否则授权
     */
    public static AccessResult decide(AccessContext context) throws AccessException {
        // Walks from the target class up to, but not including, Object. A null target class skips
        // the walk, and interfaces are never visited. getDeclaredAnnotations keeps an inherited
        // annotation from being seen again on each subclass.
        for (Class<?> type = context.getTargetClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Annotation annotation : type.getDeclaredAnnotations()) {
                AccessResult result = decideIfRegistered(annotation, context);
                if (result != null && result.isDenied()) {
                    return result;
                }
            }
        }
        if (context.getMethod() != null) {
            for (Annotation annotation : context.getMethod().getAnnotations()) {
                AccessResult result = decideIfRegistered(annotation, context);
                if (result != null && result.isDenied()) {
                    return result;
                }
            }
        }
        // Reached when nothing denied, including when every decider abstained or no registered
        // annotation was found.
        return AccessResult.grant();
    }

    private static AccessResult decideIfRegistered(Annotation annotation, AccessContext context) throws AccessException {
        return isAccessAnnotation(annotation) ? decide(annotation, context) : null;
    }
}
