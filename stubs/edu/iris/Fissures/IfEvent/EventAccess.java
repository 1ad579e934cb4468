// Stand-in written for this project from its callers: the Fissures IDL event, only its attributes.
package edu.iris.Fissures.IfEvent;

public interface EventAccess {

    EventAttr get_attributes();
}
