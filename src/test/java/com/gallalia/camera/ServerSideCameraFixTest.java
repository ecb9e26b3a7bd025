/*
 * Checks the mod's start-up in two ways. As a separate client process, it must write default
 * camera and keybind configs and leave existing ones alone. Constructed in this JVM as a dedicated
 * server, it must not react to an END tick.
 */
package com.gallalia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;

public class ServerSideCameraFixTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clientStartWritesDefaultConfigsAndLeavesExistingOnes() throws Exception {
        File game = folder.getRoot();
        String output = Game.start(game, "--ticks", "1");
        assertTrue(output, output.contains("[ServerSide Camera Fix] Loaded camera + keybind defaults v1.2.2"));
        File camera = new File(game, "config/serverside-camera.properties");
        File keybinds = new File(game, "config/serverside-keybinds.properties");
        assertTrue(Game.read(camera).contains("\ndisableThirdPersonFront=true\n"));
        String keybindDefaults = Game.read(keybinds);
        assertTrue(keybindDefaults.contains("\npolicy.disableUnmanagedModBindings=true\n"));
        assertTrue(keybindDefaults.contains("\nbinding.key.epicfight.dodge=KEYSYM,88,NONE\n"));

        // One non-default line each; the second start must leave both files exactly so, neither
        // merged with defaults nor rewritten.
        Game.write(camera, "disableThirdPersonFront=false\n");
        Game.write(keybinds, "policy.disableUnmanagedModBindings=false\n");
        Game.start(game, "--ticks", "1");
        assertEquals("disableThirdPersonFront=false\n", Game.read(camera));
        assertEquals("policy.disableUnmanagedModBindings=false\n", Game.read(keybinds));
    }

    @Test
    public void dedicatedServerRegistersNoTickListener() throws Exception {
        // Dodge keeps its registered 70 after an END tick, unlike the client side, where that tick
        // moves it to 88.
        KeyBinding dodge = Game.dodgeAfterTick(Dist.DEDICATED_SERVER, TickEvent.Phase.END);
        assertEquals("KEYSYM:70", dodge.getKey().toString());
    }
}
