package com.gallalia.camera;

import static org.junit.Assert.assertEquals;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.GameSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.PointOfView;

/**
 * Real key presses into the client's window, with the default camera config. No field is of a
 * game type but the client: JUnit loads field types before the mixins are applied.
 */
public class CameraToggleTest {
    private static Minecraft client;
    private static Robot robot;

    @BeforeClass
    public static void startClient() throws Exception {
        // Clears the config files and options.txt left by an earlier test class, so the mod writes
        // and uses its default camera config.
        Game.resetWorkingFolder();
        client = Game.startClient();
        robot = new Robot();
    }

    private static PointOfView view() {
        return client.gameSettings.func_243230_g();
    }

    private static boolean keyDown(int key) {
        return GLFW.glfwGetKey(client.getMainWindow().func_198111_c(), key) == GLFW.GLFW_PRESS;
    }

    @Test
    public void vTogglesFirstPersonAndThirdPersonBackOncePerPress() throws Exception {
        client.gameSettings.func_243229_a(PointOfView.FIRST_PERSON);
        robot.keyPress(KeyEvent.VK_V);
        Game.tickUntil(client, () -> view() == PointOfView.THIRD_PERSON_BACK);
        // Five more ticks with V still held: the view must stay back, so a held key toggles only
        // once.
        for (int i = 0; i < 5; i++) client.runTick();
        assertEquals(PointOfView.THIRD_PERSON_BACK, view());
        robot.keyRelease(KeyEvent.VK_V);
        // Waits until GLFW reports V up, so the next keyPress starts a new press instead of
        // continuing the hold.
        Game.tickUntil(client, () -> !keyDown(GLFW.GLFW_KEY_V));
        robot.keyPress(KeyEvent.VK_V);
        Game.tickUntil(client, () -> view() == PointOfView.FIRST_PERSON);
        robot.keyRelease(KeyEvent.VK_V);
        Game.tickUntil(client, () -> !keyDown(GLFW.GLFW_KEY_V));
    }

    @Test
    public void frontViewIsSkippedBySetterAndForcedAwayOnEndTick() throws Exception {
        client.gameSettings.func_243229_a(PointOfView.THIRD_PERSON_BACK);
        robot.keyPress(KeyEvent.VK_F5);
        robot.keyRelease(KeyEvent.VK_F5);
        // Events only, no tick: the setter itself turns the front view into first person.
        Game.until(() -> view() != PointOfView.THIRD_PERSON_BACK, GLFW::glfwPollEvents);
        assertEquals(PointOfView.FIRST_PERSON, view());

        // The field is set by reflection, bypassing the setter, so only the mod's tick handling
        // can move the view off front.
        Field pointOfView = GameSettings.class.getDeclaredField("pointOfView");
        pointOfView.setAccessible(true);
        pointOfView.set(client.gameSettings, PointOfView.THIRD_PERSON_FRONT);
        client.runTick();
        assertEquals(PointOfView.FIRST_PERSON, view());
    }
}
