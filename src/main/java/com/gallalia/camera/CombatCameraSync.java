/*
 * Drives the game camera once per client tick, reaching game classes only through reflection.
 * onClientTick reads the raw V key state and switches between first person and third person back
 * when the key goes down. It then forces any third person front view back to first person when
 * CameraPerspectiveConfig asks for that. The helpers locate the game instance, its window handle,
 * its settings object and the point-of-view accessors by trying fixed names first and then
 * scanning declared members by type. Every failure surfaces in onClientTick, which logs only the
 * first one.
 */
package com.gallalia.camera;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class CombatCameraSync {
   private static final int V_KEY = 86;
   /**
    * Holds the key state from the previous tick, so a held key toggles only on the tick it goes
    * down.
    */
   private static boolean wasDown;
   /**
    * Set by the first failure so a missing class or member logs one line instead of one line per
    * tick.
    */
   private static boolean failureLogged;
   private static boolean frontCorrectionLogged;

   private CombatCameraSync() {
   }

   public static void onClientTick() {
      try {
         boolean keyDown = isPhysicalKeyDown(V_KEY);
         // Example: key states false, true, true, false over four ticks toggle once, on the second
         // tick.
         if (keyDown && !wasDown) {
            toggleCombatCamera();
         }

         wasDown = keyDown;
         // Runs every tick after any toggle, so a front view set by the game's own key or any
         // other path is undone on the next tick.
         enforceFrontDisabled();
      } catch (Throwable e) {
         if (!failureLogged) {
            failureLogged = true;
            System.out.println("[ServerSide Camera Fix] Raw V camera sync unavailable: "
               + e.getClass().getSimpleName()
               + ": "
               + e.getMessage());
         }
      }
   }

   /**
    * Settings and the current view are looked up again on each call, not cached. Comparing with ==
    * works because enum constants are single instances.
    */
   private static void enforceFrontDisabled() throws Exception {
      if (CameraPerspectiveConfig.disableThirdPersonFront()) {
         Object minecraft = getMinecraft();
         Class<?> settingsClass = Class.forName("net.minecraft.client.GameSettings");
         Object settings = findFieldValue(minecraft, settingsClass);
         if (settings == null) {
            throw new IllegalStateException("GameSettings not found");
         } else {
            Class<?> pointOfViewClass = Class.forName("net.minecraft.client.settings.PointOfView");
            Object current = getPointOfView(settings, settingsClass, pointOfViewClass);
            Object thirdPersonFront = enumConstant(pointOfViewClass, "THIRD_PERSON_FRONT");
            // The toggle never produces the front view, so this branch only undoes changes made
            // elsewhere.
            if (current == thirdPersonFront) {
               Object firstPerson = enumConstant(pointOfViewClass, "FIRST_PERSON");
               setPointOfView(settings, settingsClass, pointOfViewClass, firstPerson);
               if (!frontCorrectionLogged) {
                  frontCorrectionLogged = true;
                  System.out.println("[ServerSide Camera Fix] Blocked THIRD_PERSON_FRONT; forced FIRST_PERSON");
               }
            }
         }
      }
   }

   // Polls GLFW directly so the key state is read regardless of key bindings
   private static boolean isPhysicalKeyDown(int key) throws Exception {
      Object minecraft = getMinecraft();
      Object window = findWindow(minecraft);
      long handle = getWindowHandle(window);
      Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
      Method method = glfwClass.getMethod("glfwGetKey", long.class, int.class);
      Object state = method.invoke(null, handle, key);
      // glfwGetKey returns GLFW_PRESS, which is 1, while the key is held and GLFW_RELEASE, which
      // is 0, otherwise.
      return (Integer) state == 1;
   }

   private static void toggleCombatCamera() throws Exception {
      Object minecraft = getMinecraft();
      Class<?> settingsClass = Class.forName("net.minecraft.client.GameSettings");
      Object settings = findFieldValue(minecraft, settingsClass);
      if (settings == null) {
         throw new IllegalStateException("GameSettings not found");
      } else {
         Class<?> pointOfViewClass = Class.forName("net.minecraft.client.settings.PointOfView");
         Object current = getPointOfView(settings, settingsClass, pointOfViewClass);
         Object firstPerson = enumConstant(pointOfViewClass, "FIRST_PERSON");
         Object thirdPersonBack = enumConstant(pointOfViewClass, "THIRD_PERSON_BACK");
         // Anything other than first person, including third person front, goes to first person.
         // Example: FIRST_PERSON becomes THIRD_PERSON_BACK, and THIRD_PERSON_BACK becomes
         // FIRST_PERSON.
         Object next = current == firstPerson ? thirdPersonBack : firstPerson;
         setPointOfView(settings, settingsClass, pointOfViewClass, next);
         System.out.println("[ServerSide Camera Fix] Raw V camera toggle: " + current + " -> " + next);
      }
   }

   // Tries the obfuscated name first, then the mapped name
   private static Object getMinecraft() throws Exception {
      Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");

      // A name that exists but returns null falls through to the next name. Exceptions other than
      // NoSuchMethodException propagate to onClientTick.
      for (String name : new String[]{"func_71410_x", "getInstance"}) {
         try {
            Method method = minecraftClass.getDeclaredMethod(name);
            method.setAccessible(true);
            Object instance = method.invoke(null);
            if (instance != null) {
               return instance;
            }
         } catch (NoSuchMethodException e) {
         }
      }

      throw new IllegalStateException("Minecraft instance not found");
   }

   private static Object findWindow(Object minecraft) throws Exception {
      Class<?> minecraftClass = minecraft.getClass();

      // Fields are checked before zero-argument methods. A type matches by name suffix, so any
      // class ending in MainWindow or Window qualifies, and a null value moves on to the next
      // candidate.
      for (Field field : minecraftClass.getDeclaredFields()) {
         String typeName = field.getType().getName();
         if (typeName.endsWith(".MainWindow") || typeName.endsWith(".Window")) {
            field.setAccessible(true);
            Object window = field.get(minecraft);
            if (window != null) {
               return window;
            }
         }
      }

      for (Method method : minecraftClass.getDeclaredMethods()) {
         if (method.getParameterTypes().length == 0) {
            String returnTypeName = method.getReturnType().getName();
            if (returnTypeName.endsWith(".MainWindow") || returnTypeName.endsWith(".Window")) {
               method.setAccessible(true);
               Object window = method.invoke(minecraft);
               if (window != null) {
                  return window;
               }
            }
         }
      }

      throw new IllegalStateException("Minecraft window not found");
   }

   // Falls back to any no-arg method returning long when the known names are missing
   private static long getWindowHandle(Object window) throws Exception {
      Class<?> windowClass = window.getClass();

      for (String name : new String[]{"getHandle", "func_198111_c"}) {
         try {
            Method method = windowClass.getDeclaredMethod(name);
            // A method found by name but with the wrong shape is skipped rather than called.
            if (method.getParameterTypes().length == 0 && method.getReturnType() == long.class) {
               method.setAccessible(true);
               return (Long) method.invoke(window);
            }
         } catch (NoSuchMethodException e) {
         }
      }

      // getDeclaredMethods has no defined order, so when several no-argument methods return long,
      // which one is used is not fixed.
      for (Method method : windowClass.getDeclaredMethods()) {
         if (method.getParameterTypes().length == 0 && method.getReturnType() == long.class) {
            method.setAccessible(true);
            return (Long) method.invoke(window);
         }
      }

      throw new IllegalStateException("Window handle method not found");
   }

   /**
    * Returns the first non-null field whose declared type is the given type or a subtype, or null
    * when none is found; callers turn null into an exception. Only members declared directly on
    * the runtime class are scanned, not inherited ones.
    */
   private static Object findFieldValue(Object owner, Class<?> type) throws Exception {
      for (Field field : owner.getClass().getDeclaredFields()) {
         if (type.isAssignableFrom(field.getType())) {
            field.setAccessible(true);
            Object value = field.get(owner);
            if (value != null) {
               return value;
            }
         }
      }

      return null;
   }

   private static Object getPointOfView(Object settings, Class<?> settingsClass, Class<?> pointOfViewClass) throws Exception {
      // A named getter must take no arguments and return a PointOfView. Failing that, the first
      // non-null field of that type is read directly.
      for (String name : new String[]{"func_243230_g", "getPointOfView"}) {
         try {
            Method method = settingsClass.getDeclaredMethod(name);
            if (method.getParameterTypes().length == 0 && pointOfViewClass.isAssignableFrom(method.getReturnType())) {
               method.setAccessible(true);
               return method.invoke(settings);
            }
         } catch (NoSuchMethodException e) {
         }
      }

      for (Field field : settingsClass.getDeclaredFields()) {
         if (pointOfViewClass.isAssignableFrom(field.getType())) {
            field.setAccessible(true);
            Object value = field.get(settings);
            if (value != null) {
               return value;
            }
         }
      }

      throw new IllegalStateException("PointOfView getter/field not found");
   }

   private static void setPointOfView(Object settings, Class<?> settingsClass, Class<?> pointOfViewClass, Object pointOfView) throws Exception {
      for (String name : new String[]{"func_243229_a", "setPointOfView"}) {
         try {
            // getDeclaredMethod matches the exact parameter list, so a same-named method with
            // other parameters throws NoSuchMethodException and the next name is tried.
            Method method = settingsClass.getDeclaredMethod(name, pointOfViewClass);
            method.setAccessible(true);
            method.invoke(settings, pointOfView);
            return;
         } catch (NoSuchMethodException e) {
         }
      }

      // The fallback accepts only a void method whose single parameter is exactly PointOfView. The
      // first such method found is invoked.
      for (Method method : settingsClass.getDeclaredMethods()) {
         Class<?>[] parameterTypes = method.getParameterTypes();
         if (parameterTypes.length == 1 && parameterTypes[0] == pointOfViewClass && method.getReturnType() == void.class) {
            method.setAccessible(true);
            method.invoke(settings, pointOfView);
            return;
         }
      }

      throw new IllegalStateException("PointOfView setter not found");
   }

   /**
    * Enum.valueOf throws IllegalArgumentException for an unknown constant name, and asSubclass
    * throws ClassCastException for a class that is not an enum. Both reach onClientTick.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   private static Object enumConstant(Class<?> enumClass, String name) {
      return Enum.valueOf(enumClass.asSubclass(Enum.class), name);
   }
}
