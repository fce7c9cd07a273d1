/*
 * Maps component names, which are also XML element names, to constructors of their model classes.
 * The static block fills a HashMap once when the class loads, and after that the two factory
 * methods only read it. Each call returns a fresh instance. Every ComponentName value has an
 * entry, and the FD names and NextText map to a GenericComponent that carries that name instead of
 * a dedicated subclass.
 */
package com.dornemex.abi.newdashboard.model.components;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ComponentFactory {
    /**
     * Keys are exact, case-sensitive strings: "JqChart" yields a Chart, while "Chart" has no
     * entry.
     */
    private static final Map<String, Supplier<BaseComponent>> REGISTRY = new HashMap<>();

    static {
        REGISTRY.put(ComponentName.PAGE.getValue(), Page::new);
        REGISTRY.put(ComponentName.BUTTON.getValue(), Button::new);
        REGISTRY.put(ComponentName.INPUT.getValue(), Input::new);
        REGISTRY.put(ComponentName.SELECT.getValue(), Select::new);
        REGISTRY.put(ComponentName.FORM.getValue(), Form::new);
        REGISTRY.put(ComponentName.TABLE.getValue(), Table::new);
        REGISTRY.put(ComponentName.CHART.getValue(), Chart::new);
        REGISTRY.put(ComponentName.IMAGE.getValue(), Image::new);
        REGISTRY.put(ComponentName.TYPOGRAPHY.getValue(), Typography::new);
        REGISTRY.put(ComponentName.NUMBER_PICKER.getValue(), NumberPicker::new);
        REGISTRY.put(ComponentName.UPLOAD.getValue(), Upload::new);
        REGISTRY.put(ComponentName.TAG.getValue(), Tag::new);
        REGISTRY.put(ComponentName.PROGRESS.getValue(), Progress::new);
        REGISTRY.put(ComponentName.GRID_ROW.getValue(), GridRow::new);
        REGISTRY.put(ComponentName.GRID_COL.getValue(), GridCol::new);
        REGISTRY.put(ComponentName.CONTAINER.getValue(), Container::new);
        REGISTRY.put(ComponentName.GRIDSTACKCONTAINER.getValue(), GridstackContainer::new);
        // These entries build a GenericComponent with the registered name, so create returns an
        // object for them instead of null.
        REGISTRY.put(ComponentName.FD_PAGE.getValue(), () -> new GenericComponent(ComponentName.FD_PAGE.getValue()));
        REGISTRY.put(ComponentName.FD_SECTION.getValue(), () -> new GenericComponent(ComponentName.FD_SECTION.getValue()));
        REGISTRY.put(ComponentName.FD_BLOCK.getValue(), () -> new GenericComponent(ComponentName.FD_BLOCK.getValue()));
        REGISTRY.put(ComponentName.FD_ROW.getValue(), () -> new GenericComponent(ComponentName.FD_ROW.getValue()));
        REGISTRY.put(ComponentName.FD_CELL.getValue(), () -> new GenericComponent(ComponentName.FD_CELL.getValue()));
        REGISTRY.put(ComponentName.FD_P.getValue(), () -> new GenericComponent(ComponentName.FD_P.getValue()));
        REGISTRY.put(ComponentName.NEXT_TEXT.getValue(), () -> new GenericComponent(ComponentName.NEXT_TEXT.getValue()));
        REGISTRY.put(ComponentName.FORM_ITEM.getValue(), FormItem::new);
        REGISTRY.put(ComponentName.DATE_PICKER.getValue(), DatePicker::new);
        REGISTRY.put(ComponentName.CHECKBOX.getValue(), Checkbox::new);
        REGISTRY.put(ComponentName.RADIO.getValue(), Radio::new);
        REGISTRY.put(ComponentName.SWITCH.getValue(), Switch::new);
        REGISTRY.put(ComponentName.PAGINATION.getValue(), Pagination::new);
        REGISTRY.put(ComponentName.DIALOG.getValue(), Dialog::new);
        REGISTRY.put(ComponentName.TAB.getValue(), Tab::new);
        REGISTRY.put(ComponentName.CARD.getValue(), Card::new);
    }

    /**
     * Returns null for an unknown name, and also for a null name, since HashMap.get(null) finds no
     * entry here.
     */
    public static BaseComponent create(String componentName) {
        Supplier<BaseComponent> supplier = REGISTRY.get(componentName);
        return supplier != null ? supplier.get() : null;
    }

    /**
     * Never returns null: an unknown name such as "Foo" gives a GenericComponent named Foo, which
     * is how BaseComponent.fromXml keeps unregistered elements.
     */
    public static BaseComponent createOrGeneric(String componentName) {
        Supplier<BaseComponent> supplier = REGISTRY.get(componentName);
        return supplier != null ? supplier.get() : new GenericComponent(componentName);
    }
}
