/*
 * Holds a fixed table from mob names to class_1299 values, where several synonyms or spellings
 * often share one value, and exposes its name set. The table is independent of MobAlias, though
 * some names appear in both.
 */
package com.lorririx.voicesummon.mob

import net.minecraft.class_1299

object MobMapping {

    /**
     * Built with mapOf, which keeps insertion order; if a key were repeated, only its last pair
     * would remain. Keys compare by exact string equality, so each spelling needs its own entry.
     * For example, 僵尸猪灵, 僵尸猪人, 猪人 and 僵尸猪 are four keys with the same value field_6050, and 岩浆怪,
     * 熔岩怪 and 岩浆史莱姆 all give field_6102. Names that are also keys in MobAlias.DEFAULT_ALIAS_MAP,
     * such as 小白, 雪人, 铁人 and 凋灵, map here to the same value their alias target maps to, so either
     * lookup path gives one result.
     */
    val DEFAULT_MOB_MAP: Map<String, class_1299<*>> = mapOf(
        "僵尸" to class_1299.field_6051,
        "骷髅" to class_1299.field_6137,
        "苦力怕" to class_1299.field_6046,
        "末影人" to class_1299.field_6091,
        "蜘蛛" to class_1299.field_6079,
        "洞穴蜘蛛" to class_1299.field_6084,
        "史莱姆" to class_1299.field_6069,
        "烈焰人" to class_1299.field_6099,
        "烈焰怪" to class_1299.field_6099,
        "凋零骷髅" to class_1299.field_6076,
        "凋零" to class_1299.field_6119,
        "女巫" to class_1299.field_6145,
        "守卫者" to class_1299.field_6118,
        "远古守卫者" to class_1299.field_6086,
        "潜影贝" to class_1299.field_6109,
        "蠹虫" to class_1299.field_6125,
        "末影螨" to class_1299.field_6128,
        "恶魂" to class_1299.field_6107,
        "岩浆怪" to class_1299.field_6102,
        "熔岩怪" to class_1299.field_6102,
        "岩浆史莱姆" to class_1299.field_6102,
        "僵尸猪灵" to class_1299.field_6050,
        "猪灵" to class_1299.field_22281,
        "猪灵蛮兵" to class_1299.field_25751,
        "疣猪兽" to class_1299.field_21973,
        "僵尸疣猪兽" to class_1299.field_23696,
        "掠夺者" to class_1299.field_6105,
        "卫道士" to class_1299.field_6117,
        "唤魔者" to class_1299.field_6090,
        "恼鬼" to class_1299.field_6059,
        "幻术师" to class_1299.field_6065,
        "劫掠兽" to class_1299.field_6134,
        "流浪者" to class_1299.field_6098,
        "尸壳" to class_1299.field_6071,
        "溺尸" to class_1299.field_6123,
        "幻翼" to class_1299.field_6078,
        "循声守卫" to class_1299.field_38095,
        "监守者" to class_1299.field_38095,
        "坚守者" to class_1299.field_38095,
        "悦灵" to class_1299.field_38384,
        "沼骸" to class_1299.field_49148,
        "旋风人" to class_1299.field_47244,
        "僵尸村民" to class_1299.field_6054,
        "炽足兽" to class_1299.field_23214,
        "快乐恶魂" to class_1299.field_59668,
        "金恶魂" to class_1299.field_59668,
        "僵尸猪人" to class_1299.field_6050,
        "猪人" to class_1299.field_6050,
        "僵尸疣猪" to class_1299.field_23696,
        "铁傀儡" to class_1299.field_6147,
        "雪傀儡" to class_1299.field_6047,
        "海龟" to class_1299.field_6113,
        "北极熊" to class_1299.field_6042,
        "羊驼" to class_1299.field_6074,
        "行商羊驼" to class_1299.field_17714,
        "熊猫" to class_1299.field_6146,
        "狐狸" to class_1299.field_17943,
        "蜜蜂" to class_1299.field_20346,
        "狼" to class_1299.field_6055,
        "狗" to class_1299.field_6055,
        "猫" to class_1299.field_16281,
        "豹猫" to class_1299.field_6081,
        "鹦鹉" to class_1299.field_6104,
        "海豚" to class_1299.field_6087,
        "山羊" to class_1299.field_30052,
        "青蛙" to class_1299.field_37419,
        "蝌蚪" to class_1299.field_37420,
        "骆驼" to class_1299.field_40116,
        "嗅探兽" to class_1299.field_42622,
        "犰狳" to class_1299.field_47754,
        "马" to class_1299.field_6139,
        "驴" to class_1299.field_6067,
        "骡" to class_1299.field_6057,
        "骷髅马" to class_1299.field_6075,
        "僵尸马" to class_1299.field_6048,
        "牛" to class_1299.field_6085,
        "哞菇" to class_1299.field_6143,
        "蘑菇牛" to class_1299.field_6143,
        "羊" to class_1299.field_6115,
        "猪" to class_1299.field_6093,
        "鸡" to class_1299.field_6132,
        "兔子" to class_1299.field_6140,
        "鱿鱼" to class_1299.field_6114,
        "萤火鱿" to class_1299.field_28402,
        "发光鱿鱼" to class_1299.field_28402,
        "蝙蝠" to class_1299.field_6108,
        "鳕鱼" to class_1299.field_6070,
        "鲑鱼" to class_1299.field_6073,
        "河豚" to class_1299.field_6062,
        "热带鱼" to class_1299.field_6111,
        "美西螈" to class_1299.field_28315,
        "村民" to class_1299.field_6077,
        "流浪商人" to class_1299.field_17713,
        "末影龙" to class_1299.field_6116,
        "凋灵" to class_1299.field_6119,
        "远古守卫" to class_1299.field_6086,
        "雪人" to class_1299.field_6047,
        "铁人" to class_1299.field_6147,
        "烈焰" to class_1299.field_6099,
        "小白" to class_1299.field_6137,
        "僵尸猪" to class_1299.field_6050,
    )

    /**
     * Returns the keys of DEFAULT_MOB_MAP, one entry per name rather than per value, so the four
     * names for field_6050 appear four times. Alias-only names such as 小黑 are absent because they
     * exist only in MobAlias.
     */
    fun getAllNames(): Set<String> = DEFAULT_MOB_MAP.keys
}
