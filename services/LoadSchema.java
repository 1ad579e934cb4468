// Sends each statement of a CQL file to Cassandra's Thrift port 127.0.0.1:9160 (DDL only, no values).
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Compression;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;

public class LoadSchema {

    public static void main(String[] args) throws Exception {
        // Deletes every line whose first non-space characters are "--", so whole-line comments
        // never reach the server; a "--" after code on the same line is kept.
        String cql = Files.readString(Path.of(args[0])).replaceAll("(?m)^\\s*--.*$", "");
        // The client speaks the framed Thrift binary protocol, and the transport must be open
        // before the first call.
        TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", 9160));
        transport.open();
        Cassandra.Client client = new Cassandra.Client(new TBinaryProtocol(transport));
        // Each semicolon ends one statement, and the blank check skips empty pieces, such as the
        // whitespace after the last semicolon.
        for (String statement : cql.split(";")) {
            if (!statement.isBlank()) {
                // Each statement is sent trimmed, as uncompressed UTF-8, and needs an answer from
                // one replica. A failing statement throws out of main, and the statements after it
                // are not sent.
                client.execute_cql3_query(ByteBuffer.wrap(statement.trim().getBytes(StandardCharsets.UTF_8)),
                                          Compression.NONE, ConsistencyLevel.ONE);
            }
        }
        transport.close();
    }
}
