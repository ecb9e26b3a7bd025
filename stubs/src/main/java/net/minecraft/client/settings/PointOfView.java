// Stand-in for Minecraft 1.16.5's PointOfView, in the order F5 steps through them.
package net.minecraft.client.settings;

public enum PointOfView {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT
}
