/*
 * Wraps a list of ImportImageVO in one field; the list stays null until setImages is called.
 */
package com.dornemex.abi.imagelibrary.imexport.model;

import java.util.List;

public class ImportImageVOList {
    private List<ImportImageVO> images;

    public ImportImageVOList(){

    }

    public List<ImportImageVO> getImages() {
        return images;
    }

    public void setImages(List<ImportImageVO> images) {
        this.images = images;
    }
}
