// Stand-in written for this project from its callers: the current time.
package edu.sc.seis.fissuresUtil.chooser;

import edu.iris.Fissures.model.MicroSecondDate;

import java.util.Date;

public class ClockUtil {

    public static MicroSecondDate now() {
        return new MicroSecondDate(new Date());
    }
}
