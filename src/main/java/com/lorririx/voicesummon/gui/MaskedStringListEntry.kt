/*
 * Builds a Cloth Config string entry whose text field shows every character as an asterisk, for
 * secret values.
 */
package com.lorririx.voicesummon.gui

import java.util.Optional
import java.util.function.Consumer
import java.util.function.Supplier

import me.shedaniel.clothconfig2.gui.entries.StringListEntry

import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5481

/**
 * 密码/敏感值输入项，用渲染层遮罩 API 显示为掩码。
 */
class MaskedStringListEntry(
    fieldName: class_2561,
    value: String,
    resetButtonKey: class_2561,
    defaultValue: Supplier<String>,
    saveConsumer: Consumer<String>,
    tooltipSupplier: Supplier<Optional<Array<class_2561>>>
) : StringListEntry(
    fieldName,
    value,
    resetButtonKey,
    defaultValue,
    saveConsumer,
    tooltipSupplier
) {
    init {
        // The lambda only returns a display sequence of one '*' per character of the text it is
        // given. It never changes the text itself, so saving and reset still see the real value.
        textFieldWidget.method_73210 { text, _ ->
            class_5481.method_30747("*".repeat(text.length), class_2583.field_24360)
        }
    }
}
