package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.model.Column;

/**
 * Lets several extraction runs feed one processor: process and doFirst are handed on, doLast is not, so
 * the owner of the wrapped processor calls its doLast once after the last run.
 */
public class ReusePrefixedDateColumnProcessor implements ColumnProcessor<PrefixedDate> {

    public ReusePrefixedDateColumnProcessor(ColumnProcessor<PrefixedDate> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean process(Column<PrefixedDate> col) {
        return wrapped.process(col);
    }

    @Override
    public void doFirst() {
        // Reaches the wrapped processor once for every run that finds a column, so it must
        // tolerate repeats.
        wrapped.doFirst();
    }

    @Override
    public void doLast() {}

    ColumnProcessor<PrefixedDate> wrapped;
}
