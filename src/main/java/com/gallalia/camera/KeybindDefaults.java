/*
 * Applies a one-time keybind policy to the Minecraft client through reflection.
 * ensureDefaultConfig writes a properties file of curated defaults if none exists. applyOnce reads
 * that file and finds the static KeyBinding registry map. It unbinds registered bindings that are
 * neither in the vanilla allowlist nor curated (when the sweep is enabled), unbinds a few vanilla
 * shortcuts, assigns each curated spec, calls a static reset, saves game options, then logs a live
 * check and a collision audit and writes a report. A marker file named after SCHEMA gates the
 * whole run, and it is written only when every curated name was found, so a partial run repeats on
 * the next launch.
 */
package com.gallalia.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Project ServerSide pack-wide keybind policy.
 *
 * Essential vanilla controls are preserved and the Project ServerSide bindings
 * stay active. Other registered mod-added KeyBindings are held Unbound until the
 * player assigns them, unless the sweep is disabled in the config.
 *
 * Defaults are written to config/serverside-keybinds.properties, then applied to
 * the live KeyBinding registry once per schema version. A marker file prevents
 * reapplying it on later launches so player changes are preserved.
 */
public final class KeybindDefaults {

    /**
     * SCHEMA is part of both the marker and audit file names, so a new value makes applyOnce run
     * again even where a marker for an older value exists.
     */
    private static final String SCHEMA = "7";
    private static final String CONFIG_NAME = "serverside-keybinds.properties";
    private static final String MARKER_NAME = ".serverside-keybinds-schema-" + SCHEMA + ".applied";
    private static final String AUDIT_NAME = "serverside-keybind-audit-schema-" + SCHEMA + ".txt";

    /**
     * One curated binding: the registry name, the names of an InputMappings.Type constant and a
     * KeyModifier constant with the key code, and display and label text that only feeds config
     * comments, logs and the audit report.
     */
    private static final class BindingSpec {
        final String name;
        final String inputType;
        final int code;
        final String modifier;
        final String display;
        final String label;

        BindingSpec(String name, String inputType, int code, String modifier, String display, String label) {
            this.name = name;
            this.inputType = inputType;
            this.code = code;
            this.modifier = modifier;
            this.display = display;
            this.label = label;
        }
    }

    /**
     * Array order sets the order of the config file, the assignments and the audit list. Two
     * entries may share key and modifier, as the two Left Alt entries do; the audit accepts that
     * pair. The same code with a different modifier, such as V and Shift+V, forms separate groups
     * in the audit.
     */
    private static final BindingSpec[] DEFAULTS = new BindingSpec[] {
        new BindingSpec("key.togglePerspective", "KEYSYM", 294, "NONE", "F5", "Perspective fallback (V is handled by raw combat-camera sync)"),
        new BindingSpec("key.epicfight.switch_mode", "KEYSYM", 86, "NONE", "V", "Epic Fight combat mode"),
        new BindingSpec("key.epicfight.dodge", "KEYSYM", 88, "NONE", "X", "Epic Fight dodge"),
        new BindingSpec("key.epicfight.skill_gui", "KEYSYM", 74, "NONE", "J", "Epic Fight skill editor"),
        new BindingSpec("key.epicfight.show_tooltip", "KEYSYM", 80, "SHIFT", "Shift+P", "Epic Fight skill tooltip"),
        new BindingSpec("key.epicfight.weapon_special_skill", "MOUSE", 0, "NONE", "Mouse 1", "Epic Fight weapon special skill"),
        new BindingSpec("keybind.sophisticatedbackpacks.open_backpack", "KEYSYM", 66, "NONE", "B", "Open Sophisticated Backpack"),
        new BindingSpec("keybind.sophisticatedbackpacks.inventory_interaction", "KEYSYM", 67, "NONE", "C", "Backpack inventory interaction"),
        new BindingSpec("key.curios.open.desc", "KEYSYM", 71, "NONE", "G", "Open Curios"),
        new BindingSpec("key.inventoryhud.toggle", "KEYSYM", 73, "NONE", "I", "Inventory HUD toggle"),
        new BindingSpec("key.inventoryhud.openconfig", "KEYSYM", 79, "NONE", "O", "Inventory HUD config"),
        new BindingSpec("gui.xaero_minimap_settings", "KEYSYM", 89, "NONE", "Y", "Xaero minimap settings"),
        new BindingSpec("gui.xaero_waypoints_key", "KEYSYM", 85, "NONE", "U", "Xaero waypoint menu"),
        new BindingSpec("gui.xaero_new_waypoint", "KEYSYM", 66, "SHIFT", "Shift+B", "Xaero new waypoint"),
        new BindingSpec("gui.xaero_enlarge_map", "KEYSYM", 90, "SHIFT", "Shift+Z", "Xaero enlarge minimap"),
        new BindingSpec("key.spellbookopen", "KEYSYM", 90, "NONE", "Z", "Mana & Artifice spell wheel"),
        new BindingSpec("key.gui-key-modifier", "KEYSYM", 346, "NONE", "Right Alt", "Mana & Artifice GUI modifier"),
        new BindingSpec("key.weaponmaster_ydm.opengui", "KEYSYM", 86, "SHIFT", "Shift+V", "YDM Weapon Master settings"),
        new BindingSpec("create.keyinfo.toolmenu", "KEYSYM", 342, "NONE", "Left Alt", "Create tool menu"),
        new BindingSpec("create.keyinfo.toolbelt", "KEYSYM", 342, "NONE", "Left Alt", "Create toolbelt"),
        new BindingSpec("iris.keybind.reload", "KEYSYM", 82, "ALT", "Alt+R", "Reload shaders"),
        new BindingSpec("iris.keybind.toggleShaders", "KEYSYM", 75, "ALT", "Alt+K", "Toggle shaders"),
        new BindingSpec("iris.keybind.shaderPackSelection", "KEYSYM", 79, "ALT", "Alt+O", "Shader pack selection")
    };

    /** Essential vanilla bindings that the unmanaged sweep leaves untouched. */
    private static final Set<String> VANILLA_BINDINGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "key.attack", "key.use", "key.forward", "key.left", "key.back", "key.right",
        "key.jump", "key.sneak", "key.sprint", "key.drop", "key.inventory",
        "key.chat", "key.playerlist", "key.pickItem", "key.command", "key.socialInteractions",
        "key.screenshot", "key.togglePerspective", "key.fullscreen", "key.swapOffhand",
        "key.advancements", "key.hotbar.1", "key.hotbar.2", "key.hotbar.3", "key.hotbar.4",
        "key.hotbar.5", "key.hotbar.6", "key.hotbar.7", "key.hotbar.8", "key.hotbar.9",
        "key.streamStartStop", "key.streamPauseUnpause", "key.streamCommercials", "key.streamToggleMic"
    )));

    /** Non-essential vanilla shortcuts that are always set to Unbound. */
    private static final Set<String> VANILLA_FORCE_UNBOUND = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "key.saveToolbarActivator",
        "key.loadToolbarActivator",
        "key.smoothCamera",
        "key.spectatorOutlines"
    )));

    /**
     * Must stay below DEFAULTS: static initializers run in textual order, so buildCuratedNames
     * would meet a null array and throw if this came first.
     */
    private static final Set<String> CURATED_NAMES = buildCuratedNames();

    private KeybindDefaults() {
    }

    /**
     * The relative "config" path resolves against the working directory. An existing file is never
     * rewritten, so player edits survive, and any failure is only logged.
     */
    public static void ensureDefaultConfig() {
        File cfgDir = new File("config");
        File target = new File(cfgDir, CONFIG_NAME);
        if (target.isFile()) return;
        try {
            // mkdirs can return false when the directory appeared meanwhile, so isDirectory is
            // checked again. If there is still no directory, it returns without a log line.
            if (!cfgDir.isDirectory() && !cfgDir.mkdirs() && !cfgDir.isDirectory()) return;
            Writer w = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8);
            try {
                w.write("# Project ServerSide pack-wide keybind policy\n");
                w.write("# Essential vanilla Minecraft controls are preserved; selected non-essential vanilla shortcuts are Unbound.\n");
                // The count comes from DEFAULTS.length, which is 23 here.
                w.write("# The " + DEFAULTS.length + " Project ServerSide actions remain active; other registered mod keybinds default to Unbound.\n");
                w.write("# Players may freely customize controls after this schema is applied once.\n");
                w.write("# Format: inputType,keyCode,modifier\n");
                w.write("# Modifiers: NONE, SHIFT, CONTROL, ALT\n");
                w.write("# Delete config/.serverside-keybinds-schema-" + SCHEMA + ".applied to reapply schema " + SCHEMA + ".\n\n");
                w.write("schema=" + SCHEMA + "\n");
                // The written value matches the fallback used in applyOnce, so deleting this line
                // changes nothing.
                w.write("policy.disableUnmanagedModBindings=true\n\n");
                for (BindingSpec spec : DEFAULTS) {
                    w.write("# " + spec.label + " = " + spec.display + "\n");
                    // For the tooltip entry this writes
                    // "binding.key.epicfight.show_tooltip=KEYSYM,80,SHIFT", the three-part form
                    // that fromProperties parses back.
                    w.write("binding." + spec.name + "=" + spec.inputType + "," + spec.code + "," + spec.modifier + "\n");
                }
            } finally {
                w.close();
            }
        } catch (Throwable t) {
            log("Could not create keybind config: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Every step sits inside one catch of Throwable. Any failure before writeMarker is logged and
     * leaves no marker, so the policy is tried again next launch. Only bindings already in the
     * registry at call time are swept or assigned, and a Minecraft instance must exist for the
     * options save.
     */
    public static void applyOnce() {
        File cfgDir = new File("config");
        File marker = new File(cfgDir, MARKER_NAME);
        // Only the file's existence is checked; its contents are never read.
        if (marker.isFile()) {
            log("Keybind policy already applied for schema " + SCHEMA + "; preserving player changes");
            return;
        }
        try {
            Properties props = loadProperties(new File(cfgDir, CONFIG_NAME));
            // Classes are resolved by name at runtime; a missing class throws into the outer
            // catch.
            Class<?> keyBindingClass = Class.forName("net.minecraft.client.settings.KeyBinding");
            Map<?, ?> registry = findAllBindingsMap(keyBindingClass);
            if (registry == null) throw new IllegalStateException("Could not locate KeyBinding registry map");

            Class<?> inputClass = Class.forName("net.minecraft.client.util.InputMappings$Input");
            Class<?> typeClass = Class.forName("net.minecraft.client.util.InputMappings$Type");
            Class<?> modifierClass = Class.forName("net.minecraftforge.client.settings.KeyModifier");
            Method setMapping = keyBindingClass.getMethod("setKeyModifierAndCode", modifierClass, inputClass);
            Method getKey = keyBindingClass.getMethod("getKey");

            // parseBoolean accepts only "true" in any case, so a value such as "yes" disables the
            // sweep.
            boolean disableUnmanaged = Boolean.parseBoolean(props.getProperty("policy.disableUnmanagedModBindings", "true"));
            List<String> unmanaged = new ArrayList<String>();
            int changedFromActiveCount = 0;
            if (disableUnmanaged) {
                // A KEYSYM input with code -1 stands for Unbound here; one instance is shared by
                // every swept binding.
                Object unmanagedInput = makeInput(typeClass, inputClass, "KEYSYM", -1);
                Object unmanagedModifier = enumConstant(modifierClass, "NONE");
                for (Map.Entry<?, ?> entry : registry.entrySet()) {
                    // Entries that are not String to KeyBinding pairs are skipped rather than
                    // failing the run.
                    if (!(entry.getKey() instanceof String) || !keyBindingClass.isInstance(entry.getValue())) continue;
                    String bindingName = (String) entry.getKey();
                    // Curated names are skipped here because the loop below assigns them;
                    // allowlisted vanilla names are left as they are.
                    if (VANILLA_BINDINGS.contains(bindingName) || CURATED_NAMES.contains(bindingName)) continue;
                    // Only bindings that had a key are counted, but already unbound ones are still
                    // reset and listed, so the list size can exceed this count.
                    if (!isUnknownKey(getKey.invoke(entry.getValue()))) changedFromActiveCount++;
                    setMapping.invoke(entry.getValue(), unmanagedModifier, unmanagedInput);
                    unmanaged.add(bindingName);
                }
                // Sorted so the audit report lists swept names in a stable order.
                Collections.sort(unmanaged);
                log("Unmanaged mod-key sweep: held " + unmanaged.size() + " binding(s) Unbound; " + changedFromActiveCount + " changed from an active key");
            } else {
                log("Unmanaged mod-key sweep disabled by config; only curated bindings will be assigned");
            }

            int vanillaAppliedCount = 0;
            Object vanillaInput = makeInput(typeClass, inputClass, "KEYSYM", -1);
            Object vanillaModifier = enumConstant(modifierClass, "NONE");
            // Runs whether or not the sweep is enabled; names not in the registry are skipped.
            for (String vanillaName : VANILLA_FORCE_UNBOUND) {
                Object binding = registry.get(vanillaName);
                if (binding == null) continue;
                if (!isUnknownKey(getKey.invoke(binding))) vanillaAppliedCount++;
                setMapping.invoke(binding, vanillaModifier, vanillaInput);
                log("Non-essential vanilla shortcut Unbound: " + vanillaName);
            }

            int applied = 0;
            List<String> missing = new ArrayList<String>();
            // Each spec may be replaced by a valid config entry. A curated name missing from the
            // registry is recorded, and that blocks the marker below.
            for (BindingSpec base : DEFAULTS) {
                BindingSpec spec = fromProperties(props, base);
                Object binding = registry.get(spec.name);
                if (binding == null) {
                    missing.add(spec.name);
                    continue;
                }
                Object input = makeInput(typeClass, inputClass, spec.inputType, spec.code);
                // Config values were already checked in fromProperties, so the constant names here
                // resolve.
                Object modifier = enumConstant(modifierClass, spec.modifier);
                setMapping.invoke(binding, modifier, input);
                applied++;
                log("Protected: " + spec.display + " -> " + spec.name);
            }

            // Called after every setMapping call, so it sees the final mappings. The first name
            // that is a static void no-arg method is used; if neither exists,
            // NoSuchMethodException ends the run before options are saved or the marker is
            // written.
            invokeStaticNoArg(keyBindingClass, "func_74508_b", "resetMapping");
            // A failed save also throws into the catch and leaves no marker.
            saveMinecraftOptions();
            // Verification and the audit catch their own errors, so neither one can stop the
            // marker from being written.
            verifyLiveBindings(registry);
            AuditResult audit = auditDuplicateBindings(registry, keyBindingClass);
            writeAuditReport(new File(cfgDir, AUDIT_NAME), registry.size(), applied, unmanaged, audit);

            // With any curated name missing, the whole policy, sweep included, runs again next
            // launch and resets bindings the player changed in between.
            if (missing.isEmpty()) {
                // writeMarker failures throw into the catch below.
                writeMarker(marker, applied, unmanaged.size(), audit.unexpectedGroups);
                log("Applied keybind schema " + SCHEMA + ": " + applied + " protected bindings, "
                    + unmanaged.size() + " unmanaged mod bindings Unbound, " + audit.unexpectedGroups
                    + " unexpected collision group(s)");
            } else {
                log("Applied " + applied + " protected bindings but did not mark schema complete; missing "
                    + missing.size() + ": " + missing);
            }
        } catch (Throwable t) {
            log("Keybind policy failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            // The stack trace goes to stdout, alongside the log lines.
            t.printStackTrace(System.out);
        }
    }

    /**
     * LinkedHashSet keeps DEFAULTS order and collapses any repeated name.
     */
    private static Set<String> buildCuratedNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (BindingSpec spec : DEFAULTS) names.add(spec.name);
        return Collections.unmodifiableSet(names);
    }

    /**
     * Judges "unbound" from the key's text: null counts, and so does lowercased text containing
     * "unknown" or ending in ":-1" or ".-1".
     */
    private static boolean isUnknownKey(Object key) {
        if (key == null) return true;
        String text = String.valueOf(key).toLowerCase();
        return text.contains("unknown") || text.endsWith(":-1") || text.endsWith(".-1");
    }

    /**
     * A missing file gives empty Properties, so every spec falls back to its built-in value and
     * the sweep defaults to on. A read error is logged and the Properties object is still
     * returned.
     */
    private static Properties loadProperties(File file) {
        Properties props = new Properties();
        if (!file.isFile()) return props;
        try {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            log("Could not read " + CONFIG_NAME + "; using built-in defaults: " + t.getMessage());
        }
        return props;
    }

    private static BindingSpec fromProperties(Properties props, BindingSpec base) {
        // The perspective binding always uses its built-in F5 spec; a config entry for it is
        // ignored.
        if ("key.togglePerspective".equals(base.name)) return base;
        String raw = props.getProperty("binding." + base.name);
        if (raw == null || raw.trim().isEmpty()) return base;
        // Exactly three comma-separated parts are required. Type and modifier are trimmed and
        // upper-cased; an unknown name falls back to the built-in spec like any malformed entry.
        String[] parts = raw.trim().split(",");
        if (parts.length != 3) {
            log("Invalid config for " + base.name + "; using built-in " + base.display);
            return base;
        }
        try {
            String inputType = parts[0].trim().toUpperCase();
            String modifier = parts[2].trim().toUpperCase();
            // These lookups only validate; an unknown name throws IllegalArgumentException and a
            // non-numeric code throws NumberFormatException, both caught below. Example: " keysym,
            // 86 , shift " becomes KEYSYM, 86, SHIFT. "KEYSYM,86," splits to two parts, because
            // split drops trailing empties, and is rejected above.
            enumConstant(Class.forName("net.minecraft.client.util.InputMappings$Type"), inputType);
            enumConstant(Class.forName("net.minecraftforge.client.settings.KeyModifier"), modifier);
            return new BindingSpec(base.name, inputType,
                Integer.parseInt(parts[1].trim()), modifier, base.display, base.label);
        } catch (Throwable t) {
            log("Invalid config for " + base.name + "; using built-in " + base.display);
            return base;
        }
    }

    /**
     * Tries two named fields first, then any static Map field. A map is accepted only if
     * looksLikeBindingMap agrees; returns null when nothing matches.
     */
    private static Map<?, ?> findAllBindingsMap(Class<?> keyBindingClass) throws Exception {
        for (String fieldName : new String[] { "field_74516_a", "ALL" }) {
            try {
                Field field = keyBindingClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map && looksLikeBindingMap((Map<?, ?>) value, keyBindingClass)) {
                    return (Map<?, ?>) value;
                }
            } catch (NoSuchFieldException ignored) {}
        }
        for (Field field : keyBindingClass.getDeclaredFields()) {
            // Instance fields are skipped because field.get(null) below needs a static field.
            if (!Modifier.isStatic(field.getModifiers()) || !Map.class.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map && looksLikeBindingMap((Map<?, ?>) value, keyBindingClass)) {
                return (Map<?, ?>) value;
            }
        }
        return null;
    }

    /**
     * Samples up to the first three entries, and any wrong key or value type rejects the map. An
     * empty map is rejected too, so a registry that is still empty makes applyOnce throw.
     */
    private static boolean looksLikeBindingMap(Map<?, ?> map, Class<?> keyBindingClass) {
        if (map.isEmpty()) return false;
        int checked = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String) || !keyBindingClass.isInstance(entry.getValue())) return false;
            if (++checked >= 3) break;
        }
        return checked > 0;
    }

    /**
     * Enum.valueOf matches the exact, case-sensitive name and throws IllegalArgumentException for
     * an unknown one, which is why fromProperties upper-cases first.
     */
    private static Object enumConstant(Class<?> enumClass, String name) {
        return Enum.valueOf(enumClass.asSubclass(Enum.class), name);
    }

    /**
     * The factory is found by signature (an int in, an Input subtype out), not by name, and the
     * first match in getDeclaredMethods order is taken. For example, ("KEYSYM", 86) calls that
     * method on the KEYSYM constant with 86.
     */
    private static Object makeInput(Class<?> typeClass, Class<?> inputClass, String typeName, int code) throws Exception {
        Object type = enumConstant(typeClass, typeName);
        Method factory = null;
        for (Method method : typeClass.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 1 && params[0] == int.class && inputClass.isAssignableFrom(method.getReturnType())) {
                factory = method;
                break;
            }
        }
        if (factory == null) throw new NoSuchMethodException("InputMappings.Type int->Input factory");
        factory.setAccessible(true);
        return factory.invoke(type, code);
    }

    /**
     * Tries names in order, skipping any that is not a static void method. The first that fits is
     * called once; if none fits, it throws.
     */
    private static void invokeStaticNoArg(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            try {
                Method method = owner.getDeclaredMethod(name);
                if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class) continue;
                method.setAccessible(true);
                method.invoke(null);
                return;
            } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException("No matching static no-arg method on " + owner.getName());
    }

    /**
     * Gets the instance from the first of two static getters that returns non-null. Then it reads
     * the first non-null field of GameSettings type and calls the first of three no-arg void save
     * methods. Each lookup failure throws, and applyOnce then writes no marker.
     */
    private static void saveMinecraftOptions() throws Exception {
        Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
        Object minecraft = null;
        for (String getterName : new String[] { "func_71410_x", "getInstance" }) {
            try {
                Method getter = minecraftClass.getDeclaredMethod(getterName);
                getter.setAccessible(true);
                minecraft = getter.invoke(null);
                if (minecraft != null) break;
            } catch (NoSuchMethodException ignored) {}
        }
        if (minecraft == null) throw new IllegalStateException("Could not obtain Minecraft instance");
        Class<?> settingsClass = Class.forName("net.minecraft.client.GameSettings");
        Object settings = null;
        for (Field field : minecraftClass.getDeclaredFields()) {
            // isAssignableFrom also matches a field declared with a GameSettings subtype.
            if (!settingsClass.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            settings = field.get(minecraft);
            if (settings != null) break;
        }
        if (settings == null) throw new IllegalStateException("Could not locate GameSettings instance");
        for (String saveName : new String[] { "func_74303_b", "save", "saveOptions" }) {
            try {
                Method save = settingsClass.getDeclaredMethod(saveName);
                if (save.getParameterTypes().length != 0 || save.getReturnType() != void.class) continue;
                save.setAccessible(true);
                save.invoke(settings);
                log("Saved keybind policy to Minecraft options.txt");
                return;
            } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException("Could not locate GameSettings save method");
    }

    /**
     * Logs the current modifier and key of six bindings as a check after assignment. Names not in
     * the registry are skipped, and reflection errors are logged instead of thrown.
     */
    private static void verifyLiveBindings(Map<?, ?> registry) {
        try {
            Class<?> keyBindingClass = Class.forName("net.minecraft.client.settings.KeyBinding");
            Method getKey = keyBindingClass.getMethod("getKey");
            Method getModifier = keyBindingClass.getMethod("getKeyModifier");
            String[] checks = new String[] {
                "key.togglePerspective",
                "key.epicfight.switch_mode",
                "key.epicfight.dodge",
                "key.weaponmaster_ydm.opengui",
                "key.gui-key-modifier",
                "keybind.sophisticatedbackpacks.open_backpack"
            };
            for (String name : checks) {
                Object binding = registry.get(name);
                if (binding == null) continue;
                Object key = getKey.invoke(binding);
                Object modifier = getModifier.invoke(binding);
                log("Verified live: " + name + " = " + modifier + "+" + key);
            }
        } catch (Throwable t) {
            log("Live verification unavailable: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Counters match the list sizes, except that an audit failure adds one message to unexpected
     * and counts it as one group.
     */
    private static final class AuditResult {
        int allowedGroups;
        int unexpectedGroups;
        final List<String> allowed = new ArrayList<String>();
        final List<String> unexpected = new ArrayList<String>();
    }

    /**
     * Groups every bound binding by its "modifier+key" text, and any group of two or more is a
     * collision. For example, the two Create entries both give the same NONE modifier and Left Alt
     * text, so they form one group, which is allowed. LinkedHashMap keeps groups in registry
     * iteration order.
     */
    private static AuditResult auditDuplicateBindings(Map<?, ?> registry, Class<?> keyBindingClass) {
        AuditResult audit = new AuditResult();
        try {
            Method getKey = keyBindingClass.getMethod("getKey");
            Method getModifier = keyBindingClass.getMethod("getKeyModifier");
            Map<String, List<String>> keyToActions = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<?, ?> entry : registry.entrySet()) {
                if (!(entry.getKey() instanceof String) || !keyBindingClass.isInstance(entry.getValue())) continue;
                Object key = getKey.invoke(entry.getValue());
                // Unbound bindings are left out, so the many swept bindings never count as
                // colliding with each other.
                if (isUnknownKey(key)) continue;
                Object modifier = getModifier.invoke(entry.getValue());
                String keyName = modifier + "+" + key;
                List<String> actions = keyToActions.get(keyName);
                if (actions == null) {
                    actions = new ArrayList<String>();
                    keyToActions.put(keyName, actions);
                }
                actions.add((String) entry.getKey());
            }
            for (Map.Entry<String, List<String>> entry : keyToActions.entrySet()) {
                if (entry.getValue().size() < 2) continue;
                // Sorted in place for stable log and report lines; the allowed check compares
                // sets, so order does not affect it.
                Collections.sort(entry.getValue());
                if (isAllowedSharedBinding(entry.getValue())) {
                    audit.allowedGroups++;
                    audit.allowed.add(entry.getKey() + " -> " + entry.getValue());
                    log("Allowed shared binding: " + entry.getKey() + " -> " + entry.getValue());
                } else {
                    audit.unexpectedGroups++;
                    audit.unexpected.add(entry.getKey() + " -> " + entry.getValue());
                    log("UNEXPECTED keybind collision: " + entry.getKey() + " -> " + entry.getValue());
                }
            }
            log("Collision audit complete: " + audit.allowedGroups + " intentional shared group(s), "
                + audit.unexpectedGroups + " unexpected group(s)");
        } catch (Throwable t) {
            // A failed audit is counted as an unexpected group, so the marker and the summary log
            // show a non-zero count.
            audit.unexpected.add("Audit unavailable: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            audit.unexpectedGroups++;
            log("Collision audit unavailable: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return audit;
    }

    /**
     * Needs exact set equality: a group must be exactly one of the two pairs, so a third binding
     * on the same key makes it unexpected.
     */
    private static boolean isAllowedSharedBinding(List<String> actions) {
        Set<String> set = new HashSet<String>(actions);
        if (set.equals(new HashSet<String>(Arrays.asList(
                "key.attack", "key.epicfight.weapon_special_skill")))) {
            return true;
        }
        return set.equals(new HashSet<String>(Arrays.asList(
                "create.keyinfo.toolmenu", "create.keyinfo.toolbelt")));
    }

    /**
     * FileOutputStream replaces any earlier report. The report is written even when the marker is
     * not, so it reflects the latest attempt.
     */
    private static void writeAuditReport(File output, int registeredBindings, int appliedProject,
                                        List<String> unmanagedDisabled, AuditResult audit) {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8);
            try {
                w.write("Project ServerSide keybind audit - schema " + SCHEMA + "\n");
                w.write("registeredBindings=" + registeredBindings + "\n");
                w.write("protectedProjectBindings=" + appliedProject + "\n");
                // This is the size of the allowlist, not how many of those bindings are
                // registered.
                w.write("vanillaBindingsPreserved=" + VANILLA_BINDINGS.size() + " (known vanilla allowlist; only those registered are present)\n");
                w.write("unmanagedModBindingsHeldUnbound=" + unmanagedDisabled.size() + "\n");
                w.write("intentionalSharedGroups=" + audit.allowedGroups + "\n");
                w.write("unexpectedCollisionGroups=" + audit.unexpectedGroups + "\n\n");
                w.write("[PROTECTED PROJECT SERVERSIDE BINDINGS]\n");
                // Lists the built-in display text from DEFAULTS, not values overridden by the
                // config.
                for (BindingSpec spec : DEFAULTS) w.write(spec.display + " -> " + spec.name + "\n");
                w.write("\n[UNMANAGED MOD BINDINGS DEFAULTED TO UNBOUND]\n");
                for (String name : unmanagedDisabled) w.write(name + "\n");
                w.write("\n[INTENTIONAL SHARED BINDINGS]\n");
                for (String line : audit.allowed) w.write(line + "\n");
                w.write("\n[UNEXPECTED COLLISIONS]\n");
                if (audit.unexpected.isEmpty()) {
                    w.write("NONE\n");
                } else {
                    for (String line : audit.unexpected) w.write(line + "\n");
                }
            } finally {
                w.close();
            }
            log("Wrote full keybind audit to config/" + AUDIT_NAME);
        } catch (Throwable t) {
            log("Could not write keybind audit: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * applyOnce only checks that this file exists; the contents are for reading. The fixed key
     * lines repeat built-in defaults, and write errors propagate to the caller's catch.
     */
    private static void writeMarker(File marker, int count, int disabledCount, int unexpectedCount) throws Exception {
        Writer w = new OutputStreamWriter(new FileOutputStream(marker), StandardCharsets.UTF_8);
        try {
            w.write("Project ServerSide keybind schema=" + SCHEMA + "\n");
            w.write("protectedApplied=" + count + "\n");
            w.write("unmanagedHeldUnbound=" + disabledCount + "\n");
            w.write("unexpectedCollisionGroups=" + unexpectedCount + "\n");
            w.write("cameraRawSyncKey=V\n");
            w.write("perspectiveFallback=F5\n");
            w.write("epicFightDodge=X\n");
            w.write("ydmSettings=Shift+V\n");
            w.write("manaGuiModifier=RightAlt\n");
        } finally {
            w.close();
        }
    }

    /**
     * Every message goes to stdout with a fixed prefix, so it can be found in the client log.
     */
    private static void log(String message) {
        System.out.println("[ServerSide Keybind Defaults] " + message);
    }
}
