package com.mojang.brigadier.context;

/** Stand-in for Brigadier's CommandContext (library: small working replacement). */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) { this.source = source; }

    public S getSource() { return source; }
}
