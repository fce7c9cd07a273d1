/*
 * Carries the outcome of an import: a flag for whether everything succeeded, the images that
 * conflicted and the ids that went through. Nothing is initialised, so the flag starts false and
 * both lists start null until set.
 */
package com.dornemex.abi.imagelibrary.imexport.model;

import java.util.List;

public class ImportResult {
    private boolean allSuccess;

    private List<ImportImageVO> conflictImages;

    private List<String> successfulIds;

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public List<ImportImageVO> getConflictImages() {
        return conflictImages;
    }

    public void setConflictImages(List<ImportImageVO> conflictImages) {
        this.conflictImages = conflictImages;
    }

    public List<String> getSuccessfulIds() {
        return successfulIds;
    }

    public void setSuccessfulIds(List<String> successfulIds) {
        this.successfulIds = successfulIds;
    }
}
