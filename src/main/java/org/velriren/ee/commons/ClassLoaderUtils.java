/*
 * Loads bundled class bytes into a given ClassLoader, finds void callback methods by reflection,
 * optionally writes class bytes to disk, and renders loader chains for logging. The loadClass
 * overloads funnel into the byte-array variant: a class name becomes a resource whose '.loadclass'
 * entry is read, then the loader is asked for the class, and only if that fails is
 * ClassLoader.defineClass invoked through the handle resolved by the static initializer. The
 * hierarchy helpers share toIterator, which steps from a loader through getParent.
 */
package org.velriren.ee.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;

import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.function.SimpleIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassLoaderUtils {

  private static final Logger logger = LoggerFactory.getLogger("ClassLoaderUtils");

  /**
   * Accepts static methods; the deprecated findCallBack overloads use it as their filter.
   */
  public static final Predicate<Method> STATIC = new Predicate<Method>() {
    public boolean test(Method t) {
      return Modifier.isStatic(t.getModifiers());
    }
  };

  /**
   * Accepts public instance methods only, because static ones are rejected even when they are
   * public.
   */
  public static final Predicate<Method> PUBLIC = new Predicate<Method>() {
    public boolean test(Method t) {
      return Modifier.isPublic(t.getModifiers()) && !STATIC.test(t);
    }
  };

  /**
   * Reflective handle to ClassLoader.defineClass(String, byte[], int, int); it stays null when it
   * can't be made accessible, and loadClass(byte[], ...) then throws NoSuchMethodException instead
   * of defining the class.
   */
  static Method defineClass;

  static {
    try {
      defineClass = ReflectionUtils.findMethod(ClassLoader.class, "defineClass", new Class[] { String.class, byte[].class,
          int.class, int.class });
      if (defineClass != null) {
        defineClass.setAccessible(true);
      }

    } catch (RuntimeException e) {
      // SecurityException, or InaccessibleObjectException on Java 9+ without --add-opens
      defineClass = null;
    }
  }

  /**
   * saves the class file
   */
  public static void saveClassFile(byte data[], String internalClassName) {
    // Nothing is written unless LOG_CLASSES is enabled, and any failure is only logged, so callers
    // never see an exception from here.
    if (ConfigProperty.LOG_CLASSES.isEnabled()) {
      try {
        String dir = ConfigProperty.HDIV_CONFIG_DIR.getValue();
        // Example: directory "/cfg" and class "a/b/C" give "/cfg/classes/a/b/C.class"; when the
        // separator is a backslash, the forward slashes are turned into backslashes afterwards.
        if (!dir.endsWith("/") && !dir.endsWith("\\")) {
          dir = dir + File.separator;
        }
        dir = dir + "classes/";
        String fileName = dir + internalClassName + ".class";
        if ("\\".equals(File.separator)) {
          fileName = fileName.replace('/', '\\');
        }
        File file = new File(fileName);
        logger.debug("Save file:" + file.getAbsolutePath());
        // Creates the package directories first so that the output stream can be opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
          IOUtils.write(data, out);
        } finally {
          IOUtils.closeQuietly(out);
        }
      } catch (Exception e) {
        logger.error("Error writing to file:" + e);
      }
    }
  }

  @Deprecated
  public static Method findCallBack(Class<?> clazz, Class<?>... parameters) {
    return findCallBack(STATIC, clazz, parameters);
  }

  @Deprecated
  public static Method findCallBack(Class<?> clazz, String... parameters) {
    return findCallBack(STATIC, clazz, parameters);
  }

  /**
   * Each parameter class is converted with getName(), the same form the string-based search
   * compares against.
   */
  public static Method findCallBack(Predicate<Method> filter, Class<?> clazz, Class<?>... parameters) {
    String[] sparameters = new String[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      sparameters[i] = parameters[i].getName();
    }
    return findCallBack(filter, clazz, sparameters);
  }

  /**
   * searches a declared void method accepted by the filter whose parameter type names match the given ones
   */
  public static Method findCallBack(Predicate<Method> filter, Class<?> clazz, String... parameters) {
    // Only methods declared directly on clazz are searched, not inherited ones. The first one that
    // passes the filter, returns void and has the same parameter type names in order is returned.
    // Names are in Class.getName() form, e.g. "java.lang.String" or "[B" for byte[]. Because
    // getDeclaredMethods has no fixed order, which of several matching methods is returned is
    // unspecified.
    Method methods[] = clazz.getDeclaredMethods();
    for (Method method : methods) {
      if (filter.test(method)) {
        if (method.getReturnType() == void.class) {
          Class<?>[] realParams = method.getParameterTypes();
          if (realParams.length == parameters.length) {
            boolean ok = true;
            for (int i = 0; i < realParams.length; i++) {
              // Using &= keeps comparing after a mismatch; ok stays true only if every position
              // matches.
              ok &= realParams[i].getName().equals(parameters[i]);
            }
            if (ok) {
              return method;
            }
          }
        }
      }
    }
    // Reaching this point means nothing matched, and the message lists the expected parameter
    // names.
    throw new RuntimeException("No method found for class:" + clazz + " Parameters:" + Arrays.asList(parameters));
  }

  /**
   * loads a class from a resource
   */
  public static Class<?> loadClass(String className, ClassLoader loader) throws IOException, ClassNotFoundException,
      NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    // Example: "a.b.C" becomes the resource "a/b/C", which loadShadedClass reads as
    // "a/b/C.loadclass".
    return loadClass(className, className.replace('.', '/'), loader);
  }

  public static Class<?> loadClass(String className, String classResource, ClassLoader loader) throws IOException,
      ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
      InvocationTargetException {
    return loadClass(loadShadedClass(classResource), loader, className);
  }

  public static byte[] loadShadedClass(String classResource) throws IOException {
    // Appends ".loadclass" to the resource name and reads the whole stream, which is closed
    // afterwards even on error.
    return inputStreamToByteArray(IOUtils.getJarEntryInputStream(classResource + ".loadclass"));
  }

  /**
   * loads a class
   */
  public static Class loadClass(byte b[], ClassLoader loader, String name) throws SecurityException, InvocationTargetException,
      NoSuchMethodException, IllegalAccessException, IllegalArgumentException {
    // Any exception from the lookup, ClassNotFoundException included, is swallowed, so the method
    // falls through to defining the class from b.
    try {
      /*
       * Load the class first so that an already existing one is not redefined
       */
      Class clazz = loader.loadClass(name);
      traceClassLoading(loader, name, clazz.getClassLoader());
      return clazz;
    } catch (Exception e) {
    }
    if (defineClass != null) {
      // Defines the whole array, from offset 0 for b.length bytes, under the given name in loader
      // itself, so the loader that is traced is loader.
      Object args[] = new Object[] { name, b, new Integer(0), new Integer(b.length) };
      Class clazz = (Class) defineClass.invoke(loader, args);
      traceClassLoading(loader, name, loader);
      return clazz;
    } else {
      throw new NoSuchMethodException("defineClass");
    }
  }

  private static void traceClassLoading(ClassLoader loader, String name, ClassLoader realLoader) {
    if (logger.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      // Only the simple name is logged, e.g. "a.b.C" becomes "C"; without a dot, lastIndexOf gives
      // -1 and the whole name is kept.
      sb.append("Class loaded:").append(name.substring(name.lastIndexOf('.') + 1));
      // The two differ when the class returned by loader.loadClass was defined by another loader.
      if (loader != realLoader) {
        sb.append(" trying on Loader:").append(simpleHierarchy(loader)).append(" but was previous loaded ");
      }
      sb.append(" on Loader:").append(simpleHierarchy(realLoader));
      logger.debug(sb.toString());
    }
  }

  /**
   * Returns an empty string for a null loader; fullDetail adds the chain of each loader's
   * toString() after the short-id chain.
   */
  public static String classLoaderSummary(ClassLoader loader, boolean fullDetail) {
    StringBuilder sb = new StringBuilder();
    if (loader != null) {
      sb.append("\nClass Hierarchy:").append(ClassUtils.toStringHierarchy(loader.getClass()));
      sb.append("\nLoader Hierarchy:").append(simpleHierarchy(loader));
      if (fullDetail) {
        sb.append("\nLoader Detail Hierarchy:").append(detailHierarchy(loader));
      }
    }
    return sb.toString();
  }

  public static String simpleHierarchy(ClassLoader loader) {
    return hierarchyInfo(loader, new Function<ClassLoader, String>() {
      public String apply(ClassLoader classLoader) {
        return Utils.simpleObjectId(classLoader);
      }
    });
  }

  public static String detailHierarchy(ClassLoader loader) {
    return hierarchyInfo(loader, new Function<ClassLoader, String>() {
      public String apply(ClassLoader classLoader) {
        return classLoader.toString();
      }
    });
  }

  /**
   * Joins one string per loader with '>' in the order toIterator yields them; for example, two
   * loaders render as "A>B".
   */
  private static String hierarchyInfo(ClassLoader loader, Function<ClassLoader, String> transformer) {
    Iterator<ClassLoader> loaders = toIterator(loader);
    StringBuilder sb = new StringBuilder();
    while (loaders.hasNext()) {
      ClassLoader classLoader = loaders.next();
      // The separator goes only between entries, never in front of the first one.
      if (sb.length() != 0) {
        sb.append('>');
      }
      sb.append(transformer.apply(classLoader));

    }

    return sb.toString();
  }

  /**
   * getNext moves upward through getParent, so the sequence follows the delegation chain toward
   * its root.
   */
  public static Iterator<ClassLoader> toIterator(final ClassLoader loader) {
    return new SimpleIterator<ClassLoader>(loader) {

      @Override
      protected ClassLoader getNext(ClassLoader current) {
        return current.getParent();
      }

    };
  }

  /**
   * Recurses until it reaches a loader with no parent and returns that topmost non-null loader; a
   * loader that has no parent returns itself.
   */
  public static ClassLoader getParent(ClassLoader loader) {
    if (loader.getParent() == null) {
      return loader;
    }
    return getParent(loader.getParent());
  }

  public static boolean isParentOrSelf(ClassLoader toCheck, ClassLoader isParent) {
    // A null candidate stands for the bootstrap loader at the root of every chain, so it counts as
    // a parent of anything.
    if (isParent == null) {
      return true;
    }
    Iterator<ClassLoader> it = toIterator(toCheck);
    while (it.hasNext()) {
      ClassLoader type = (ClassLoader) it.next();
      // The comparison is by identity along toCheck's iterator, so toCheck also matches itself.
      if (type == isParent) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads all the bytes from the InputStream and returns them as a byte array
   */
  private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
    try {
      return IOUtils.toByteArray(is);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

}
