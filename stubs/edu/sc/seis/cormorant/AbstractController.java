// Stand-in written for this project from its callers: the DHI host's base of a plug-in, its settings and servant.
package edu.sc.seis.cormorant;

import edu.sc.seis.fissuresUtil.namingService.FissuresNamingService;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.Servant;

public abstract class AbstractController {

    public AbstractController(Properties confProps, String propertyPrefix, ORB orb) {
        this.confProps = confProps;
        this.propertyPrefix = propertyPrefix;
        this.orb = orb;
    }

    public abstract Servant getServant() throws Exception;

    public void start(ORB orb, FissuresNamingService ns) throws Exception {
        servant = getServant();
    }

    public void stop(ORB orb, FissuresNamingService ns) throws Exception {
        servant = null;
    }

    public String getPropertyKey(String name) {
        return propertyPrefix + "." + name;
    }

    public String getProperty(String name) {
        return confProps.getProperty(getPropertyKey(name));
    }

    public Properties getConfigProps() {
        return confProps;
    }

    public String getPropertyPrefix() {
        return propertyPrefix;
    }

    /** @return the settings that start with prefix + ".", with that part taken off their names */
    public Properties getPropertiesForServer(String prefix) {
        Properties out = new Properties();
        for(String key : confProps.stringPropertyNames()) {
            if(key.startsWith(prefix + ".")) {
                out.setProperty(key.substring(prefix.length() + 1), confProps.getProperty(key));
            }
        }
        return out;
    }

    protected Properties confProps;

    protected String propertyPrefix;

    protected ORB orb;

    protected Servant servant;
}
