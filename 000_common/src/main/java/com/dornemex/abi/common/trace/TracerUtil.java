/*
 * Maintains per-thread tracing state in two thread-locals: a stack of open spans with the
 * innermost last, and a list of root spans. create attaches the new span to the innermost open
 * span, or to the roots when none is open, then pushes it. close pops the span and everything
 * opened after it. getTraceSpans and setTraceSpans copy the open stack to another thread, so spans
 * created there nest under the same parents.
 */
package com.dornemex.abi.common.trace;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The trace of the current thread: the spans that are open (innermost last) and the root spans
 * it made. A span created while another is open becomes its child.
 */
public class TracerUtil {

    /** Root spans kept per thread; the oldest are dropped beyond this. */
    private static final int MAX_ROOT_SPANS = 100;

    private static final ThreadLocal<LinkedList<TraceSpan>> OPEN_SPANS = new ThreadLocal<>();
    private static final ThreadLocal<List<TraceSpan>> ROOT_SPANS = new ThreadLocal<>();

    private TracerUtil() {
    }

    /**
     * Creates and stores the list on first use, so callers never see null; rootSpans below does
     * the same.
     */
    private static LinkedList<TraceSpan> openSpans() {
        LinkedList<TraceSpan> spans = OPEN_SPANS.get();
        if (spans == null) {
            spans = new LinkedList<>();
            OPEN_SPANS.set(spans);
        }
        return spans;
    }

    private static List<TraceSpan> rootSpans() {
        List<TraceSpan> roots = ROOT_SPANS.get();
        if (roots == null) {
            roots = new ArrayList<>();
            ROOT_SPANS.set(roots);
        }
        return roots;
    }

    /**
     * Starts a span: a child of the current span, or a root span of the thread when none is open.
     */
    public static TraceSpan create(String description) {
        // The span is attached before it is pushed, so it becomes a child of the previous
        // innermost span and not of itself.
        TraceSpan span = new TraceSpan(description);
        addToCurrentTraceSpanChildren(span);
        openSpans().addLast(span);
        return span;
    }

    /**
     * Ends the span and the spans opened inside it that are still open.
     */
    public static void close(TraceSpan span) {
        if (span == null) {
            return;
        }
        // If the span is not on this thread's stack, nothing is popped, but the span itself is
        // still closed.
        closeOpenedInside(span);
        span.close();
    }

    /**
     * Ends the span with the given cost in milliseconds (work that was timed apart from the span),
     * and the spans opened inside it that are still open.
     */
    public static void close(TraceSpan span, long cost) {
        if (span == null) {
            return;
        }
        closeOpenedInside(span);
        span.close(cost);
    }

    private static void closeOpenedInside(TraceSpan span) {
        LinkedList<TraceSpan> spans = openSpans();
        // Given open spans [A, B, C], close(B) finds index 1. It pops C and closes it if it is not
        // already closed, then pops B, which the caller closes with the right cost.
        int index = spans.lastIndexOf(span);
        if (index >= 0) {
            while (spans.size() > index) {
                TraceSpan open = spans.removeLast();
                // A cost of 0 counts as not closed, so an inner span that already has a positive
                // cost keeps it.
                if (open != span && open.getCost() <= 0) {
                    open.close();
                }
            }
        }
    }

    /**
     * @return the innermost open span of the thread, null when none
     */
    public static TraceSpan getCurrentTraceSpan() {
        LinkedList<TraceSpan> spans = OPEN_SPANS.get();
        return spans == null || spans.isEmpty() ? null : spans.getLast();
    }

    /**
     * Adds the span as a child of the current span, or as a root span of the thread.
     */
    public static void addToCurrentTraceSpanChildren(TraceSpan span) {
        TraceSpan current = getCurrentTraceSpan();
        if (current != null) {
            current.getChildren().add(span);
        } else {
            List<TraceSpan> roots = rootSpans();
            roots.add(span);
            // Only the root list is capped. On the 101st root, the oldest one is dropped.
            if (roots.size() > MAX_ROOT_SPANS) {
                roots.remove(0);
            }
        }
    }

    /**
     * @return a copy of the root spans of the thread
     */
    public static List<TraceSpan> getRootTraceSpans() {
        List<TraceSpan> roots = ROOT_SPANS.get();
        return roots == null ? new ArrayList<>() : new ArrayList<>(roots);
    }

    /**
     * @return a copy of the open spans of the thread, to carry them to another thread (setTraceSpans)
     */
    public static LinkedList<TraceSpan> getTraceSpans() {
        // The list is copied, but the spans themselves are shared, so children added on the other
        // thread appear in the same tree.
        return new LinkedList<>(openSpans());
    }

    /**
     * Makes the given open spans those of this thread.
     */
    public static void setTraceSpans(LinkedList<TraceSpan> spans) {
        OPEN_SPANS.set(spans == null ? new LinkedList<>() : new LinkedList<>(spans));
    }

    /**
     * Forgets the root spans of the thread.
     */
    public static void clearCurrentThreadCache() {
        // Open spans stay on the stack; only the root list is discarded.
        ROOT_SPANS.remove();
    }

    /**
     * Forgets the whole trace of the thread.
     */
    public static void removeTraceSpanTLs() {
        // Call at the end of a pooled thread's work so that the next task starts with an empty
        // trace.
        OPEN_SPANS.remove();
        ROOT_SPANS.remove();
    }
}
