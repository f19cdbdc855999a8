package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.class_2561;

/** Stand-in for Cloth Config's list entry (library: small working replacement): a named value with its limits, options and save consumer. */
public class AbstractConfigListEntry<T> {
    private final class_2561 fieldName;
    protected T value;
    public Supplier<T> defaultValue;
    public Consumer<T> saveConsumer;
    public T min, max;
    public List<T> options;
    public boolean anyValue;
    public Function<T, class_2561> nameProvider;
    public class_2561[] tooltip;

    public AbstractConfigListEntry(class_2561 fieldName, T value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public class_2561 getFieldName() { return fieldName; }

    public T getValue() { return value; }

    /** Takes typed text as the value, parsed as the value's own type; an option list limits it. */
    @SuppressWarnings("unchecked")
    public void setValue(String text) {
        Object parsed = value instanceof Boolean ? Boolean.valueOf(text) : value instanceof Integer ? Integer.valueOf(text)
            : value instanceof Long ? Long.valueOf(text) : value instanceof Float ? Float.valueOf(text) : text;
        if (options != null && !anyValue && !options.contains(parsed)) throw new IllegalArgumentException("not one of " + options);
        value = (T) parsed;
    }

    /** What the entry shows; a dropdown also lists its selections. */
    public String shown() {
        if (nameProvider != null) return nameProvider.apply(value).getString();
        return anyValue ? value + " " + options : String.valueOf(value);
    }

    /** Why the value can't be saved, or null. */
    @SuppressWarnings("unchecked")
    public String error() {
        if (min != null && ((Comparable<T>) value).compareTo(min) < 0) return "below " + min;
        if (max != null && ((Comparable<T>) value).compareTo(max) > 0) return "above " + max;
        return null;
    }

    public void save() { if (saveConsumer != null) saveConsumer.accept(getValue()); }
}
