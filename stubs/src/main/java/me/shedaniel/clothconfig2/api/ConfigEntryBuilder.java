package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.function.Function;
import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;
import net.minecraft.class_2561;

/** Stand-in for Cloth Config's ConfigEntryBuilder (library: small working replacement). */
public class ConfigEntryBuilder {
    public FieldBuilder<Boolean> startBooleanToggle(class_2561 name, boolean value) { return new FieldBuilder<>(name, value); }
    public FieldBuilder<String> startTextField(class_2561 name, String value) { return new FieldBuilder<>(name, value); }
    public FieldBuilder<Float> startFloatField(class_2561 name, float value) { return new FieldBuilder<>(name, value); }
    public FieldBuilder<Long> startLongField(class_2561 name, long value) { return new FieldBuilder<>(name, value); }
    public FieldBuilder<Integer> startIntField(class_2561 name, int value) { return new FieldBuilder<>(name, value); }

    /** A read-only line of text. */
    public FieldBuilder<String> startTextDescription(class_2561 text) {
        return new FieldBuilder<>(text, "").setSelections(List.of("")).setNameProvider(v -> text);
    }

    public <T> FieldBuilder<T> startSelector(class_2561 name, T[] values, T value) {
        return new FieldBuilder<>(name, value).setSelections(List.of(values));
    }

    /** In suggestion mode any typed value is taken; otherwise only a selection. */
    public <T> FieldBuilder<T> startDropdownMenu(class_2561 name, T value, Function<String, T> cellCreator) {
        // The Function argument is ignored here, so typed text is never turned into a value; Cloth
        // Config's dropdown uses such a function to parse what is typed.
        return new FieldBuilder<>(name, value);
    }
}
