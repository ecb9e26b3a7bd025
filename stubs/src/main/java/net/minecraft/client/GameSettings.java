// Stand-in for Minecraft 1.16.5's GameSettings: the point of view, and options.txt in the game
// folder with every key binding's key and modifier.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.settings.PointOfView;
import net.minecraftforge.client.settings.KeyModifier;

public class GameSettings {
    private final File optionsFile;
    private PointOfView pointOfView = PointOfView.FIRST_PERSON;

    public GameSettings(File gameDir) {
        this.optionsFile = new File(gameDir, "options.txt");
    }

    public PointOfView func_243230_g() {
        return pointOfView;
    }

    public void func_243229_a(PointOfView pointOfView) {
        // There is no renderer: a change of view is printed instead.
        if (pointOfView != this.pointOfView) System.out.println("[Stand-in client] Point of view: " + pointOfView);
        this.pointOfView = pointOfView;
    }

    /** Saves options.txt: key_NAME:KEY, then :MODIFIER unless it is NONE. */
    public void func_74303_b() {
        try (PrintWriter out = new PrintWriter(optionsFile, "UTF-8")) {
            for (KeyBinding binding : KeyBinding.field_74516_a.values()) {
                out.println("key_" + binding.getKeyDescription() + ":" + binding.getKey()
                        + (binding.getKeyModifier() == KeyModifier.NONE ? "" : ":" + binding.getKeyModifier()));
            }
        } catch (IOException e) {
            System.out.println("[Stand-in client] Failed to save options: " + e);
        }
    }
}
