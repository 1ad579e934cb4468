/*
 * Declares a public class that has no fields or methods.
 */
package edu.sc.seis.crocus.cassandra.earthworm;

public class TraceBufWriter {
}
