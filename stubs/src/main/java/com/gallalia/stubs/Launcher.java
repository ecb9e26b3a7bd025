// Stand-in for Forge 36's loader, doing its part and no more: as a Java agent it lets the real
// Mixin library transform the game's classes; as the start it adds the mod jar to the class path,
// applies the mixin configs its manifest names, registers the bindings the game and the other
// installed mods would, constructs the @Mod class and runs the client's tick loop in the current
// folder, the game folder.
//   java -javaagent:client-stub.jar -jar client-stub.jar MOD.jar [--ticks N] [--bindings FILE] [--dedicated-server]
package com.gallalia.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private static Instrumentation instrumentation;
    private static volatile IMixinTransformer mixinTransformer;

    private Launcher() {
    }

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                IMixinTransformer transformer = mixinTransformer;
                if (transformer == null || name == null || !name.startsWith("net/minecraft/")) return null;
                try {
                    return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable t) {
                    // The JVM drops what a transformer throws: print it, as the game would crash.
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        File modJar = null;
        File bindings = null;
        int ticks = -1;
        Dist dist = Dist.CLIENT;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--ticks")) ticks = Integer.parseInt(args[++i]);
            else if (args[i].equals("--bindings")) bindings = new File(args[++i]);
            else if (args[i].equals("--dedicated-server")) dist = Dist.DEDICATED_SERVER;
            else modJar = new File(args[i]);
        }
        if (modJar == null || instrumentation == null) {
            System.err.println("usage: java -javaagent:client-stub.jar -jar client-stub.jar MOD.jar"
                    + " [--ticks N] [--bindings FILE] [--dedicated-server]");
            System.exit(2);
        }
        applyMixins(modJar, dist);
        if (dist == Dist.DEDICATED_SERVER) {
            constructMod(modJar, dist);
            return;
        }
        Minecraft client = new Minecraft(new File("."));
        if (bindings != null) registerBindings(bindings);
        constructMod(modJar, dist);
        client.run(ticks);
    }

    /** Before any game class loads: the jar joins the class path and its MixinConfigs are applied. */
    public static void applyMixins(File modJar, Dist dist) throws IOException {
        JarFile jar = new JarFile(modJar);
        instrumentation.appendToSystemClassLoaderSearch(jar);
        Manifest manifest = jar.getManifest();
        String configs = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConfigs");
        if (configs == null) return;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(
                dist == Dist.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (String config : configs.split(",")) Mixins.addConfiguration(config.trim());
        mixinTransformer = ((AgentMixinService) MixinService.getService()).createTransformer();
    }

    /** Registers a binding for each NAME=TYPE,CODE line of the file, as the game and other mods would. */
    public static void registerBindings(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int equals = line.indexOf('=');
            String[] key = line.substring(equals + 1).split(",");
            new KeyBinding(line.substring(0, equals).trim(),
                    InputMappings.Type.valueOf(key[0].trim()), Integer.parseInt(key[1].trim()));
        }
    }

    /** Constructs the class annotated @Mod, refused when the jar's mods.toml does not declare its id. */
    public static Object constructMod(File modJar, Dist dist) throws Exception {
        try (JarFile jar = new JarFile(modJar)) {
            JarEntry modsToml = jar.getJarEntry("META-INF/mods.toml");
            if (modsToml == null) throw new IllegalStateException(modJar + " has no META-INF/mods.toml");
            String toml = read(jar.getInputStream(modsToml));
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!entry.getName().endsWith(".class")) continue;
                String modClass = findModClass(jar.getInputStream(entry));
                if (modClass == null) continue;
                Class<?> type = Class.forName(modClass);
                String id = type.getAnnotation(Mod.class).value();
                if (!Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"" + Pattern.quote(id) + "\"").matcher(toml).find()) {
                    throw new IllegalStateException("mods.toml of " + modJar + " does not declare mod id " + id);
                }
                FMLEnvironment.dist = dist;
                return type.getConstructor().newInstance();
            }
        }
        throw new IllegalStateException(modJar + " holds no class annotated @Mod");
    }

    private static String findModClass(InputStream in) throws IOException {
        try {
            ClassReader reader = new ClassReader(in);
            boolean[] annotated = new boolean[1];
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    annotated[0] |= descriptor.equals(MOD_ANNOTATION);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            return annotated[0] ? reader.getClassName().replace('/', '.') : null;
        } finally {
            in.close();
        }
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
