package com.gallalia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class KeybindDefaultsTest {
    /**
     * Bindings expected unbound (KEYSYM:-1) both by default and with the sweep of unmanaged mod
     * bindings turned off.
     */
    private static final String[] SHORTCUTS = {
        "key.saveToolbarActivator", "key.loadToolbarActivator", "key.smoothCamera", "key.spectatorOutlines"
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File game;

    /**
     * Repeated calls in one test share the folder, so a second start sees the first start's files;
     * a null config leaves the earlier config file in place.
     */
    private String start(String bindings, String config) throws Exception {
        game = folder.getRoot();
        File bindingsFile = new File(game, "bindings.txt");
        Game.write(bindingsFile, bindings);
        if (config != null) Game.write(new File(game, "config/serverside-keybinds.properties"), config);
        return Game.start(game, "--ticks", "2", "--bindings", bindingsFile.getPath());
    }

    private static String bindings() throws Exception {
        return Game.read(new File(KeybindDefaultsTest.class.getResource("/bindings.txt").toURI()));
    }

    private File config(String name) {
        return new File(game, "config/" + name);
    }

    @Test
    public void firstEndTickAppliesThePolicyOnceAndASecondStartChangesNothing() throws Exception {
        // Dodge is expected back as 70 with SHIFT, and curios, configured by the key name G, as
        // 71.
        start(bindings(), "binding.key.epicfight.dodge=KEYSYM,70,SHIFT\nbinding.key.curios.open.desc=KEYSYM,G,NONE\n");
        Map<String, String> keys = Game.keys(game);
        assertEquals("KEYSYM:70:SHIFT", keys.get("key.epicfight.dodge"));
        assertEquals("KEYSYM:71", keys.get("key.curios.open.desc"));
        assertEquals("KEYSYM:80:SHIFT", keys.get("key.epicfight.show_tooltip"));
        assertEquals("MOUSE:0", keys.get("key.epicfight.weapon_special_skill"));
        assertEquals("KEYSYM:-1", keys.get("key.journeymap.map"));
        assertEquals("KEYSYM:-1", keys.get("key.jei.showRecipe"));
        for (String shortcut : SHORTCUTS) assertEquals(shortcut, "KEYSYM:-1", keys.get(shortcut));
        assertEquals("MOUSE:0", keys.get("key.attack"));
        assertEquals("KEYSYM:87", keys.get("key.forward"));
        assertEquals("KEYSYM:294", keys.get("key.togglePerspective"));
        File audit = config("serverside-keybind-audit-schema-7.txt");
        String report = Game.read(audit);
        assertTrue(report, report.contains("\nintentionalSharedGroups=2\nunexpectedCollisionGroups=0\n"));
        assertTrue(report, report.contains("\nkey.jei.showRecipe\nkey.journeymap.map\n"));
        assertTrue(config(".serverside-keybinds-schema-7.applied").isFile());

        // Saved to compare after a second start: the marker must make the policy skip, so
        // options.txt and the audit stay byte for byte the same.
        String options = Game.read(new File(game, "options.txt"));
        String output = start(bindings(), null);
        assertTrue(output, output.contains("Keybind policy already applied for schema 7"));
        assertEquals(options, Game.read(new File(game, "options.txt")));
        assertEquals(report, Game.read(audit));
    }

    @Test
    public void curatedBindingMissingFromTheGameLeavesNoMarker() throws Exception {
        // Without iris registered, the policy must report it missing and write no marker, while
        // dodge still ends on 88, the code the default keybind config gives it.
        String output = start(bindings().replace("iris.keybind.reload=KEYSYM,-1\n", ""), null);
        assertTrue(output, output.contains("missing 1: [iris.keybind.reload]"));
        assertEquals("KEYSYM:88", Game.keys(game).get("key.epicfight.dodge"));
        assertFalse(config(".serverside-keybinds-schema-7.applied").exists());
    }

    @Test
    public void disabledSweepLeavesOtherModsBindingsAsTheyWere() throws Exception {
        // With the sweep off, journeymap and jei keep their registered 74 and 82, and the audit
        // shows journeymap's 74 shared with an epicfight binding.
        start(bindings(), "policy.disableUnmanagedModBindings=false\n");
        Map<String, String> keys = Game.keys(game);
        assertEquals("KEYSYM:74", keys.get("key.journeymap.map"));
        assertEquals("KEYSYM:82", keys.get("key.jei.showRecipe"));
        for (String shortcut : SHORTCUTS) assertEquals(shortcut, "KEYSYM:-1", keys.get(shortcut));
        String report = Game.read(config("serverside-keybind-audit-schema-7.txt"));
        assertTrue(report, report.contains("\nNONE+KEYSYM:74 -> [key.epicfight.skill_gui, key.journeymap.map]\n"));
    }

    @Test
    public void startTickAloneDoesNothing() throws Exception {
        // In this JVM a START tick alone leaves dodge on its registered 70; the END tick posted
        // next moves it to 88.
        KeyBinding dodge = Game.dodgeAfterTick(Dist.CLIENT, TickEvent.Phase.START);
        assertEquals("KEYSYM:70", dodge.getKey().toString());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertEquals("KEYSYM:88", dodge.getKey().toString());
    }
}
