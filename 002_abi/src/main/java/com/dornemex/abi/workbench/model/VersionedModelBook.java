/*
 * Pairs a ModelBook with the generation version it belongs to. Both references are fixed in the
 * constructor and only read afterwards, since there are no setters.
 */
package com.dornemex.abi.workbench.model;

import com.dornemex.abi.core.model.analysis.ModelBook;

public class VersionedModelBook
{
    private int generateVersion;

    private ModelBook modelBook;

    public VersionedModelBook(ModelBook modelBook, int generateVersion)
    {
        this.modelBook = modelBook;
        this.generateVersion = generateVersion;
    }

    public int getGenerateVersion()
    {
        return generateVersion;
    }

    public ModelBook getModelBook()
    {
        return modelBook;
    }

}
