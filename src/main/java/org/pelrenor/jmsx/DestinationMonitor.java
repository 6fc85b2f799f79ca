/*
 * Marker subtype of Monitor with no methods of its own.
 */
package org.pelrenor.jmsx;

public interface DestinationMonitor extends Monitor {
}
