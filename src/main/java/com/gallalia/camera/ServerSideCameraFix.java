/*
 * Mod entry point: on construction it writes a default camera properties file if none exists and
 * ensures the keybind defaults. On the client it also registers a tick listener that runs
 * KeybindDefaults.applyOnce on the first end-phase tick and CombatCameraSync.onClientTick on every
 * end-phase tick.
 */
package com.gallalia.camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("serverside_camera")
public final class ServerSideCameraFix {
    public static final String VERSION = "1.2.2";
    /**
     * Guards applyOnce so that it runs only on the first end-phase tick.
     */
    private boolean keybindTickHandled;
    public ServerSideCameraFix() {
        ensureDefaultCameraConfig();
        KeybindDefaults.ensureDefaultConfig();
        // On a dedicated server no listener is registered, so only the config files are ensured.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MinecraftForge.EVENT_BUS.addListener(this::onClientTick);
        }
        System.out.println("[ServerSide Camera Fix] Loaded camera + keybind defaults "
                + "v" + VERSION);
    }
    private void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; keeping only END makes the work run once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!keybindTickHandled) {
            keybindTickHandled = true;
            System.out.println("[ServerSide Keybind Defaults] First post-load client tick reached; applying schema 7");
            KeybindDefaults.applyOnce();
        }
        CombatCameraSync.onClientTick();
    }
    private static void ensureDefaultCameraConfig() {
        File configDir = new File("config");
        File config = new File(configDir, "serverside-camera.properties");
        if (config.isFile()) return;
        try {
            // The second isDirectory check accepts a directory that appeared after mkdirs returned
            // false; if there is still no directory, nothing is written.
            if (!configDir.isDirectory() && !configDir.mkdirs()
                    && !configDir.isDirectory()) return;
            Writer out = new OutputStreamWriter(
                    new FileOutputStream(config), StandardCharsets.UTF_8);
            try {
                out.write("# Project ServerSide camera defaults\n");
                out.write("# Restart Minecraft after changing this file.\n");
                out.write("# true: front-facing third person is skipped.\n");
                out.write("disableThirdPersonFront=true\n");
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            System.out.println("[ServerSide Camera Fix] Could not create camera config: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
