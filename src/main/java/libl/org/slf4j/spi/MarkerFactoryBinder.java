package libl.org.slf4j.spi;

import libl.org.slf4j.IMarkerFactory;

/**
 * Supplies the IMarkerFactory that MarkerFactory binds to. It also gives the class name it intends
 * to return, so a caller can check that the binding matches.
 */
public interface MarkerFactoryBinder {

  /**
   * Return the instance of {@link IMarkerFactory} that
   * {@link libl.org.slf4j.MarkerFactory} class should bind to.
   * 
   * @return the instance of {@link IMarkerFactory} that
   *         {@link libl.org.slf4j.MarkerFactory} class should bind to.
   */
  IMarkerFactory getMarkerFactory();

  /**
   * The String form of the {@link IMarkerFactory} object that this
   * <code>MarkerFactoryBinder</code> instance is <em>intended</em> to return.
   * 
   * <p>This method allows the developer to interrogate this binder's intention.
   * To check it, call {@link #getMarkerFactory()} and compare the class of the
   * returned instance with the name returned by this method.
   * 
   * @return the class name intended to be returned by #getMarkerFactory method.
   */
  String getMarkerFactoryClassStr();
}
