package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/** Stand-in for Minecraft's MutableText (host: plain stand-in): a literal or translated part, its style and appended parts. */
public class class_5250 implements class_2561 {
    /** The loaded language: text key to its translation, filled by the host from the lang files. */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    public final String key;
    public final String literal;
    public final Object[] args;
    public final List<class_2561> siblings = new ArrayList<>();
    public class_2583 style = class_2583.field_24360;

    class_5250(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> styler) { style = styler.apply(style); return this; }
    public class_5250 method_27692(class_124 formatting) { style = style.method_10977(formatting); return this; }

    /** This part alone, translated, with its arguments filled in. */
    public String content() {
        if (key == null) return literal;
        Object[] filled = new Object[args.length];
        for (int i = 0; i < args.length; i++) filled[i] = args[i] instanceof class_2561 t ? t.getString() : String.valueOf(args[i]);
        String format = LANGUAGE.get(key);
        try {
            return format == null ? key : String.format(Locale.ROOT, format, filled);
        } catch (RuntimeException e) {
            return format;
        }
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content());
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }
}
