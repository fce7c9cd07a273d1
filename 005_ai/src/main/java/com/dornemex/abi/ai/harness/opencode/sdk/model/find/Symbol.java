/*
 * Models a named symbol with a numeric kind and a location. The location nests a uri string and a
 * range, and the range holds start and end positions, each made of a line and a character value.
 * All four types are immutable after build() and are built only through their nested Builder
 * classes, since every constructor is private. Reading a position walks
 * getLocation().getRange().getStart().getLine(), and any link left unset in a builder returns null
 * at that step.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.find;

public class Symbol {

    /**
     * Kind is stored as a double exactly as given and is not interpreted anywhere in this class.
     */
    private final double kind;
    private final SymbolLocation location;
    private final String name;

    private Symbol(Builder builder) {
        this.kind = builder.kind;
        this.location = builder.location;
        this.name = builder.name;
    }

    public double getKind() {
        return kind;
    }

    public SymbolLocation getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return the same builder for chaining. Calling one twice keeps the later value, so
     * name("a").name("b") builds a Symbol named b.
     */
    public static class Builder {
        private double kind;
        private SymbolLocation location;
        private String name;

        public Builder kind(double kind) {
            this.kind = kind;
            return this;
        }

        public Builder location(SymbolLocation location) {
            this.location = location;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Symbol build() {
            return new Symbol(this);
        }
    }

    public static class SymbolLocation {
        private final SymbolLocationRange range;
        private final String uri;

        /**
         * Both range and uri are copied as plain references. A location built without range(...)
         * makes getRange() return null.
         */
        private SymbolLocation(Builder builder) {
            this.range = builder.range;
            this.uri = builder.uri;
        }

        public SymbolLocationRange getRange() {
            return range;
        }

        public String getUri() {
            return uri;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private SymbolLocationRange range;
            private String uri;

            public Builder range(SymbolLocationRange range) {
                this.range = range;
                return this;
            }

            public Builder uri(String uri) {
                this.uri = uri;
                return this;
            }

            public SymbolLocation build() {
                return new SymbolLocation(this);
            }
        }
    }

    /**
     * Start and end are independent references. If the same SymbolLocationPosition is passed to
     * both setters, getStart() and getEnd() return the identical object.
     */
    public static class SymbolLocationRange {
        private final SymbolLocationPosition end;
        private final SymbolLocationPosition start;

        private SymbolLocationRange(Builder builder) {
            this.end = builder.end;
            this.start = builder.start;
        }

        public SymbolLocationPosition getEnd() {
            return end;
        }

        public SymbolLocationPosition getStart() {
            return start;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private SymbolLocationPosition end;
            private SymbolLocationPosition start;

            public Builder end(SymbolLocationPosition end) {
                this.end = end;
                return this;
            }

            public Builder start(SymbolLocationPosition start) {
                this.start = start;
                return this;
            }

            public SymbolLocationRange build() {
                return new SymbolLocationRange(this);
            }
        }
    }

    public static class SymbolLocationPosition {
        private final double character;
        private final double line;

        private SymbolLocationPosition(Builder builder) {
            this.character = builder.character;
            this.line = builder.line;
        }

        public double getCharacter() {
            return character;
        }

        public double getLine() {
            return line;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private double character;
            private double line;

            public Builder character(double character) {
                this.character = character;
                return this;
            }

            public Builder line(double line) {
                this.line = line;
                return this;
            }

            public SymbolLocationPosition build() {
                return new SymbolLocationPosition(this);
            }
        }
    }
}
