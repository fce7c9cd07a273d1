/*
 * Represents one text-search hit as an immutable object graph. It holds a numeric offset and line
 * number, the matched line's text wrapped in Lines, the file path wrapped in PathText, and a list
 * of Submatch entries. Each Submatch points to a Match text with start and end positions. Every
 * type is created only through its nested Builder, whose build() passes itself to a private
 * constructor. Lines, PathText and Match have the same single-text shape but are separate classes,
 * so the setters cannot accept one in place of another.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.find;

import java.util.List;

public class FindTextResult {

    /**
     * Fields use underscores while getters and Builder setters use camelCase, so
     * getAbsoluteOffset() and absoluteOffset(...) both reach absolute_offset.
     */
    private final double absolute_offset;
    private final double line_number;
    private final Lines lines;
    private final PathText path;
    /**
     * Holds the caller's list itself. If submatches is never set, it stays null rather than empty.
     */
    private final List<Submatch> submatches;

    private FindTextResult(Builder builder) {
        this.absolute_offset = builder.absolute_offset;
        this.line_number = builder.line_number;
        this.lines = builder.lines;
        this.path = builder.path;
        this.submatches = builder.submatches;
    }

    public double getAbsoluteOffset() {
        return absolute_offset;
    }

    public double getLineNumber() {
        return line_number;
    }

    public Lines getLines() {
        return lines;
    }

    public PathText getPath() {
        return path;
    }

    public List<Submatch> getSubmatches() {
        return submatches;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private double absolute_offset;
        private double line_number;
        private Lines lines;
        private PathText path;
        private List<Submatch> submatches;

        public Builder absoluteOffset(double absolute_offset) {
            this.absolute_offset = absolute_offset;
            return this;
        }

        public Builder lineNumber(double line_number) {
            this.line_number = line_number;
            return this;
        }

        public Builder lines(Lines lines) {
            this.lines = lines;
            return this;
        }

        public Builder path(PathText path) {
            this.path = path;
            return this;
        }

        public Builder submatches(List<Submatch> submatches) {
            this.submatches = submatches;
            return this;
        }

        public FindTextResult build() {
            return new FindTextResult(this);
        }
    }

    public static class Lines {
        private final String text;

        private Lines(Builder builder) {
            this.text = builder.text;
        }

        public String getText() {
            return text;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String text;

            public Builder text(String text) {
                this.text = text;
                return this;
            }

            public Lines build() {
                return new Lines(this);
            }
        }
    }

    public static class PathText {
        private final String text;

        private PathText(Builder builder) {
            this.text = builder.text;
        }

        public String getText() {
            return text;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String text;

            public Builder text(String text) {
                this.text = text;
                return this;
            }

            public PathText build() {
                return new PathText(this);
            }
        }
    }

    /**
     * Start and end are stored independently as given. A submatch built with start 4 and end 9
     * reports 4.0 and 9.0 unchanged.
     */
    public static class Submatch {
        private final double end;
        private final Match match;
        private final double start;

        private Submatch(Builder builder) {
            this.end = builder.end;
            this.match = builder.match;
            this.start = builder.start;
        }

        public double getEnd() {
            return end;
        }

        public Match getMatch() {
            return match;
        }

        public double getStart() {
            return start;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private double end;
            private Match match;
            private double start;

            public Builder end(double end) {
                this.end = end;
                return this;
            }

            public Builder match(Match match) {
                this.match = match;
                return this;
            }

            public Builder start(double start) {
                this.start = start;
                return this;
            }

            public Submatch build() {
                return new Submatch(this);
            }
        }
    }

    /**
     * If a Submatch is built without match(...), getMatch() returns null, and getMatch().getText()
     * then throws NullPointerException.
     */
    public static class Match {
        private final String text;

        private Match(Builder builder) {
            this.text = builder.text;
        }

        public String getText() {
            return text;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String text;

            public Builder text(String text) {
                this.text = text;
                return this;
            }

            public Match build() {
                return new Match(this);
            }
        }
    }
}
