/*
 * Turns a stored column back into the TimedData subclass named by its column prefix. The "zz" and
 * "co" prefixes are built directly. Any other prefix is looked up in a prefix-to-class map and
 * constructed by reflection through a public constructor that takes a Column. getDefaultFactory
 * registers the four kinds defined in this package. Each checked failure caught during extraction
 * is rethrown as CrocusExtractionException.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.cassandra.CrocusExtractionException;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;

public class TimedDataFactory {

    public void addPrefixMapping(String prefix, Class<? extends TimedData> timedDataClass) {
        // The generic bound already requires a subclass; this runtime check still rejects raw or
        // unchecked Class values.
        if(!TimedData.class.isAssignableFrom(timedDataClass)) {
            throw new IllegalArgumentException("timedDataClass must be a subclass of TimedData, but was:"
                    + timedDataClass.getName());
        }
        // Registering a prefix again replaces the earlier class.
        prefixMap.put(prefix, timedDataClass);
    }

    public TimedData extract(Column<PrefixedDate> col) throws CrocusExtractionException {
        try {
            PrefixedDate prefixedDate = col.getName();
            // Built-in prefixes are handled before the map is consulted, so mappings added for
            // "zz" or "co" are never used.
            if(prefixedDate.getPrefix().equals(MiniSeedTimedData.MSEED_PREFIX)) {
                return new MiniSeedTimedData(col);
            } else if(prefixedDate.getPrefix().equals(Coverage.COVERAGE_PREFIX)){
                return new Coverage(col);
            }
            Class<? extends TimedData> timedDataClass = prefixMap.get(prefixedDate.getPrefix());
            // getConstructor finds only public constructors. If none takes a Column, it throws
            // NoSuchMethodException, which is wrapped below.
            Constructor<? extends TimedData> constructor = timedDataClass.getConstructor(new Class[] {Column.class});
            if(constructor != null) {
                return constructor.newInstance(col);
            }
            // try default bytes constructor
            constructor = timedDataClass.getConstructor(new Class[] {Date.class, byte[].class});
            return constructor.newInstance(col);
        } catch(SeedFormatException e) {
            throw new CrocusExtractionException(e);
        } catch(IOException e) {
            throw new CrocusExtractionException(e);
        } catch(SecurityException e) {
            throw new CrocusExtractionException(e);
        } catch(NoSuchMethodException e) {
            throw new CrocusExtractionException(e);
        } catch(IllegalArgumentException e) {
            throw new CrocusExtractionException(e);
        } catch(InstantiationException e) {
            throw new CrocusExtractionException(e);
        } catch(IllegalAccessException e) {
            throw new CrocusExtractionException(e);
        } catch(InvocationTargetException e) {
            throw new CrocusExtractionException(e);
        }
    }
    
    /**
     * Each call returns a new factory, so mappings added to one factory do not affect another.
     * NoCoverage and TraceBuf2 columns are extracted only through these registrations.
     */
    public static TimedDataFactory getDefaultFactory() {
        TimedDataFactory factory = new TimedDataFactory();
        factory.addPrefixMapping(MiniSeedTimedData.MSEED_PREFIX, MiniSeedTimedData.class);
        factory.addPrefixMapping(TraceBuf2TimedData.TRACEBUF2_PREFIX, TraceBuf2TimedData.class);
        factory.addPrefixMapping(Coverage.COVERAGE_PREFIX, Coverage.class);
        factory.addPrefixMapping(NoCoverage.NO_COVERAGE_PREFIX, NoCoverage.class);
        return factory;
    }

    HashMap<String, Class<? extends TimedData>> prefixMap = new HashMap<String, Class<? extends TimedData>>();
}
