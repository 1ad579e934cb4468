-- Keyspaces and column families of the store, as Thrift-visible compact-storage tables (key, column1, value);
-- quoted types are Cassandra marshal classes (org.apache.cassandra.db.marshal).
CREATE KEYSPACE IF NOT EXISTS crocus WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS crocus.mseed (
    key 'CompositeType(UTF8Type,UTF8Type,UTF8Type,UTF8Type,Int32Type)',
    column1 'CompositeType(UTF8Type,TimestampType)',
    value blob, PRIMARY KEY (key, column1)) WITH COMPACT STORAGE;
CREATE TABLE IF NOT EXISTS crocus.channelyearday (
    key 'CompositeType(UTF8Type,UTF8Type,UTF8Type,UTF8Type)',
    column1 int, value blob, PRIMARY KEY (key, column1)) WITH COMPACT STORAGE;
CREATE TABLE IF NOT EXISTS crocus."chanFirstLast" (
    key text, column1 'CompositeType(UTF8Type,UTF8Type,UTF8Type,UTF8Type)',
    value blob, PRIMARY KEY (key, column1)) WITH COMPACT STORAGE;
CREATE TABLE IF NOT EXISTS crocus.dataextent (
    key 'CompositeType(UTF8Type,UTF8Type,UTF8Type,UTF8Type)',
    column1 text, value blob, PRIMARY KEY (key, column1)) WITH COMPACT STORAGE;
CREATE TABLE IF NOT EXISTS crocus.event (
    key text, column1 text, value blob, PRIMARY KEY (key, column1)) WITH COMPACT STORAGE;
CREATE TABLE IF NOT EXISTS crocus.onesecminmax (
    key 'CompositeType(UTF8Type,UTF8Type,UTF8Type,UTF8Type,Int32Type)',
    column1 bigint, value blob, PRIMARY KEY (key, column1)) WITH COMPACT STORAGE;
CREATE KEYSPACE IF NOT EXISTS budlight WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS budlight.mseed (
    key text, column1 timestamp, value blob, PRIMARY KEY (key, column1)) WITH COMPACT STORAGE;
