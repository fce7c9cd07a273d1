/*
 * Models the result of reading a file as an immutable tree. The top-level object holds content,
 * type, diff, encoding and mimeType strings plus a Patch. A Patch holds paired old and new names
 * and headers, an index string and a list of Hunk objects, and each Hunk holds its text lines and
 * four numeric positions. Every level is built the same way: build() passes the Builder to a
 * private constructor that copies each field once. Nothing is validated, so any unset field reads
 * back as null, or as 0.0 for the Hunk numbers.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.file;

import java.util.List;

public class FileReadResponse {

    private final String content;
    private final String type;
    private final String diff;
    private final String encoding;
    private final String mimeType;
    private final Patch patch;

    /**
     * Takes a snapshot of the builder's current values, but the Patch object is shared by
     * reference and is not duplicated.
     */
    private FileReadResponse(Builder builder) {
        this.content = builder.content;
        this.type = builder.type;
        this.diff = builder.diff;
        this.encoding = builder.encoding;
        this.mimeType = builder.mimeType;
        this.patch = builder.patch;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public String getDiff() {
        return diff;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Patch getPatch() {
        return patch;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * No field is required. Calling build() twice gives two separate instances with equal values,
     * and if patch(...) is never called, getPatch() returns null.
     */
    public static class Builder {
        private String content;
        private String type;
        private String diff;
        private String encoding;
        private String mimeType;
        private Patch patch;

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder diff(String diff) {
            this.diff = diff;
            return this;
        }

        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder patch(Patch patch) {
            this.patch = patch;
            return this;
        }

        public FileReadResponse build() {
            return new FileReadResponse(this);
        }
    }

    /**
     * Groups the hunk list with an index string and with file names and headers kept separately
     * for the old and new side.
     */
    public static class Patch {
        private final List<Hunk> hunks;
        private final String newFileName;
        private final String oldFileName;
        private final String index;
        private final String newHeader;
        private final String oldHeader;

        private Patch(Builder builder) {
            // The list reference is stored as given, without copying or wrapping, so adding to
            // that list after build() changes what getHunks() returns.
            this.hunks = builder.hunks;
            this.newFileName = builder.newFileName;
            this.oldFileName = builder.oldFileName;
            this.index = builder.index;
            this.newHeader = builder.newHeader;
            this.oldHeader = builder.oldHeader;
        }

        public List<Hunk> getHunks() {
            return hunks;
        }

        public String getNewFileName() {
            return newFileName;
        }

        public String getOldFileName() {
            return oldFileName;
        }

        public String getIndex() {
            return index;
        }

        public String getNewHeader() {
            return newHeader;
        }

        public String getOldHeader() {
            return oldHeader;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Setters store references directly. Passing null to hunks is accepted, and getHunks()
         * then returns null rather than an empty list.
         */
        public static class Builder {
            private List<Hunk> hunks;
            private String newFileName;
            private String oldFileName;
            private String index;
            private String newHeader;
            private String oldHeader;

            public Builder hunks(List<Hunk> hunks) {
                this.hunks = hunks;
                return this;
            }

            public Builder newFileName(String newFileName) {
                this.newFileName = newFileName;
                return this;
            }

            public Builder oldFileName(String oldFileName) {
                this.oldFileName = oldFileName;
                return this;
            }

            public Builder index(String index) {
                this.index = index;
                return this;
            }

            public Builder newHeader(String newHeader) {
                this.newHeader = newHeader;
                return this;
            }

            public Builder oldHeader(String oldHeader) {
                this.oldHeader = oldHeader;
                return this;
            }

            public Patch build() {
                return new Patch(this);
            }
        }
    }

    /**
     * One block of the patch. Start and count for each side are held as double rather than int, so
     * a start of 12 comes back from getOldStart() as 12.0, and code that needs a line index has to
     * convert it.
     */
    public static class Hunk {
        private final List<String> lines;
        private final double newLines;
        private final double newStart;
        private final double oldLines;
        private final double oldStart;

        private Hunk(Builder builder) {
            // As with hunks in Patch, the lines list is kept by reference.
            this.lines = builder.lines;
            this.newLines = builder.newLines;
            this.newStart = builder.newStart;
            this.oldLines = builder.oldLines;
            this.oldStart = builder.oldStart;
        }

        public List<String> getLines() {
            return lines;
        }

        public double getNewLines() {
            return newLines;
        }

        public double getNewStart() {
            return newStart;
        }

        public double getOldLines() {
            return oldLines;
        }

        public double getOldStart() {
            return oldStart;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Numeric fields that are never set default to 0.0, which the getters cannot tell apart
         * from an explicit zero.
         */
        public static class Builder {
            private List<String> lines;
            private double newLines;
            private double newStart;
            private double oldLines;
            private double oldStart;

            public Builder lines(List<String> lines) {
                this.lines = lines;
                return this;
            }

            public Builder newLines(double newLines) {
                this.newLines = newLines;
                return this;
            }

            public Builder newStart(double newStart) {
                this.newStart = newStart;
                return this;
            }

            public Builder oldLines(double oldLines) {
                this.oldLines = oldLines;
                return this;
            }

            public Builder oldStart(double oldStart) {
                this.oldStart = oldStart;
                return this;
            }

            public Hunk build() {
                return new Hunk(this);
            }
        }
    }
}
