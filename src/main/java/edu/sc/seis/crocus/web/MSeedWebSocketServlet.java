/*
 * Upgrades requests to WebSocket connections and gives each connection its own MSeedWebSocket.
 */
package edu.sc.seis.crocus.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

public class MSeedWebSocketServlet extends WebSocketServlet {

    /**
     * A GET without a WebSocket upgrade reaches this empty handler and gets no body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {}

    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        // The requested protocol is ignored, and every connection gets a new, independent handler.
        return new MSeedWebSocket();
    }
}
