/*
 * Publish exception built only from the fixed error code 2301013; its constructor takes no
 * arguments.
 */
package com.dornemex.abi.publish.exception;

public class MapNotFoundException  extends PublishException {

    private static final long serialVersionUID = -649887921922947314L;

    public MapNotFoundException() {
        super(2301013);
    }


}
