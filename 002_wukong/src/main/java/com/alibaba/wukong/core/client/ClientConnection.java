/*
 * Wraps one keep-alive socket to a server, plain or TLS, and runs one request/response exchange on
 * it at a time. The constructor only records settings and assigns an id; init must be called next
 * to open the socket and set up the streams and the reused ClientResponseMsg. sendMsg writes a
 * request, then clears and refills that same response object and returns it, so a caller must read
 * it before the next send. closeConnection releases the streams and the socket.
 */
package com.alibaba.wukong.core.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class ClientConnection {

    // ==========================Common item========================
    // connect id;
    private static int connId = 1;

    // connection id
    private int mConnectId = 0;

    // dest host; for HTTP it may carry a ":port" suffix
    private String mDestIp = "";

    // connection type: 2-HTTPs, otherwise HTTP;
    private int mType = 1;

    // time out
    private int mTimeout;

    /**
     * Host name sent in the TLS handshake and matched against the server certificate.
     */
    private String mWebDomain = "";

    // ==========================Common item ends ==================;

    // ==========================Socket Connection item=============;
    protected Socket mSocket = null;

    private OutputStream mOutput = null;

    private InputStream mInput = null;

    /**
     * One response object per connection, created in init and refilled by every sendMsg.
     */
    private ClientResponseMsg mClientResponse = null;

    public ClientConnection(String webDomain, String destIp, int type, int timeOut) {
        // connId starts at 1 and is pre-incremented, so ids start at 2. Once an id of 1000001 has
        // been issued, the counter resets and the next id is 1.
        if (connId > (1000000)) { // control
            // it;
            connId = 0;
        }

        mConnectId = (++connId);
        mDestIp = destIp;
        mType = type;
        mTimeout = timeOut;
        mWebDomain = webDomain;
        System.out.println("ClientConnection construct  :" + mConnectId + ",hostIp = " + mDestIp);
    }

    public void init() throws Exception {
        try {
            // Type 2 selects TLS on port 443; any other value uses plain HTTP.
            if (2 == mType) {
                createHttpsSocket();
            } else {
                createHttpSocket();
            }

            // The streams are taken only after the socket exists; if socket creation throws, they
            // stay null and the exception is printed and rethrown.
            mOutput = mSocket.getOutputStream();
            mInput = mSocket.getInputStream();
            mClientResponse = new ClientResponseMsg(mInput);
        } catch (Exception e) {
            System.out.println("ClientConnection = " + e.getMessage());
            throw e;
        }
    }

    public int getConnectId() {
        return mConnectId;
    }

    public String getWebDomain() {
        return mWebDomain;
    }

    /**
     * Members are closed and nulled in the order output, input, socket. An exception from one
     * close is printed and the remaining closes are skipped; a second call does nothing for
     * members already nulled.
     */
    public void closeConnection() {
        try {
            if (null != mOutput) {
                mOutput.close();
                mOutput = null;
            }
            if (null != mInput) {
                mInput.close();
                mInput = null;
            }
            if (null != mSocket) {
                mSocket.close();
                mSocket = null;
            }
        } catch (Exception e) {
            System.out.println("closeConnection = " + e.getMessage());
        }
    }

    /**
     * Synchronized so two threads cannot interleave writes or read each other's reply from the
     * shared response object; the request string goes out as UTF-8 bytes.
     */
    public synchronized ClientResponseMsg sendMsg(String request) throws Exception {
        try {
            mOutput.write(request.getBytes("utf-8"));
            mOutput.flush();
            mClientResponse.clear();
            mClientResponse.readData();
            return mClientResponse;
        } catch (Exception e) {
            System.out.printf("sendMsg error" + e.getMessage());
            throw e;
        }
    }

    /**
     * The header text is written before the raw body bytes, so the body follows the blank line
     * that ends the header.
     */
    public synchronized ClientResponseMsg sendMsg(ClientRequestMsg.RequestStruct request) throws Exception {
        try {
            mOutput.write(request.mHead.getBytes("utf-8"));
            mOutput.write(request.mBodyBytes);
            mOutput.flush();
            mClientResponse.clear();
            mClientResponse.readData();
            return mClientResponse;
        } catch (Exception e) {
            System.out.printf("sendMsg error" + e.getMessage());
            throw e;
        }
    }

    private void createHttpsSocket() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // default trust managers, so the server certificate is verified
        sslContext.init(null, null, null);

        // HTTPS always uses port 443; a ":port" suffix in the host is not split off here.
        // TLS runs over a socket to the resolved IP but names the host, so SNI and the
        // certificate check below see the host name
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
            .createSocket(new Socket(mDestIp, 443), mWebDomain, 443, true);
        // check that the certificate matches the host name
        SSLParameters params = sslSocket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
        // The TLS socket was created with autoClose true, so closing mSocket also closes the plain
        // socket beneath it.
        mSocket = sslSocket;
        // The read timeout is set after the socket has connected, so it limits each read but not
        // the connect.
        mSocket.setSoTimeout(mTimeout);
    }

    private void createHttpSocket() throws Exception {
        // A host such as "name:8080" splits into "name" and port 8080, and a host without a colon
        // uses port 80. A non-numeric port makes parseInt throw, which init rethrows.
        int offset = mDestIp.indexOf(":");
        if (-1 != offset) {
            int port = Integer.parseInt(mDestIp.substring(offset + 1));
            String host = mDestIp.substring(0, offset);
            mSocket = new Socket(host, port);
        } else {
            mSocket = new Socket(mDestIp, 80);
        }
        mSocket.setSoTimeout(mTimeout);
    }
}
