/*
 * Package-private form item component whose wire name is the dotted Form.Item.
 */
package com.dornemex.abi.newdashboard.model.components;

class FormItem extends BaseComponent {
    public FormItem() {
        super(ComponentName.FORM_ITEM.getValue());
    }
}
