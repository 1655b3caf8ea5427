package org.velriren.ee.commons.function;

public interface UnaryOperator<T> extends Function<T, T> {

}
