/*
 * Stand-in for CDT's C model (not served by Maven Central): only what the Symbol Browser calls.
 * CDT, the host, hands in the real elements.
 */
package org.eclipse.cdt.core.model;

public interface IBinaryContainer {
	IBinary[] getBinaries() throws CModelException;
}
