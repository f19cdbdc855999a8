package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's EntityType (host: plain stand-in). Each type carries its mob id. */
public final class class_1299<T extends class_1297> {
    /**
     * Every type here is typed as class_1308 and built as one, whereas Minecraft gives each type
     * its own entity class and factory.
     */
    public static final class_1299<class_1308> field_6051 = new class_1299<>("zombie");
    public static final class_1299<class_1308> field_6137 = new class_1299<>("skeleton");
    public static final class_1299<class_1308> field_6046 = new class_1299<>("creeper");
    public static final class_1299<class_1308> field_6091 = new class_1299<>("enderman");
    public static final class_1299<class_1308> field_6079 = new class_1299<>("spider");
    public static final class_1299<class_1308> field_6084 = new class_1299<>("cave_spider");
    public static final class_1299<class_1308> field_6069 = new class_1299<>("slime");
    public static final class_1299<class_1308> field_6099 = new class_1299<>("blaze");
    public static final class_1299<class_1308> field_6076 = new class_1299<>("wither_skeleton");
    public static final class_1299<class_1308> field_6119 = new class_1299<>("wither");
    public static final class_1299<class_1308> field_6145 = new class_1299<>("witch");
    public static final class_1299<class_1308> field_6118 = new class_1299<>("guardian");
    public static final class_1299<class_1308> field_6086 = new class_1299<>("elder_guardian");
    public static final class_1299<class_1308> field_6109 = new class_1299<>("shulker");
    public static final class_1299<class_1308> field_6125 = new class_1299<>("silverfish");
    public static final class_1299<class_1308> field_6128 = new class_1299<>("endermite");
    public static final class_1299<class_1308> field_6107 = new class_1299<>("ghast");
    public static final class_1299<class_1308> field_6102 = new class_1299<>("magma_cube");
    public static final class_1299<class_1308> field_6050 = new class_1299<>("zombified_piglin");
    public static final class_1299<class_1308> field_22281 = new class_1299<>("piglin");
    public static final class_1299<class_1308> field_25751 = new class_1299<>("piglin_brute");
    public static final class_1299<class_1308> field_21973 = new class_1299<>("hoglin");
    public static final class_1299<class_1308> field_23696 = new class_1299<>("zoglin");
    public static final class_1299<class_1308> field_6105 = new class_1299<>("pillager");
    public static final class_1299<class_1308> field_6117 = new class_1299<>("vindicator");
    public static final class_1299<class_1308> field_6090 = new class_1299<>("evoker");
    public static final class_1299<class_1308> field_6059 = new class_1299<>("vex");
    public static final class_1299<class_1308> field_6065 = new class_1299<>("illusioner");
    public static final class_1299<class_1308> field_6134 = new class_1299<>("ravager");
    public static final class_1299<class_1308> field_6098 = new class_1299<>("stray");
    public static final class_1299<class_1308> field_6071 = new class_1299<>("husk");
    public static final class_1299<class_1308> field_6123 = new class_1299<>("drowned");
    public static final class_1299<class_1308> field_6078 = new class_1299<>("phantom");
    public static final class_1299<class_1308> field_38095 = new class_1299<>("warden");
    public static final class_1299<class_1308> field_38384 = new class_1299<>("allay");
    public static final class_1299<class_1308> field_49148 = new class_1299<>("bogged");
    public static final class_1299<class_1308> field_47244 = new class_1299<>("breeze");
    public static final class_1299<class_1308> field_6054 = new class_1299<>("zombie_villager");
    public static final class_1299<class_1308> field_23214 = new class_1299<>("strider");
    public static final class_1299<class_1308> field_59668 = new class_1299<>("happy_ghast");
    public static final class_1299<class_1308> field_6147 = new class_1299<>("iron_golem");
    public static final class_1299<class_1308> field_6047 = new class_1299<>("snow_golem");
    public static final class_1299<class_1308> field_6113 = new class_1299<>("turtle");
    public static final class_1299<class_1308> field_6042 = new class_1299<>("polar_bear");
    public static final class_1299<class_1308> field_6074 = new class_1299<>("llama");
    public static final class_1299<class_1308> field_17714 = new class_1299<>("trader_llama");
    public static final class_1299<class_1308> field_6146 = new class_1299<>("panda");
    public static final class_1299<class_1308> field_17943 = new class_1299<>("fox");
    public static final class_1299<class_1308> field_20346 = new class_1299<>("bee");
    public static final class_1299<class_1308> field_6055 = new class_1299<>("wolf");
    public static final class_1299<class_1308> field_16281 = new class_1299<>("cat");
    public static final class_1299<class_1308> field_6081 = new class_1299<>("ocelot");
    public static final class_1299<class_1308> field_6104 = new class_1299<>("parrot");
    public static final class_1299<class_1308> field_6087 = new class_1299<>("dolphin");
    public static final class_1299<class_1308> field_30052 = new class_1299<>("goat");
    public static final class_1299<class_1308> field_37419 = new class_1299<>("frog");
    public static final class_1299<class_1308> field_37420 = new class_1299<>("tadpole");
    public static final class_1299<class_1308> field_40116 = new class_1299<>("camel");
    public static final class_1299<class_1308> field_42622 = new class_1299<>("sniffer");
    public static final class_1299<class_1308> field_47754 = new class_1299<>("armadillo");
    public static final class_1299<class_1308> field_6139 = new class_1299<>("horse");
    public static final class_1299<class_1308> field_6067 = new class_1299<>("donkey");
    public static final class_1299<class_1308> field_6057 = new class_1299<>("mule");
    public static final class_1299<class_1308> field_6075 = new class_1299<>("skeleton_horse");
    public static final class_1299<class_1308> field_6048 = new class_1299<>("zombie_horse");
    public static final class_1299<class_1308> field_6085 = new class_1299<>("cow");
    public static final class_1299<class_1308> field_6143 = new class_1299<>("mooshroom");
    public static final class_1299<class_1308> field_6115 = new class_1299<>("sheep");
    public static final class_1299<class_1308> field_6093 = new class_1299<>("pig");
    public static final class_1299<class_1308> field_6132 = new class_1299<>("chicken");
    public static final class_1299<class_1308> field_6140 = new class_1299<>("rabbit");
    public static final class_1299<class_1308> field_6114 = new class_1299<>("squid");
    public static final class_1299<class_1308> field_28402 = new class_1299<>("glow_squid");
    public static final class_1299<class_1308> field_6108 = new class_1299<>("bat");
    public static final class_1299<class_1308> field_6070 = new class_1299<>("cod");
    public static final class_1299<class_1308> field_6073 = new class_1299<>("salmon");
    public static final class_1299<class_1308> field_6062 = new class_1299<>("pufferfish");
    public static final class_1299<class_1308> field_6111 = new class_1299<>("tropical_fish");
    public static final class_1299<class_1308> field_28315 = new class_1299<>("axolotl");
    public static final class_1299<class_1308> field_6077 = new class_1299<>("villager");
    public static final class_1299<class_1308> field_17713 = new class_1299<>("wandering_trader");
    public static final class_1299<class_1308> field_6116 = new class_1299<>("ender_dragon");

    /**
     * Minecraft's EntityType has no such id field; there a type's id comes from the entity type
     * registry.
     */
    public final String id;

    private class_1299(String id) { this.id = id; }

    /** Creates the entity at the block's centre; the caller spawns it. */
    @SuppressWarnings("unchecked")
    public T method_5888(class_3218 world, Consumer<T> afterCreate, class_2338 pos, class_3730 reason, boolean alignPosition, boolean invertY) {
        // World, reason, alignPosition and invertY are ignored: the entity is always a new
        // class_1308 at x+0.5, y, z+0.5, so pos 3 64 -2 gives 3.5, 64, -1.5, and null is never
        // returned. Minecraft instead can lift y when alignPosition is set, picks a random yaw,
        // runs a mob's spawn initialisation and may return null.
        T entity = (T) new class_1308(this, pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        if (afterCreate != null) afterCreate.accept(entity);
        return entity;
    }
}
