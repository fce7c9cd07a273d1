/*
 * A concrete message detail view that adds nothing to the abstract one, so it can be instantiated.
 */
package com.dornemex.abi.message.model.vo;

public class MessageDetailVO extends AbstractMessageDetailVO {

}
