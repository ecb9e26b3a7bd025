// Stand-in for Minecraft 1.16.5's MainWindow: a real GLFW window from LWJGL, with no GL context.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public final class MainWindow {
    private final long handle;

    public MainWindow(String title) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no display (run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(854, 480, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create the window");
        GLFW.glfwFocusWindow(handle);
    }

    public long func_198111_c() {
        return handle;
    }
}
