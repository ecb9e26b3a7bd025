// Stand-in for Minecraft 1.16.5's client, without world or renderer: it holds the options and the
// window, and each tick polls the window's events, then posts ClientTickEvent START and END.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.client.util.InputMappings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    public final GameSettings gameSettings;
    private final MainWindow mainWindow;

    public Minecraft(File gameDir) {
        gameSettings = new GameSettings(gameDir);
        mainWindow = new MainWindow("Minecraft 1.16.5");
        GLFW.glfwSetKeyCallback(mainWindow.func_198111_c(), (window, key, scancode, action, mods) -> onKey(key, action));
        instance = this;
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    public MainWindow getMainWindow() {
        return mainWindow;
    }

    /** Ticks 20 times a second until the window is closed or, when ticks is not negative, that many have passed. */
    public void run(int ticks) throws InterruptedException {
        long next = System.nanoTime();
        for (int done = 0; (ticks < 0 || done < ticks) && !GLFW.glfwWindowShouldClose(mainWindow.func_198111_c()); done++) {
            runTick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        GLFW.glfwTerminate();
    }

    public void runTick() {
        GLFW.glfwPollEvents();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // The game's F5 handling: a press of the key that key.togglePerspective is bound to moves to
    // the next point of view: first person, back, front, first person.
    private void onKey(int key, int action) {
        if (action != GLFW.GLFW_PRESS) return;
        KeyBinding binding = KeyBinding.lookup(InputMappings.Type.KEYSYM.getOrMakeInput(key));
        if (binding == null || !binding.getKeyDescription().equals("key.togglePerspective")) return;
        PointOfView[] views = PointOfView.values();
        gameSettings.func_243229_a(views[(gameSettings.func_243230_g().ordinal() + 1) % views.length]);
    }
}
