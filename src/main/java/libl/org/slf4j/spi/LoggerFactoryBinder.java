package libl.org.slf4j.spi;

import libl.org.slf4j.ILoggerFactory;

/**
 * Supplies the ILoggerFactory that LoggerFactory binds to. It also gives the class name it intends
 * to return, so a caller can check that the binding matches.
 */
public interface LoggerFactoryBinder {

  /**
   * Return the instance of {@link ILoggerFactory} that
   * {@link libl.org.slf4j.LoggerFactory} class should bind to.
   * 
   * @return the instance of {@link ILoggerFactory} that
   *         {@link libl.org.slf4j.LoggerFactory} class should bind to.
   */
   ILoggerFactory getLoggerFactory();

  /**
   * The String form of the {@link ILoggerFactory} object that this
   * <code>LoggerFactoryBinder</code> instance is <em>intended</em> to return.
   * 
   * <p>This method allows the developer to interrogate this binder's intention.
   * To check it, call {@link #getLoggerFactory()} and compare the class of the
   * returned instance with the name returned by this method.
   * 
   * @return the class name intended to be returned by #getLoggerFactory method.
   */
  String getLoggerFactoryClassStr();
}
