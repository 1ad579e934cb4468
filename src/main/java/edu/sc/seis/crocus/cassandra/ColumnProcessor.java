/*
 * Callback over Cassandra columns, with start and end hooks.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.model.Column;

public interface ColumnProcessor<T> {

    public boolean process(Column<T> col);
    
    public void doFirst();
    
    public void doLast();
}
