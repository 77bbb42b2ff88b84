/*
 * Builds Velnetia card terminals for an OCF CardTerminalRegistry from a configuration array of
 * terminal name, reader type and port. createCardTerminals matches the reader type and port prefix
 * against READER_TABLE. It then stacks a serial communication layer, a block protocol layer on top
 * of it, and a GemCoreFamily function layer over both. Finally it registers a UI terminal or a
 * plain terminal, built with the slot, SAM and chip values of the matched row. The tracer and
 * message handler are created again at the start of each call. The layers pass between steps
 * through instance fields, so each call overwrites the previous ones.
 */
package com.velnetia.opencard.terminal;

import java.util.MissingResourceException;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;
import opencard.core.util.Tracer;

/**
 * OCF creates factories through the public no-argument constructor and calls createCardTerminals
 * for a configured terminal entry. The VelnetiaConstant interface brings in the shared debug flag.
 */
public class VelnetiaCardTerminalFactory
    implements CardTerminalFactory, VelnetiaConstant
{

    public VelnetiaCardTerminalFactory()
    {
    }

    public void createCardTerminals(CardTerminalRegistry ctr, String terminalInfo[])
        throws TerminalInitException, CardTerminalException
    {
        // Setup failures abort creation. A missing resource becomes TerminalInitException.
        try
        {
            // tracer is static, so each call replaces it for every instance of the factory.
            tracer = new Tracer(VelnetiaCardTerminalFactory.class);
            // If either constructor throws MissingResourceException, the catch below rethrows it
            // as TerminalInitException with the same message.
            msg = new ResourceHandler();
        }
        catch(MissingResourceException e)
        {
            throw new TerminalInitException(e.getMessage());
        }
        int Readerindex = 0;
        // -1 means no READER_TABLE row has matched yet.
        int Reader = -1;
        if(terminalInfo.length < 2)
            throw new TerminalInitException(msg.getString("need2param_key"));
        // A row matches when READER_NAMES at its column 0 equals terminalInfo[1] exactly and its
        // chip column 3 is 0 or 1. Its port must then fit its communication type: "COM" or "/dev/"
        // for type 0, "USB" for type 2. The checks are case-sensitive prefix tests, and the first
        // matching row wins. Example: {"t", "GCR410", "/dev/ttyS0"} matches the row {4, 1, 0, 0,
        // 0, 0, 0}, because READER_NAMES[4] is "GCR410" and the row has chip 0 and type 0, so
        // Reader becomes that row's index. "com1" would match no row.
        for(Readerindex = 0; Readerindex < READER_TABLE.length; Readerindex++)
            if(terminalInfo[1].equals(READER_NAMES[READER_TABLE[Readerindex][0]]) && (READER_TABLE[Readerindex][3] == 0 || READER_TABLE[Readerindex][3] == 1))
                if((terminalInfo[2].regionMatches(0, COM_PREFIX, 0, COM_PREFIX.length()) || terminalInfo[2].regionMatches(0, DEV_PREFIX, 0, DEV_PREFIX.length())) && READER_TABLE[Readerindex][4] == 0)
                {
                    Reader = Readerindex;
                    tracer.debug("velnetia card terminal factory", msg.getDebugString("foundreader_key"));
                    break;
                }
                else
                if(terminalInfo[2].regionMatches(0, USB_PREFIX, 0, USB_PREFIX.length()) && READER_TABLE[Readerindex][4] == 2)
                {
                    Reader = Readerindex;
                    tracer.debug("velnetia card terminal factory", msg.getDebugString("foundreader_key"));
                    break;
                }

        // From here on, Reader indexes the matched row.
        if(Reader != -1)
        {
            // Once a reader is found, the array must have exactly three entries: name, type and
            // port.
            if(terminalInfo.length != 3)
                throw new TerminalInitException(msg.getDebugString("factoryneeds_key"));
            // Any exception while building the layers, including the CardTerminalExceptions thrown
            // inside, becomes a TerminalInitException with the typeunknow text and the terminal
            // name. The original message is lost.
            try
            {
                // Column 4 picks the communication layer. Type 0 opens SerialComm on the port in
                // terminalInfo[2]; type 2 (USB) and every other value fail.
                if(READER_TABLE[Reader][4] == 0)
                {
                    tracer.debug("velnetia card terminal factory", msg.getDebugString("initserial_key"));
                    com_Layer = new SerialComm(terminalInfo[0], terminalInfo[2], msg);
                } else
                if(READER_TABLE[Reader][4] == 2)
                {
                    tracer.debug("velnetia card terminal factory", msg.getDebugString("initusb_key"));
                    throw new CardTerminalException(msg.getString("notimplementedyet_key"));
                } else
                {
                    throw new CardTerminalException(msg.getString("notimplementedyet_key"));
                }
                // Column 5 picks the protocol layer, and type 0 puts VelnetiaBlockProtocol on top
                // of com_Layer. In the current table, type 2 appears only in the row whose
                // communication type 2 has already thrown above.
                if(READER_TABLE[Reader][5] == 0)
                {
                    tracer.debug("velnetia card terminal factory", msg.getDebugString("instantiatesgpb_key"));
                    protocol_Layer = new VelnetiaBlockProtocol(com_Layer, msg);
                } else
                if(READER_TABLE[Reader][5] == 2)
                {
                    tracer.debug("velnetia card terminal factory", msg.getDebugString("instantiatesgpb_key"));
                } else
                if(READER_TABLE[Reader][5] == 1)
                {
                    throw new CardTerminalException(msg.getString("notimplementedyet_key"));
                } else
                {
                    throw new CardTerminalException(msg.getString("notimplementedyet_key"));
                }
                // Column 3 indexes CHIPNAMELIST. The scan accepts only 0 ("GemCore") and 1
                // ("OROS"), so every matched row reaches GemCoreFamily, which gets both lower
                // layers.
                if(CHIPNAMELIST[READER_TABLE[Reader][3]].equals("GemCore") || CHIPNAMELIST[READER_TABLE[Reader][3]].equals("OROS"))
                {
                    tracer.debug("velnetia card terminal factory", msg.getDebugString("instantiatesgemcore_key"));
                    fct_Layer = new GemCoreFamily(com_Layer, protocol_Layer, msg);
                } else
                {
                    throw new CardTerminalException(msg.getString("notimplementedyet_key"));
                }
            }
            catch(Exception e)
            {
                throw new TerminalInitException(msg.getString("typeunknow_key") + terminalInfo[0]);
            }
            // Example: {"t", "GCR500", "COM1"} matches row {6, 1, 1, 1, 0, 0, 1}. That gives slot
            // 1, SAM 1 and chip "OROS", and because column 6 is 1, a Velnetia_UI_CardTerminal.
            // Column 6 values 0 and 3 both give the plain VelnetiaCardTerminal.
            if(READER_TABLE[Reader][6] == 1)
                ctr.add(new Velnetia_UI_CardTerminal(terminalInfo[0], terminalInfo[1], terminalInfo[2], READER_TABLE[Reader][1], READER_TABLE[Reader][2], CHIPNAMELIST[READER_TABLE[Reader][3]], READER_TABLE[Reader][6], fct_Layer, msg));
            else
                ctr.add(new VelnetiaCardTerminal(terminalInfo[0], terminalInfo[1], terminalInfo[2], READER_TABLE[Reader][1], READER_TABLE[Reader][2], CHIPNAMELIST[READER_TABLE[Reader][3]], READER_TABLE[Reader][6], fct_Layer, msg));
            // Exactly one terminal is added for each successful call.
            return;
        } else
        {
            // No row matched the reader type and port prefix.
            throw new TerminalInitException(msg.getString("typeunknow_key") + terminalInfo[0]);
        }
    }

    /**
     * The factory holds no resources of its own, so open and close have nothing to do.
     */
    public void open()
        throws CardTerminalException
    {
    }

    public void close()
        throws CardTerminalException
    {
    }

    /**
     * Shared by every factory instance and reassigned on each createCardTerminals call.
     */
    private static Tracer tracer = null;
    /**
     * The port in terminalInfo[2] is tested against these prefixes from its first character,
     * case-sensitively.
     */
    private static final String COM_PREFIX = "COM";
    private static final String DEV_PREFIX = "/dev/";
    private static final String USB_PREFIX = "USB";
    private static final int CONST_1 = 1;
    private static final int CONST_2 = 2;
    private static final int CONST_3 = 0;
    private static final int CONST_4 = 0;
    private static final int CONST_5 = 0;
    private static final int CONST_6 = 1;
    private static final int CONST_7 = 2;
    private static final int CONST_8 = 0;
    private static final int CONST_9 = 1;
    private static final int CONST_10 = 2;
    private static final int CONST_11 = 0;
    private static final int CONST_12 = 1;
    private static final int CONST_13 = 2;
    private static final int CONST_14 = 0;
    private static final int CONST_15 = 1;
    private static final int CONST_16 = 2;
    private static final int CONST_17 = 3;
    private static final int CONST_18 = 4;
    private static final int CONST_19 = 5;
    private static final int CONST_20 = 6;
    private static final int CONST_21 = 7;
    private static final int CONST_22 = 8;
    private static final int CONST_23 = 9;
    private static final int CONST_24 = 10;
    private static final int CONST_25 = 11;
    private static final int CONST_26 = 12;
    private static final int CONST_27 = 13;
    private static final int CONST_28 = 14;
    private static final int CONST_29 = 15;
    private static final int CONST_30 = 16;
    private static final int CONST_31 = 17;
    private static final int CONST_32 = 18;
    private static final int CONST_33 = 19;
    private static final int CONST_34 = 20;
    private static final int CONST_35 = 21;
    private static final int CONST_36 = 22;
    private static final int CONST_37 = 23;
    private static final int CONST_38 = 24;
    private static final int CONST_39 = 25;
    private static final int CONST_40 = 26;
    private static final int CONST_41 = 27;
    private static final int CONST_42 = 28;
    private static final int CONST_43 = 29;
    private static final int CONST_44 = 30;
    private static final int CONST_45 = 31;
    private static final int CONST_46 = 32;
    private static final int CONST_47 = 33;
    private static final int CONST_48 = 34;
    private static final int CONST_49 = 35;
    private static final int CONST_50 = 36;
    private static final int CONST_51 = 37;
    private static final int CONST_52 = 38;
    private static final int CONST_53 = 39;
    private static final int CONST_54 = 40;
    private static final int CONST_55 = 41;
    private static final int CONST_56 = 42;
    private static final int CONST_57 = 43;
    private static final int CONST_58 = 44;
    /**
     * Indexed by READER_TABLE column 3. The chosen name is passed on to the terminal constructor.
     */
    public static final String CHIPNAMELIST[] = {
        "GemCore", "OROS", "NewCore"
    };
    /**
     * The position of each name is the reader id stored in READER_TABLE column 0. Inserting or
     * reordering names shifts which row refers to which reader.
     */
    private static final String READER_NAMES[] = {
        "EPAD500", "EPAD500-MS0", "EPAD500-MS2", "GCR400", "GCR410", "GCR410P", "GCR500", "GCR500-ECM", "GCR500-MS0", "GCR500-MS2", 
        "GCR500-MS4", "GCR700", "GCR700-MUB", "GCR700-MS0", "GCR700-MS2", "GCR700-MS4", "GCR800", "GCR800-MS0", "GCR800-MS2", "GCR800-MS4", 
        "GCI400", "GCI410", "GCI500", "GCI500-MS0", "GCI500-MS2", "GCI500-MS4", "GCI400-MS4", "GemPC410", "GemSelf500", "GemSelf500-ECM", 
        "GemSelf500-MS0", "GemSelf500-MS2", "GemSelf500-MS4", "GemSelf700", "GemSelf700-MUB", "GemSelf700-MS0", "GemSelf700-MS2", "GemSelf700-MS4", "GemSelf800", "GemSelf800-MS0", 
        "GemSelf800-MS2", "GemSelf800-MS4", "GemPC430", "GemSelf430", "GCR415"
    };
    private static final int CONST_59 = 0;
    private static final int CONST_60 = 1;
    private static final int CONST_61 = 2;
    private static final int CONST_62 = 3;
    private static final int CONST_63 = 4;
    private static final int CONST_64 = 5;
    private static final int CONST_65 = 6;
    // Each row: reader name index, slot and SAM values, chip name index,
    // communication type, protocol type, reader support flag.
    private static final byte READER_TABLE[][] = {
        {
            0, 1, 0, 0, 0, 0, 3
        }, {
            1, 1, 0, 0, 0, 0, 3
        }, {
            2, 1, 2, 0, 0, 0, 3
        }, {
            3, 1, 0, 1, 0, 0, 0
        }, {
            4, 1, 0, 0, 0, 0, 0
        }, {
            5, 1, 0, 0, 0, 0, 0
        }, {
            6, 1, 1, 1, 0, 0, 1
        }, {
            7, 1, 2, 0, 0, 0, 1
        }, {
            8, 1, 0, 0, 0, 0, 1
        }, {
            9, 1, 2, 0, 0, 0, 1
        }, 
        {
            10, 1, 4, 0, 0, 0, 1
        }, {
            11, 2, 0, 0, 0, 0, 1
        }, {
            12, 2, 0, 0, 0, 0, 1
        }, {
            13, 2, 0, 0, 0, 0, 1
        }, {
            14, 2, 2, 0, 0, 0, 1
        }, {
            15, 2, 4, 0, 0, 0, 1
        }, {
            16, 2, 0, 0, 0, 0, 1
        }, {
            17, 2, 0, 0, 0, 0, 1
        }, {
            18, 2, 2, 0, 0, 0, 1
        }, {
            19, 2, 4, 0, 0, 0, 1
        }, 
        {
            20, 1, 0, 1, 0, 0, 0
        }, {
            21, 1, 0, 0, 0, 0, 0
        }, {
            22, 1, 1, 0, 0, 0, 0
        }, {
            23, 1, 0, 0, 0, 0, 0
        }, {
            24, 1, 2, 0, 0, 0, 1
        }, {
            25, 1, 4, 0, 0, 0, 1
        }, {
            26, 1, 4, 0, 0, 0, 0
        }, {
            27, 1, 0, 0, 0, 0, 0
        }, {
            28, 1, 1, 1, 0, 0, 1
        }, {
            29, 1, 2, 0, 0, 0, 1
        }, 
        {
            30, 1, 0, 0, 0, 0, 1
        }, {
            31, 1, 2, 0, 0, 0, 1
        }, {
            32, 1, 4, 0, 0, 0, 1
        }, {
            33, 2, 0, 0, 0, 0, 1
        }, {
            34, 2, 0, 0, 0, 0, 1
        }, {
            35, 2, 0, 0, 0, 0, 1
        }, {
            36, 2, 2, 0, 0, 0, 1
        }, {
            37, 2, 4, 0, 0, 0, 1
        }, {
            38, 2, 0, 0, 0, 0, 1
        }, {
            39, 2, 0, 0, 0, 0, 1
        }, 
        {
            40, 2, 2, 0, 0, 0, 1
        }, {
            41, 2, 4, 0, 0, 0, 1
        }, {
            42, 1, 0, 0, 2, 2, 1
        }, {
            44, 1, 0, 0, 0, 0, 0
        }
    };
    /**
     * Created fresh in each createCardTerminals call and handed to every layer and terminal built
     * in that call.
     */
    protected ResourceHandler msg;
    /**
     * Layer chain of the last terminal built, in creation order communication, protocol, function.
     * Only fct_Layer reaches the terminal directly.
     */
    ProtocolLayer protocol_Layer;
    CommunicationLayer com_Layer;
    FunctionLayer fct_Layer;

}
