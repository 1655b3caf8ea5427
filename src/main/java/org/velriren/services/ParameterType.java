/*
 * Tells whether a parameter's value is carried as JSON or left unclassified.
 */
package org.velriren.services;

/**
 * How a parameter's value is carried: as a plain value or as JSON.
 */
public enum ParameterType {
    UNKNOWN, JSON
}
