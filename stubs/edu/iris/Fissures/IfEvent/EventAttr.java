// Stand-in written for this project from its callers: the Fissures IDL event attributes, only the name.
package edu.iris.Fissures.IfEvent;

public class EventAttr {

    public EventAttr(String name) {
        this.name = name;
    }

    public String name;
}
