/*
 * Marker subtype of Monitor that declares nothing further.
 */
package org.pelrenor.jmsx;

public interface DirectorMonitor extends Monitor {
}
