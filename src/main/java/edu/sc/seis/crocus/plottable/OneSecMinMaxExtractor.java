/*
 * Reads per-second min/max values for one channel out of a Cassandra column family, where each row
 * holds one channel-day and column names are epoch seconds. extractForDay returns a whole row as a
 * list in a single query. extract covers an arbitrary time span: it computes the day rows that
 * span needs and streams each column in the span to a ColumnProcessor. It calls doFirst once
 * before the first row and doLast once at the end.
 */
package edu.sc.seis.crocus.plottable;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.RowQuery;
import com.netflix.astyanax.util.RangeBuilder;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.crocus.cassandra.ColumnProcessor;
import edu.sc.seis.crocus.cassandra.NSLCDay;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneSecMinMaxExtractor {

	public OneSecMinMaxExtractor(Keyspace keyspace) {
		if ( keyspace == null) {
			throw new IllegalArgumentException("keyspace cannot be null");
		} // end of if (keyspace == null)
		this.keyspace = keyspace;
	}
	
	/**
	 * Fetches the whole row in one query, with no column range or pagination, and wraps each
	 * column in a OneSecMinMax in column order; an empty row gives an empty list.
	 */
	public List<OneSecMinMax> extractForDay(NSLCDay rowKey) throws ConnectionException {
		RowQuery<NSLCDay, Long> query = keyspace
                    .prepareQuery(OneSecMinMaxCF.getColFamilyDef())
                    .getKey(rowKey);
		List<OneSecMinMax> out = new ArrayList<OneSecMinMax>();
		ColumnList<Long> columns = query.execute().getResult();
		for (Column<Long> c : columns) {
			out.add(new OneSecMinMax(c));
		} // end of for (Column<Long> c : columns)
		return out;
	}
	
	public void extract(String net,
			String sta,
			String loc,
			String chan,
			MicroSecondDate begin,
			MicroSecondDate end, ColumnProcessor<Long> processor) {
		boolean first = true;
		logger.debug("Process: "+net+"."+sta+"."+loc+"."+chan+"."+begin+" "+end);
		// Column names are whole seconds, so milliseconds are truncated, e.g. a begin of 1000500
		// ms starts the range at column 1000.
		long beginSeconds = begin.getTime()/1000;
		long endSeconds = end.getTime()/1000;
		List<NSLCDay> rowKeys = NSLCDay.calcRowKeys(net, sta, loc, chan, begin, end);
		for (NSLCDay rowKey : rowKeys) {
			try {
				// The same seconds range is applied to every day row; the range bounds are
				// inclusive, so a column exactly at endSeconds is included.
				RowQuery<NSLCDay, Long> query = keyspace
						.prepareQuery(OneSecMinMaxCF.getColFamilyDef())
						.getKey(rowKey)
						.autoPaginate(true)
						.withColumnRange(new RangeBuilder().setStart(beginSeconds)
								.setEnd(endSeconds).build());
				// doFirst runs once, before the first row, even if that row's query later fails;
				// when rowKeys is empty only doLast is called.
				if (first) {
					first = false;
					processor.doFirst();
				}

				ColumnList<Long> columns;
				// With autoPaginate each execute returns the next page of the same query, so the
				// loop ends on the first empty page.
				while (!(columns = query.execute().getResult()).isEmpty()) {
					for (Column<Long> c : columns) {
						boolean processorOK = processor.process(c);
						if (!processorOK) {
							logger.warn("problem processing rowkey: "+rowKey);
							// The break skips only the rest of the current page; later pages and
							// rows are still read.
							break;
						} // end of if (!processorOK)
					}
				}
			} catch (ConnectionException e) {
				// A connection failure on one row is logged, and extraction goes on with the next
				// row.
				logger.warn("problem extracting for rowkey: "+rowKey, e);
			}
			
		}
		processor.doLast();
	}

	Keyspace keyspace;
	
	private static final Logger logger = LoggerFactory.getLogger(OneSecMinMaxExtractor.class);

}
