package me.shedaniel.clothconfig2.gui;

import java.util.List;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_437;

/** Stand-in for Cloth Config's built screen (library: small working replacement): its entries, and Save refused while one is out of range. */
public class ClothConfigScreen extends class_437 {
    public final class_437 parent;
    public final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(class_2561 title, class_437 parent, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    /** The first error that blocks saving, or null once every entry is saved and the saving runnable has run. */
    public String save() {
        for (ConfigCategory category : categories)
            for (AbstractConfigListEntry<?> entry : category.entries)
                if (entry.error() != null) return entry.getFieldName().getString() + ": " + entry.error();
        for (ConfigCategory category : categories) category.entries.forEach(AbstractConfigListEntry::save);
        savingRunnable.run();
        return null;
    }
}
