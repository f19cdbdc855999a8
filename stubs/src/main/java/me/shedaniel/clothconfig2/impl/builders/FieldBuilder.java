package me.shedaniel.clothconfig2.impl.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

/** Stand-in for Cloth Config's field builders (library: small working replacement): one builder for every entry kind. */
public class FieldBuilder<T> {
    private final AbstractConfigListEntry<T> entry;

    public FieldBuilder(class_2561 fieldName, T value) { entry = new AbstractConfigListEntry<>(fieldName, value); }

    public FieldBuilder<T> setDefaultValue(T value) { entry.defaultValue = () -> value; return this; }
    public FieldBuilder<T> setTooltip(class_2561... tooltip) { entry.tooltip = tooltip; return this; }
    public FieldBuilder<T> setSaveConsumer(Consumer<T> consumer) { entry.saveConsumer = consumer; return this; }
    public FieldBuilder<T> setMin(T min) { entry.min = min; return this; }
    public FieldBuilder<T> setMax(T max) { entry.max = max; return this; }
    public FieldBuilder<T> setNameProvider(Function<T, class_2561> provider) { entry.nameProvider = provider; return this; }
    public FieldBuilder<T> setSuggestionMode(boolean suggestionMode) { entry.anyValue = suggestionMode; return this; }

    public FieldBuilder<T> setSelections(Iterable<T> selections) {
        List<T> list = new ArrayList<>();
        selections.forEach(list::add);
        entry.options = list;
        return this;
    }

    /**
     * Every call returns the same entry the setters changed, whereas Cloth Config's builders
     * construct a new entry on each build.
     */
    public AbstractConfigListEntry<T> build() { return entry; }
}
