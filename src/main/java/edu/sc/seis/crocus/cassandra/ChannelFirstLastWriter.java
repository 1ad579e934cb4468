/*
 * Declares an empty public class with no members.
 */
package edu.sc.seis.crocus.cassandra;

public class ChannelFirstLastWriter {
}
