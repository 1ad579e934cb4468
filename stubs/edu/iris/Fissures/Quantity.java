// Stand-in written for this project from its callers: the Fissures IDL quantity, base of QuantityImpl.
package edu.iris.Fissures;

public abstract class Quantity {}
