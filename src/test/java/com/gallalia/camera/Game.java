package com.gallalia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.gallalia.stubs.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** Starts the stand-in client with the built mod jar: as the README's start command, or in this JVM. */
final class Game {
    static final File MOD_JAR = new File(System.getProperty("modJar"));
    static final File STUB_JAR = new File(System.getProperty("stubJar"));

    private Game() {
    }

    /** Runs the start command in the game folder and returns what it printed. */
    static String start(File gameDir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + STUB_JAR, "-jar", STUB_JAR.getPath(), MOD_JAR.getPath()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(gameDir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(output, process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(output, 0, process.exitValue());
        return output;
    }

    /** This JVM's working folder is its game folder: clears what an earlier test class left there. */
    static void resetWorkingFolder() throws Exception {
        File config = new File("config");
        File[] files = config.listFiles();
        for (File file : files == null ? new File[0] : files) Files.delete(file.toPath());
        Files.deleteIfExists(new File("options.txt").toPath());
    }

    /** The client in this JVM with the mod loaded, F5 bound to key.togglePerspective as in the game. */
    static Minecraft startClient() throws Exception {
        Launcher.applyMixins(MOD_JAR, Dist.CLIENT);
        Minecraft client = new Minecraft(new File("."));
        new KeyBinding("key.togglePerspective", InputMappings.Type.KEYSYM, 294);
        Launcher.constructMod(MOD_JAR, Dist.CLIENT);
        return client;
    }

    /** Constructs the mod in this JVM on that side, dodge registered on F, and posts one tick of that phase. */
    static KeyBinding dodgeAfterTick(Dist dist, TickEvent.Phase phase) throws Exception {
        resetWorkingFolder();
        KeyBinding dodge = new KeyBinding("key.epicfight.dodge", InputMappings.Type.KEYSYM, 70);
        Launcher.constructMod(MOD_JAR, dist);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
        return dodge;
    }

    static void tickUntil(Minecraft client, BooleanSupplier condition) throws InterruptedException {
        until(condition, client::runTick);
    }

    /** Repeats the step until the condition holds, for 10 seconds at the most. */
    static void until(BooleanSupplier condition, Runnable step) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            step.run();
            Thread.sleep(5);
        }
    }

    /** options.txt as key binding name to KEY or KEY:MODIFIER. */
    static Map<String, String> keys(File gameDir) throws Exception {
        Map<String, String> keys = new HashMap<>();
        for (String line : Files.readAllLines(new File(gameDir, "options.txt").toPath())) {
            int colon = line.indexOf(':');
            keys.put(line.substring("key_".length(), colon), line.substring(colon + 1));
        }
        return keys;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
