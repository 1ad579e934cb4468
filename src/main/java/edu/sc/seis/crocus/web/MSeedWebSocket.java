/*
 * A Jetty WebSocket endpoint that only logs: the connection's protocol on open, the close code and
 * reason on close, and each binary message. Nothing is ever sent back to the client.
 */
package edu.sc.seis.crocus.web;

import org.eclipse.jetty.websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSeedWebSocket implements WebSocket.OnBinaryMessage {

    @Override
    public void onOpen(Connection connection) {
        logger.info("open connection: " + connection.getProtocol());
    }

    @Override
    public void onClose(int closeCode, String message) {
        logger.info("close connection: " + closeCode + " " + message);
    }

    @Override
    public void onMessage(byte[] data, int offset, int length) {
        // The message bytes are decoded with the platform default charset purely for logging.
        logger.info("message: " + new String(data, offset, length));
    }

    private static final Logger logger = LoggerFactory.getLogger(MSeedWebSocket.class);
}
