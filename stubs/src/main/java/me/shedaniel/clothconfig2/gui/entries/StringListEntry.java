package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;
import net.minecraft.class_342;

/** Stand-in for Cloth Config's StringListEntry (library: small working replacement): a text field. */
public class StringListEntry extends AbstractConfigListEntry<String> {
    protected final class_342 textFieldWidget;

    public StringListEntry(class_2561 fieldName, String value, class_2561 resetButtonKey, Supplier<String> defaultValue,
                           Consumer<String> saveConsumer, Supplier<Optional<class_2561[]>> tooltipSupplier) {
        super(fieldName, value);
        this.textFieldWidget = new class_342(value);
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
        // The tooltip supplier is read once here, so later changes never show; Cloth Config calls
        // it again each time the tooltip is drawn.
        this.tooltip = tooltipSupplier.get().orElse(null);
    }

    @Override
    public String getValue() { return textFieldWidget.text; }

    @Override
    public void setValue(String text) { textFieldWidget.text = text; }

    @Override
    public String shown() { return textFieldWidget.shown(); }
}
