/*
 * Multi-file data source whose box id is a random UUID, set when the object is created. Decoding
 * recognizes this type by its boxId attribute.
 */
package com.dornemex.abi.common.cache;

import java.util.UUID;

public class BoxDataSource extends MultiFileDataSource {

    private String boxId = UUID.randomUUID().toString();

    @Override
    public String getBoxId() {
        return boxId;
    }
}
