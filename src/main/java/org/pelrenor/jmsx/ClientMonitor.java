/*
 * Marker subtype of Monitor that adds no methods to the receive-and-listen contract.
 */
package org.pelrenor.jmsx;

public interface ClientMonitor extends Monitor {
}
