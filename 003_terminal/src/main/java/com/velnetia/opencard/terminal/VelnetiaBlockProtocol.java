package com.velnetia.opencard.terminal;

import opencard.core.util.Tracer;

/**
 * Frames data into blocks over the communication layer, keeping send and receive sequence counters
 * and the last two sent blocks so a requested block can be repeated.
 */
public class VelnetiaBlockProtocol extends ProtocolLayer {

    private static Tracer tracer = null;
    // default addresses of host and terminal
    protected static final int HOST_ID = 2;
    protected static final int TERMINAL_ID = 4;
    /**
     * default block waiting time
     */
    protected static final int DEFAULT_TERMINAL_TIMEOUT = 5000;

    /**
     * the constructor of the VelnetiaBlockProtocol
     */
    VelnetiaBlockProtocol(CommunicationLayer com, ResourceHandler msgHandler)
            throws VelnetiaBlockProtocolExcep {

        Msg = msgHandler;

        comlayer = com;
        hostAddress = HOST_ID;
        remoteAddress = TERMINAL_ID;

        // exchangeData waits 10 times this value in milliseconds per block, so 5000 gives a 50000
        // ms deadline.
        setBlockWaitingTime(DEFAULT_TERMINAL_TIMEOUT);

        // initProtocol writes trace output, so the tracer must exist before open is called.
        tracer = new Tracer(VelnetiaBlockProtocol.class);

    }

    VelnetiaBlockProtocol() {
        setBlockWaitingTime(0);
    }

    public void open() throws VelnetiaBlockProtocolExcep {
        // Resynchronizes and negotiates the IFS; throws if three attempts get no valid answer.
        initProtocol();
    }

    public void close() {
    }

    /* --- counter for the send/receive logic of the protocol --- */
    public int getSendSequenceCounter() {
        return sendSequenceCounter;
    }

    public void setSendSequenceCounter(int val) {
        sendSequenceCounter = val;
    }

    public void incSendSequenceCounter() {
        sendSequenceCounter++;
    }

    public int getRecvSequenceCounter() {
        return recvSequenceCounter;
    }

    public void setRecvSequenceCounter(int val) {
        recvSequenceCounter = val;
    }

    public void incRecvSequenceCounter() {
        recvSequenceCounter++;
    }

    /* --- data transmission --- */
    /**
     * function to send data to the lower layer
     */
    public synchronized byte[] transmit(int sendAddress, int receiveAddress,
            byte[] data, int startTransmitData, int transmitLength)
            throws VelnetiaBlockProtocolExcep {

        int helpLength = transmitLength;
        int sendLength = 0;
        byte[] sendPart = null;
        boolean blockswitchBit = false;
        GPBBlock recvBlock = null;

        /*
         * send the data as one block, it must not exceed the IFS length
         */
        while (helpLength > 0) {

            // A block is never split: the whole remaining length goes into one block, so the loop
            // body runs once and data longer than ifsLength is rejected.
            if (helpLength > ifsLength) {
                /* the block length is greater than the IFS length */
                throw new VelnetiaBlockProtocolExcep(Msg
                        .getString("blocktoolong_key"));
            }

            sendLength = helpLength;
            // Always false, since no further block follows.
            blockswitchBit = false;

            /* cut the exact number of bytes */
            sendPart = new byte[sendLength];

            // The offset is startTransmitData + transmitLength - helpLength, e.g. 10 + 20 - 20 =
            // 10 on the only pass.
            System.arraycopy(data, startTransmitData + transmitLength
                    - helpLength, sendPart, 0, sendLength);
            helpLength -= sendLength;

            /* generate an I-block */
            GPBBlock sendBlock = null;

            sendBlock = GPBBlockFactory.createIBlock(sendAddress,
                    receiveAddress,
                    GPBBlock.EDC_LRC, getSendSequenceCounter(),
                    blockswitchBit, sendPart);
            /* remember the sent block for a possible repetition */
            sentBlocks[getSendSequenceCounter() % 2] = sendBlock;

            // The block is stored under its sequence number mod 2 before the exchange, so an
            // R-block asking for it can be answered.
            recvBlock = internalTransmit(5, sendBlock);

            /* I-block */
            if (sendBlock.getBlockType() == 0) {
                // The send counter advances only after the exchange returns; if it throws, the
                // counter is unchanged.
                incSendSequenceCounter();
            }
        }
        return recvBlock.getDATA();
    }

    /**
     *
     * Check if there still more data to receive and return if yes
     *
     * @param data
     *            Data to check
     * @param length
     *            Length of data to check
     * @return Returns true is all block bytes are contained in the array.
     */
    protected boolean isBlockComplete(byte[] data, int length) {
        // A block is complete only when exactly 4 + LEN bytes are present; with more bytes it
        // stays incomplete.
        boolean isComplete = false;
        int blockLength = 0;

        if (data == null)
            return false;

        // a block should always contain at least the NAD, PCB & LEN (3) bytes +
        // LRC/CRC (1) byte.
        if (length < 4)
            return false;

        /* minimum length */
        blockLength = 4;

        // The LEN expression equals the unsigned byte, e.g. 0x85 gives 5 + 128 = 133, so the block
        // is 137 bytes.
        if (data.length >= 4) {
            // LEN follows the NAD and PCB bytes.
            blockLength += ((data[2] & 0x7F) + ((data[2] & 0x80) == 0x80 ? 128
                    : 0));
            if (blockLength == length)
                isComplete = true;
        }

        return isComplete;
    }

    /* counters for send/receive logic */
    private int sendSequenceCounter = 0;

    private int recvSequenceCounter = 0;

    /**
     * 32 until IFS negotiation succeeds, then 255.
     */
    private int ifsLength = 32;

    /**
     * Two slots indexed by sequence number mod 2: current and previous block.
     */
    private GPBBlock[] sentBlocks = new GPBBlock[2];

    /**
     * initialize the protocol
     *
     * @throws VelnetiaBlockProtocolExcep
     */
    private void initProtocol() throws VelnetiaBlockProtocolExcep {

        // resynchronization request
        GPBBlock resyncRequest = GPBBlockFactory.createSBlock(hostAddress,
                remoteAddress, GPBBlock.EDC_LRC,
                0, null);

        // IFS request
        GPBBlock ifsRequest = GPBBlockFactory
                .createSBlock(
                        hostAddress,
                        remoteAddress,
                        GPBBlock.EDC_LRC,
                        1,
                        new byte[] { (byte) ifsLength });

        GPBBlock result = null;
        // Each exception is traced and swallowed so the next attempt runs; after three failures
        // the method throws.
        int i;
        /* try three times */
        for (i = 0; i < 3; i++) {

            try {
                tracer.debug("initProtocol", Msg
                        .getDebugString("sendblock_key"));
                result = internalTransmit(5, resyncRequest);

                /* should be an S-block with a resynchronization response */
                if (result.getBlockType() == 192) {
                    if (result.getControlBits() == 32) {

                        // Counters are reset only after a resynchronization response, before the
                        // IFS request.
                        sendSequenceCounter = 0;
                        recvSequenceCounter = 0;

                        result = internalTransmit(5, ifsRequest);

                        /* should be an S-block with an IFS response */
                        if (result.getBlockType() == 192) {
                            if (result.getControlBits() == 33) {
                                if (result.getLEN() == 1) {
                                    // Only the response length is checked; the returned value is
                                    // not read and 255 is used.
                                    ifsLength = 255;
                                    tracer.debug("initProtocol", Msg
                                            .getDebugString("ifs_key")
                                            + ifsLength
                                            + Msg
                                                    .getDebugString("byteslength_key"));
                                    return;
                                } else
                                    tracer.error("initProtocol", Msg
                                            .getDebugString("ifsresponse_key"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                tracer.critical("initProtocol", Msg
                        .getDebugString("readerinitfailed_key"));
            }
        }

        /* no correct answer */
        throw new VelnetiaBlockProtocolExcep(Msg.getString("nocorrectanswer_key"));
    }

    /**
     * Internal function to send data to the lower layer
     *
     * @param retryCount
     *            is the number of retries
     * @param sendBlock
     *            the GPBlock to be sent
     *
     */
    protected GPBBlock internalTransmit(int retryCount,
            GPBBlock sendBlock) throws VelnetiaBlockProtocolExcep {

        /* get the receive block */
        GPBBlock recvBlock = null;

        // Each recursive call lowers the count; at zero it throws instead of sending.
        if (retryCount == 0) {
            throw new VelnetiaBlockProtocolExcep(Msg
                    .getString("tomanyretries_key"));
        }

        try {

            recvBlock = exchangeData(sendBlock);

            if (recvBlock == null)
                throw new VelnetiaBlockProtocolExcep();

            switch (recvBlock.getBlockType()) {
            case 0:
                /*
                 * I-block: data are received, so update all values and return the result
                 */
                incRecvSequenceCounter();
                return recvBlock;

            // The result of the repetition is returned after the switch.
            case 128:
                /* R-block: repeat the requested block */
                recvBlock = internalTransmit(
                        retryCount - 1,
                        sentBlocks[recvBlock
                                .getRequestedSequenceNumber() % 2]);
                break;

            case 192:
                /* S-block: ask for a wait time extension */
                if (recvBlock.getControlBits() == 3) {
                    // The reply echoes the request data and keeps the original block's addresses.
                    GPBBlock data = GPBBlockFactory.createSBlock(sendBlock
                            .getSourceAddress(), sendBlock
                            .getDestinationAddress(), GPBBlock.EDC_LRC,
                            35, recvBlock.getDATA());

                    return internalTransmit(retryCount - 1, data);

                    /* answer to a resynchronization request */
                } else if ((sendBlock.getBlockType() == 192)
                        && (sendBlock.getControlBits() == 0)
                        && (recvBlock.getControlBits() == 32))
                    return recvBlock;
                break;

            // Any other block is returned unchanged.
            default:
                break;
            }
        } catch (VelnetiaBlockProtocolExcep ex) {

            /*
             * we got an error in the protocol, so just retry after sending an
             * RBlock
             */
            GPBBlock errorBlock = GPBBlockFactory.createRBlock(hostAddress,
                    remoteAddress, GPBBlock.EDC_LRC,
                    getRecvSequenceCounter(), 1);

            recvBlock = internalTransmit(retryCount - 1, errorBlock);
        }

        return recvBlock;
    }

    /**
     * send a GPB and return a GPB
     *
     * @param sendBlock
     *            the GPBlock for the send
     * @return the received GPBlock
     * @throws VelnetiaBlockProtocolExcep
     */
    protected GPBBlock exchangeData(GPBBlock sendBlock)
            throws VelnetiaBlockProtocolExcep {

        byte[] receiveBuf = null;
        GPBBlock receiveBlock = null;
        long stopTime;

        int receiveChar = 0;
        int receiveCount = 0;
        // 260 bytes hold the largest block: 3 header bytes + 255 data + 1 check byte = 259.
        byte[] tmpBuf = new byte[260];

        try {

            comlayer.write(sendBlock.getBlock());

            stopTime = System.currentTimeMillis() + 10
                    * getBlockWaitingTime();

            while (true) {

                receiveChar = comlayer.read();

                if (receiveChar != -1) {

                    tmpBuf[receiveCount] = (byte) receiveChar;
                    receiveCount++;
                }

                // Checked after each read, so a byte arriving past the deadline still ends in a
                // timeout.
                if (System.currentTimeMillis() > stopTime) {

                    throw new VelnetiaBlockProtocolExcep(Msg
                            .getString("exchangedata_key"));

                }

                // wait for the first byte, then until the block is complete
                if ((receiveChar == -1 && receiveCount == 0)
                        || (!isBlockComplete(tmpBuf, receiveCount) && receiveCount > 0))
                    continue;
                else
                    break;
            }

            receiveBuf = new byte[receiveCount];

            System.arraycopy(tmpBuf, 0, receiveBuf, 0, receiveCount);

            receiveBlock = new GPBBlock(receiveBuf,
                    GPBBlock.EDC_LRC);

            return receiveBlock;

        } catch (Exception ex) {
            // Every failure, including timeout, becomes a protocol exception, which
            // internalTransmit answers with an R-block.
            throw new VelnetiaBlockProtocolExcep(Msg
                    .getString("internaltransmit_key")
                    + ex.getMessage());
        }
    }
}
