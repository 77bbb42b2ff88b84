/*
 * Wraps a SocketModel as a request/response client. A listener registered at construction stores
 * each received frame and raises a flag. send waits for that flag, clears it and returns the
 * stored frame, header included. open must be called before send.
 */
package com.velnetia.opencard.terminal;

class TerminalSocketClient
{
    private SocketModel socketModel;
    private byte recvBuf[]; /* response data */
    private boolean eventRecv;
    
    public TerminalSocketClient(String hostName, int portNumber)
    {
        eventRecv = false;
        socketModel = new SocketModel(hostName, portNumber);
        socketModel.addDataInListener(new DataInListener() {
            public void dataIn(DataInEvent dataInEvent)
            {
                synchronized(this)
                {
                    eventRecv = true;
                    recvBuf = dataInEvent.getData();
                }
            }

        }
        );
    }

    public void close()
        throws TerminalSocketException
    {
        socketModel.close();
    }

    public void open()
        throws TerminalSocketException
    {
        socketModel.open();
    }

    public byte[] send(byte[] sendBuf)
        throws TerminalSocketException
    {
        synchronized(this)
        {
            socketModel.sendData(sendBuf);
            // sendData returns only after recieveData has passed the response to the listener, so
            // the flag is already set when this loop is reached.
            while (!eventRecv) { }
            eventRecv = false;
            return recvBuf;
        }
    }

}
