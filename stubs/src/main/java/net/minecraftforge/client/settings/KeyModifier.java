// Stand-in for Forge 36's KeyModifier: the modifier a key binding needs held with its key.
package net.minecraftforge.client.settings;

public enum KeyModifier {
    CONTROL,
    SHIFT,
    ALT,
    NONE
}
