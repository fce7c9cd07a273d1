/*
 * Package-private Card component that only code in this package, such as ComponentFactory, can
 * construct.
 */
package com.dornemex.abi.newdashboard.model.components;

class Card extends BaseComponent {
    public Card() {
        super(ComponentName.CARD.getValue());
    }
}
