// Stand-in for Minecraft 1.16.5's KeyBinding with Forge 36's key modifiers: the registry of every
// binding by name, and the key-to-binding lookup that the client's key handling uses.
package net.minecraft.client.settings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.util.InputMappings;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyBinding {
    public static final Map<String, KeyBinding> field_74516_a = new LinkedHashMap<>();
    private static final Map<InputMappings.Input, KeyBinding> HASH = new HashMap<>();

    private final String keyDescription;
    private InputMappings.Input key;
    private KeyModifier keyModifier = KeyModifier.NONE;

    public KeyBinding(String keyDescription, InputMappings.Type type, int code) {
        this.keyDescription = keyDescription;
        this.key = type.getOrMakeInput(code);
        field_74516_a.put(keyDescription, this);
        HASH.put(key, this);
    }

    public String getKeyDescription() {
        return keyDescription;
    }

    public InputMappings.Input getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public void setKeyModifierAndCode(KeyModifier keyModifier, InputMappings.Input key) {
        this.keyModifier = keyModifier;
        this.key = key;
    }

    /** Rebuilds the key-to-binding lookup from the bindings' current keys. */
    public static void func_74508_b() {
        HASH.clear();
        for (KeyBinding binding : field_74516_a.values()) HASH.put(binding.key, binding);
    }

    public static KeyBinding lookup(InputMappings.Input key) {
        return HASH.get(key);
    }
}
