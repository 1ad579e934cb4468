// Stand-in written for this project from its callers: the DHI host's own controller, named by a logger only.
package edu.sc.seis.cormorant.seismogram;

public class BudLightController {}
