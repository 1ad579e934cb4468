// Stand-in written for this project from its callers: thrown when an event has no preferred origin.
package edu.iris.Fissures.IfEvent;

public class NoPreferredOrigin extends Exception {}
