package net.minecraft;

import java.util.Random;

/** Stand-in for Minecraft's Random (host: plain stand-in). */
public interface class_5819 {
    int method_43048(int bound);

    static class_5819 method_43047() {
        Random random = new Random();
        return random::nextInt;
    }
}
