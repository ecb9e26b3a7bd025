// Stand-in for Minecraft 1.16.5's InputMappings: an input is a type and a key or button code.
package net.minecraft.client.util;

import java.util.HashMap;
import java.util.Map;

public class InputMappings {
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        private final Map<Integer, Input> inputs = new HashMap<>();

        /** The one int-to-Input factory: a code gives the same Input every time. */
        public synchronized Input getOrMakeInput(int code) {
            Input input = inputs.get(code);
            if (input == null) {
                input = new Input(this, code);
                inputs.put(code, input);
            }
            return input;
        }
    }

    public static final class Input {
        private final Type type;
        private final int code;

        private Input(Type type, int code) {
            this.type = type;
            this.code = code;
        }

        /** TYPE:code, so the Unbound input, code -1, reads KEYSYM:-1. */
        @Override
        public String toString() {
            return type + ":" + code;
        }
    }
}
