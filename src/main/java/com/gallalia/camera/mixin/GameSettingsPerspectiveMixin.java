/*
 * Mixin that rewrites the PointOfView argument at the head of a GameSettings method, replacing
 * THIRD_PERSON_FRONT with FIRST_PERSON when the camera config disables the front view.
 */
package com.gallalia.camera.mixin;

import com.gallalia.camera.CameraPerspectiveConfig;

import net.minecraft.client.settings.PointOfView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.client.GameSettings", remap = false)
public abstract class GameSettingsPerspectiveMixin {
    /**
     * With require = 1, the mixin fails to apply when the target method is not found, rather than
     * silently doing nothing.
     */
    @ModifyVariable(
            method = "func_243229_a(Lnet/minecraft/client/settings/PointOfView;)V",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false,
            require = 1)
    private PointOfView serverside$skipDisabledFrontPerspective(PointOfView value) {
        if (value == PointOfView.THIRD_PERSON_FRONT
                && CameraPerspectiveConfig.disableThirdPersonFront()) {
            return PointOfView.FIRST_PERSON;
        }
        return value;
    }
}
