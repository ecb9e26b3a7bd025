/*
 * Reads one boolean, disableThirdPersonFront, from config/serverside-camera.properties the first
 * time it is requested, then caches it in a volatile static for the rest of the run. A missing
 * file, a read error or an absent key all give true.
 */
package com.gallalia.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public final class CameraPerspectiveConfig {
   // Lazily loaded once; null until the config file has been read
   private static volatile Boolean disableThirdPersonFront;

   private CameraPerspectiveConfig() {
   }

   public static boolean disableThirdPersonFront() {
      // Double-checked locking: the unlocked read serves every call after the first, and the
      // second read inside the lock stops two threads from both loading and logging the value.
      Boolean value = disableThirdPersonFront;
      if (value != null) {
         return value;
      } else {
         synchronized (CameraPerspectiveConfig.class) {
            value = disableThirdPersonFront;
            if (value == null) {
               value = loadDisableThirdPersonFront();
               disableThirdPersonFront = value;
               System.out.println("[ServerSide Camera Fix] disableThirdPersonFront=" + value);
            }

            return value;
         }
      }
   }

   private static boolean loadDisableThirdPersonFront() {
      File file = new File(new File("config"), "serverside-camera.properties");
      // A missing file, or a directory at that path, leaves the feature on.
      if (!file.isFile()) {
         return true;
      } else {
         Properties properties = new Properties();

         try {
            InputStream inputStream = new FileInputStream(file);
            try {
               properties.load(inputStream);
            } finally {
               inputStream.close();
            }

            // Whitespace is trimmed and Boolean.parseBoolean ignores case, so " TRUE " gives true
            // while yes or 1 give false.
            String value = properties.getProperty("disableThirdPersonFront", "true").trim();
            return Boolean.parseBoolean(value);
         } catch (Throwable e) {
            System.out.println("[ServerSide Camera Fix] Could not read camera config; using default true: "
               + e.getClass().getSimpleName()
               + ": "
               + e.getMessage());
            return true;
         }
      }
   }
}
