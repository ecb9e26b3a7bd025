// Stand-in for Forge 36's FMLEnvironment: the side the loader set before constructing mods.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist;
}
