/*
 * Starts a client in this JVM with a camera config that allows the front view, presses F5 from the
 * back view and expects front to be reached and kept for five more ticks.
 */
package com.gallalia.camera;

import static org.junit.Assert.assertEquals;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.Test;

import net.minecraft.client.GameSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.PointOfView;

/** The camera option is read once a process, so this JVM starts with the front view enabled. */
public class FrontViewEnabledTest {
    @Test
    public void f5ReachesTheFrontViewAndItStays() throws Exception {
        Game.resetWorkingFolder();
        Game.write(new File("config/serverside-camera.properties"), "disableThirdPersonFront=false\n");
        Minecraft client = Game.startClient();
        GameSettings settings = client.gameSettings;
        settings.func_243229_a(PointOfView.THIRD_PERSON_BACK);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_F5);
        robot.keyRelease(KeyEvent.VK_F5);
        // Waits for any change, not for front, so a wrong view fails the assertion below instead
        // of timing out.
        Game.tickUntil(client, () -> settings.func_243230_g() != PointOfView.THIRD_PERSON_BACK);
        for (int i = 0; i < 5; i++) client.runTick();
        assertEquals(PointOfView.THIRD_PERSON_FRONT, settings.func_243230_g());
    }
}
