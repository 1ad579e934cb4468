// Stand-in for the DHI server host's part in running a controller (no ORB, no naming service): loads the
// settings, constructs CrocusController, starts it, asks for its servant and stops it.
package edu.sc.seis.cormorant;

import edu.sc.seis.cormorant.seismogram.BudLightCachingDC;
import edu.sc.seis.crocus.dhi.CrocusController;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class ControllerHost {

    /** Arguments: the properties file and the controller's property prefix. */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.load(new FileInputStream(args[0]));
        PropertyConfigurator.configure(props);
        // the stand-ins reach no ORB, so none is created
        CrocusController controller = new CrocusController(props, args[1], null);
        controller.start(null, null);
        BudLightCachingDC servant = (BudLightCachingDC)controller.getServant();
        System.out.println("servant: " + servant.getClass().getSimpleName() + " local "
                + servant.getLocal().getClass().getSimpleName() + " remote " + servant.getRemote().name + " at "
                + servant.getRemote().dns + ", writer queue " + servant.getWriter().getQueue().getSize());
        controller.stop(null, null);
        System.out.println("stopped");
    }
}
