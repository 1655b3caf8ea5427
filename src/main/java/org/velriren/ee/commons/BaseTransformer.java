/*
 * Adapts the JVM's ClassFileTransformer callback to one Function: each transform call wraps the
 * loader, the class name and the incoming bytes in an Info and returns whatever the function
 * yields. Any Throwable from the function is logged with the class name and replaced by null,
 * which the instrumentation API treats as leaving the class unchanged.
 */
package org.velriren.ee.commons;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.velriren.ee.commons.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseTransformer implements ClassFileTransformer {

  Logger logger = LoggerFactory.getLogger(BaseTransformer.class);

  Function<Info, byte[]> consumer;

  public BaseTransformer(Function<Info, byte[]> consumer) {
    this.consumer = consumer;
  }

  public static class Info {
    public final ClassLoader loader;
    public final String className;
    public final byte[] classfileBuffer;

    public Info(ClassLoader loader, String className, byte[] classfileBuffer) {
      this.loader = loader;
      this.className = className;
      this.classfileBuffer = classfileBuffer;
    }
  }

  /**
   * Only loader, className and classfileBuffer reach the function; classBeingRedefined and
   * protectionDomain are dropped.
   */
  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
      byte[] classfileBuffer) throws IllegalClassFormatException {
    try {
      return consumer.apply(new Info(loader, className, classfileBuffer));
    } catch (Throwable e) {
      logger.error("Error transforming className:" + className, e);
    }
    return null;
  }

}
