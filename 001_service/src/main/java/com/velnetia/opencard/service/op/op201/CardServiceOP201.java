/*
 * Builds the data fields of card-management commands for installing applications, announcing and
 * loading a load file, and setting status. Each method sends its bytes through the inherited
 * sendCommandAPDU and wraps the returned status word in a result object. The install and load
 * methods size their byte array first from the same fields they then copy in, so the size and copy
 * code must change together. The two install methods write through the shared _current cursor via
 * fill, while installForLoad and loadFirstBlock use a local offset. Only setStatus takes its MAC
 * and encryption flags from the session built in the constructor; the other methods send with both
 * flags off.
 */
package com.velnetia.opencard.service.op.op201;

import com.velnetia.opencard.service.op.CardServiceOPCore;
import com.velnetia.opencard.service.op.CardServiceOPException;
import com.velnetia.opencard.service.op.InstallApplicationResult;
import com.velnetia.opencard.service.op.InstallForLoadResult;
import com.velnetia.opencard.service.op.LoadFileResult;
import com.velnetia.opencard.service.op.OPCardManagerConstants;
import com.velnetia.opencard.service.op.OPSecuritySession;
import com.velnetia.opencard.service.op.Result;
import com.velnetia.opencard.service.op.SetStatusResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;
import opencard.opt.applet.AppletID;

/**
 * Abstract, so a subclass supplies whatever CardServiceOPCore leaves open. The implemented
 * constants interface supplies the class and instruction bytes used in every command here.
 */
public abstract class CardServiceOP201 extends CardServiceOPCore
    implements OPCardManagerConstants
{

    /**
     * Assigned once in the static block at the end of the class, so it is set before any instance
     * method calls debug.
     */
    private static Tracer ctracer;

    /**
     * setStatus reads its isMacing and isCrypted flags from the session object created here.
     */
    public CardServiceOP201()
    {
        session = new OPSecuritySession();
    }

    /**
     * A new array is built on every call, so a caller may change the returned bytes without
     * affecting later calls.
     */
    public static byte[] getAidSearchCriteria()
    {
        byte criteria[] = {
            0x4F, 0
        };
        return criteria;
    }

    /**
     * The caller's byte is placed last, after a length byte of 1, giving four bytes in total; a
     * new array is returned on each call.
     */
    public static byte[] getLifeCycleSearchCriteria(byte lifeCycle)
    {
        byte criteria[] = {
            (byte)0x9F, 0x70, 0x01, lifeCycle
        };
        return criteria;
    }

    /**
     * An instance AID is required: if it is null, nothing is sent and a CardServiceOPException is
     * thrown. The load file, module, privileges, parameters and token may each be null, and each
     * null value is counted as zero bytes. Only the parameter bytes from appParams, the C6/C7/C8
     * values and extraParams are built here. An empty array is handled the same way as null.
     */
    public InstallApplicationResult installApplication(AppletID moduleAid, AppletID instanceAid, AppletID loadFileAid, byte privileges[], byte appParams[], byte tagC6Value[], byte tagC7Value[], byte tagC8Value[], 
            byte extraParams[], byte token[], boolean selectable, byte reserved[])
        throws CardTerminalException, CardServiceOPException
    {
        ctracer.debug("<installApplication>", "enter");
        boolean macing = false;
        boolean crypted = false;
        // p1 starts at 4 and gains bit 8 when selectable, so a selectable install sends 0x0C.
        byte p1 = 4;
        if(selectable)
            p1 |= 8;
        int p2 = 0;
        byte loadFileAidBytes[] = null;
        if(loadFileAid != null)
            loadFileAidBytes = loadFileAid.getBytes();
        byte moduleAidBytes[] = null;
        if(moduleAid != null)
            moduleAidBytes = moduleAid.getBytes();
        if(instanceAid != null)
        {
            byte instanceAidBytes[] = instanceAid.getBytes();
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            try
            {
                // Application parameters go first as a C9 tag-length-value group. Each length is a
                // single byte taken from the array length.
                if(appParams != null && appParams.length > 0)
                {
                    params.write(0xC9);
                    params.write(appParams.length);
                    params.write(appParams);
                }
                ByteArrayOutputStream systemParams = new ByteArrayOutputStream();
                if(tagC6Value != null && tagC6Value.length > 0)
                {
                    systemParams.write(0xC6);
                    systemParams.write(tagC6Value.length);
                    systemParams.write(tagC6Value);
                }
                if(tagC7Value != null && tagC7Value.length > 0)
                {
                    systemParams.write(0xC7);
                    systemParams.write(tagC7Value.length);
                    systemParams.write(tagC7Value);
                }
                if(tagC8Value != null && tagC8Value.length > 0)
                {
                    systemParams.write(0xC8);
                    systemParams.write(tagC8Value.length);
                    systemParams.write(tagC8Value);
                }
                // system parameters are wrapped in an EF template only when present
                if(systemParams.size() > 0)
                {
                    params.write(0xEF);
                    params.write(systemParams.size());
                    params.write(systemParams.toByteArray());
                }
                // extraParams is appended as raw bytes with no tag or length, after the EF group.
                if(extraParams != null && extraParams.length > 0)
                    params.write(extraParams);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.out.println(e.getMessage());
            }
            byte paramBytes[] = params.toByteArray();
            // Each of the six fields counts as one length byte plus its contents. For example, a
            // 5-byte instance AID with every other field null or empty gives 6 + 5 = 11.
            int length = 1 + (loadFileAidBytes != null ? loadFileAidBytes.length : 0) + 1 + (moduleAidBytes != null ? moduleAidBytes.length : 0) + 1 + instanceAidBytes.length + 1 + (privileges != null ? privileges.length : 0) + 1 + (paramBytes != null ? paramBytes.length : 0) + 1 + (token != null ? token.length : 0);
            byte data[] = new byte[length];
            // Resetting the shared cursor here makes the six fill calls start at the front of
            // data. They run in the same order as the terms in length.
            _current = 0;
            fill(data, loadFileAidBytes);
            fill(data, moduleAidBytes);
            fill(data, instanceAidBytes);
            fill(data, privileges);
            fill(data, paramBytes);
            fill(data, token);
            ResponseAPDU response = sendCommandAPDU(macing, crypted, OP_APDU_CLA_NO_SECURE, OP_APDU_INS_INSTALL, p1, (byte)p2, length, data, 0, "InstallApplication");
            // A missing response and a missing instance AID raise different message keys (.2 and
            // .1), so a caller can tell the two failures apart.
            if(response == null)
            {
                Result result = new InstallApplicationResult("CardServiceOPCardManagerCore.installApplication.2");
                throw new CardServiceOPException(result.getResultMessage());
            } else
            {
                return new InstallApplicationResult(response.sw());
            }
        } else
        {
            Result result = new InstallApplicationResult("CardServiceOPCardManagerCore.installApplication.1");
            throw new CardServiceOPException(result.getResultMessage());
        }
    }

    /**
     * Same command and field layout as installApplication, but the parameter block always contains
     * an EF group holding C8, C7 and CA, followed by a C9 group. Each group is present even when
     * its input is absent, in which case it carries zeros or a zero length. There is no
     * extraParams field. When withToolkitParams is true, accessDomain, menuPositions and menuIds
     * must be non-null, because their lengths are read directly.
     */
    public InstallApplicationResult installApplicationGSM(AppletID moduleAid, AppletID instanceAid, AppletID loadFileAid, byte privileges[], byte tagC8Value[], byte tagC7Value[], boolean withToolkitParams, 
            byte accessDomain[], byte menuPositions[], byte menuIds[], byte priority, byte maxTimers, byte maxTextLength, byte maxMenuEntries, 
            byte appParams[], byte token[], boolean selectable, byte reserved[])
        throws CardTerminalException, CardServiceOPException
    {
        ctracer.debug("<installApplicationGSM>", "enter");
        boolean macing = false;
        boolean crypted = false;
        byte p1 = 4;
        if(selectable)
            p1 |= 8;
        int p2 = 0;
        byte loadFileAidBytes[] = null;
        if(loadFileAid != null)
            loadFileAidBytes = loadFileAid.getBytes();
        byte moduleAidBytes[] = null;
        if(moduleAid != null)
            moduleAidBytes = moduleAid.getBytes();
        if(instanceAid != null)
        {
            byte instanceAidBytes[] = instanceAid.getBytes();
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            try
            {
                ByteArrayOutputStream systemParams = new ByteArrayOutputStream();
                // C8 and C7 are always sent as two-byte values, left-padded or zeroed
                if(tagC8Value != null && tagC8Value.length > 0)
                {
                    systemParams.write(0xC8);
                    systemParams.write(2);
                    if(tagC8Value.length == 1)
                        systemParams.write(0);
                    systemParams.write(tagC8Value);
                } else
                {
                    systemParams.write(0xC8);
                    systemParams.write(2);
                    systemParams.write(0);
                    systemParams.write(0);
                }
                if(tagC7Value != null && tagC7Value.length > 0)
                {
                    systemParams.write(0xC7);
                    systemParams.write(2);
                    if(tagC7Value.length == 1)
                        systemParams.write(0);
                    systemParams.write(tagC7Value);
                } else
                {
                    systemParams.write(0xC7);
                    systemParams.write(2);
                    systemParams.write(0);
                    systemParams.write(0);
                }
                ByteArrayOutputStream toolkitParams = new ByteArrayOutputStream();
                // The toolkit block is the access-domain length and bytes, then priority,
                // maxTimers, maxTextLength and maxMenuEntries, then one position/id pair per menu
                // position. For example, a 1-byte access domain and two positions give 1 + 1 + 4 +
                // 4 = 10 bytes.
                if(withToolkitParams)
                {
                    toolkitParams.write(accessDomain.length);
                    toolkitParams.write(accessDomain);
                    toolkitParams.write(priority);
                    toolkitParams.write(maxTimers);
                    toolkitParams.write(maxTextLength);
                    toolkitParams.write(maxMenuEntries);
                    for(int index = 0; index < menuPositions.length; index++)
                    {
                        toolkitParams.write(menuPositions[index]);
                        // If menuIds is shorter than menuPositions, the missing ids are sent as 0,
                        // so every position still yields two bytes.
                        if(menuIds.length > index)
                            toolkitParams.write(menuIds[index]);
                        else
                            toolkitParams.write(0);
                    }

                }
                // CA is written even without toolkit data, as CA 00. With no inputs at all,
                // systemParams is C8 02 00 00 C7 02 00 00 CA 00, which is 10 bytes.
                if(toolkitParams.size() > 0)
                {
                    systemParams.write(0xCA);
                    systemParams.write(toolkitParams.size());
                    systemParams.write(toolkitParams.toByteArray());
                } else
                {
                    systemParams.write(0xCA);
                    systemParams.write(0);
                }
                // Here EF comes before C9, the reverse of installApplication. With no inputs,
                // params is EF 0A plus those 10 bytes plus C9 00, which is 14 bytes.
                params.write(0xEF);
                params.write(systemParams.size());
                params.write(systemParams.toByteArray());
                if(appParams != null && appParams.length > 0)
                {
                    params.write(0xC9);
                    params.write(appParams.length);
                    params.write(appParams);
                } else
                {
                    params.write(0xC9);
                    params.write(0);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.out.println(e.getMessage());
            }
            byte paramBytes[] = params.toByteArray();
            int length = 1 + (loadFileAidBytes != null ? loadFileAidBytes.length : 0) + 1 + (moduleAidBytes != null ? moduleAidBytes.length : 0) + 1 + instanceAidBytes.length + 1 + (privileges != null ? privileges.length : 0) + 1 + (paramBytes != null ? paramBytes.length : 0) + 1 + (token != null ? token.length : 0);
            byte data[] = new byte[length];
            // Same cursor reset as in installApplication, which keeps the fill order matched to
            // the length terms.
            _current = 0;
            fill(data, loadFileAidBytes);
            fill(data, moduleAidBytes);
            fill(data, instanceAidBytes);
            fill(data, privileges);
            fill(data, paramBytes);
            fill(data, token);
            ResponseAPDU response = sendCommandAPDU(macing, crypted, OP_APDU_CLA_NO_SECURE, OP_APDU_INS_INSTALL, p1, (byte)p2, length, data, 0, "InstallApplication");
            if(response == null)
            {
                Result result = new InstallApplicationResult("CardServiceOPCardManagerCore.installApplication.2");
                throw new CardServiceOPException(result.getResultMessage());
            } else
            {
                return new InstallApplicationResult(response.sw());
            }
        } else
        {
            Result result = new InstallApplicationResult("CardServiceOPCardManagerCore.installApplication.1");
            throw new CardServiceOPException(result.getResultMessage());
        }
    }

    /**
     * Uses p1 = 2 with the same install instruction. loadFileAid must be non-null, because
     * getBytes is called on it directly. The other inputs may be null.
     */
    public InstallForLoadResult installForLoad(AppletID loadFileAid, AppletID securityDomainAid, byte loadParams[], byte loadToken[], byte hash[])
        throws CardTerminalException, CardServiceOPException
    {
        ctracer.debug("<installForLoad>", "enter");
        boolean macing = false;
        boolean crypted = false;
        int p1 = 2;
        int p2 = 0;
        byte loadFileAidBytes[] = loadFileAid.getBytes();
        byte securityDomainAidBytes[];
        if(securityDomainAid == null)
            securityDomainAidBytes = null;
        else
            securityDomainAidBytes = securityDomainAid.getBytes();
        // Five length-prefixed fields are counted. For example, a 7-byte load file AID with
        // everything else null gives 5 + 7 = 12 bytes.
        int length = 1 + loadFileAidBytes.length + 1 + (securityDomainAidBytes != null ? securityDomainAidBytes.length : 0) + 1 + (hash != null ? hash.length : 0) + 1 + (loadParams != null ? loadParams.length : 0) + 1 + (loadToken != null ? loadToken.length : 0);
        byte data[] = new byte[length];
        int offset = 0;
        // Fields are copied in the order load file AID, security domain AID, hash, load
        // parameters, token. This matches the terms of length, with the hash before the
        // parameters. Each null field is written as a single 0 length byte.
        data[offset++] = (byte)loadFileAidBytes.length;
        System.arraycopy(loadFileAidBytes, 0, data, offset, loadFileAidBytes.length);
        offset += loadFileAidBytes.length;
        if(securityDomainAidBytes != null)
        {
            data[offset++] = (byte)securityDomainAidBytes.length;
            System.arraycopy(securityDomainAidBytes, 0, data, offset, securityDomainAidBytes.length);
            offset += securityDomainAidBytes.length;
        } else
        {
            data[offset++] = 0;
        }
        if(hash != null)
        {
            data[offset++] = (byte)hash.length;
            System.arraycopy(hash, 0, data, offset, hash.length);
            offset += hash.length;
        } else
        {
            data[offset++] = 0;
        }
        if(loadParams != null)
        {
            data[offset++] = (byte)loadParams.length;
            System.arraycopy(loadParams, 0, data, offset, loadParams.length);
            offset += loadParams.length;
        } else
        {
            data[offset++] = 0;
        }
        if(loadToken != null)
        {
            data[offset++] = (byte)loadToken.length;
            System.arraycopy(loadToken, 0, data, offset, loadToken.length);
            offset += loadToken.length;
        } else
        {
            data[offset++] = 0;
        }
        // Uses the label Install for load and the .2 message key when no response arrives.
        ResponseAPDU response = sendCommandAPDU(macing, crypted, OP_APDU_CLA_NO_SECURE, OP_APDU_INS_INSTALL, (byte)p1, (byte)p2, length, data, 0, "Install for load");
        if(response == null)
        {
            Result result = new InstallForLoadResult("CardServiceOPCardManagerCore.InstallForLoad.2");
            throw new CardServiceOPException(result.getResultMessage());
        } else
        {
            return new InstallForLoadResult(response.sw());
        }
    }

    /**
     * Builds only the first block: a C4 header giving the whole file's length, then headerData,
     * then blockData, each of which may be null. Any later blocks are not built by this method.
     */
    public LoadFileResult loadFirstBlock(int blockNumber, boolean lastBlock, byte headerData[], byte blockData[], int fileLength)
        throws CardTerminalException, CardServiceOPException
    {
        ctracer.debug("<loadFile>", "enter");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte header[];
        boolean macing;
        boolean crypted;
        int p1;
        try
        {
            // C4 tag followed by the BER-encoded length of the load file
            out.writeByte(0xC4);
            // The number of length bytes depends on the size. A zero size is the single byte 0x80.
            // Below 128, 0x81 plus one byte, so 100 gives C4 81 64. Below 32768, 0x82 plus two
            // bytes, so 300 gives C4 82 01 2C. Below 0x800000, 0x83 plus three bytes.
            if(fileLength == 0)
                out.writeByte(0x80);
            else
            if(fileLength < 128)
            {
                out.writeByte(0x81);
                out.writeByte(fileLength);
            } else
            if(fileLength < 32768)
            {
                out.writeByte(0x82);
                out.writeByte(fileLength >> 8 & 0xff);
                out.writeByte(fileLength & 0xff);
            } else
            if(fileLength < 0x800000)
            {
                out.writeByte(0x83);
                out.writeByte(fileLength >> 16 & 0xff);
                out.writeByte(fileLength >> 8 & 0xff);
                out.writeByte(fileLength & 0xff);
            }
            // The streams only write to memory, so an IOException here is unlikely. If one occurs,
            // it is rethrown as a CardServiceOPException carrying the original exception's text.
            out.flush();
            out.close();
            header = bytes.toByteArray();
            bytes.close();
            macing = false;
            crypted = false;
            // Setting 0x80 in p1 marks the final block. Every other block is sent with p1 = 0.
            p1 = lastBlock ? 0x80 : 0;
        }
        catch(IOException e)
        {
            throw new CardServiceOPException((new StringBuffer("Error to build the first block:")).append(e).toString());
        }
        // Only the low eight bits of the block number are sent, so block 257 goes out as 0x01.
        byte p2 = (byte)(blockNumber & 0xff);
        // The header always comes first, followed by headerData and then blockData. For example, a
        // 4-byte header, 20 bytes of headerData and 100 of blockData give 124.
        int length = (headerData == null ? 0 : headerData.length) + (blockData == null ? 0 : blockData.length) + header.length;
        byte data[] = new byte[length];
        int offset = 0;
        System.arraycopy(header, 0, data, offset, header.length);
        offset += header.length;
        if(headerData != null)
        {
            System.arraycopy(headerData, 0, data, offset, headerData.length);
            offset += headerData.length;
        }
        if(blockData != null)
        {
            System.arraycopy(blockData, 0, data, offset, blockData.length);
            offset += blockData.length;
        }
        // The argument after data is 0 for the last block and -1 for every other block.
        ResponseAPDU response = sendCommandAPDU(macing, crypted, OP_APDU_CLA_NO_SECURE, OP_APDU_INS_LOAD, (byte)p1, p2, length, data, lastBlock ? 0 : -1, "Load File");
        if(response == null)
        {
            Result result = new LoadFileResult("CardServiceOPCardManagerCore.loadFile.2");
            throw new CardServiceOPException(result.getResultMessage());
        } else
        {
            return new LoadFileResult(response.sw());
        }
    }

    /**
     * aid must be non-null. The data field is its bytes followed by any extraData. statusType and
     * state are cast to bytes for p1 and p2, so only their low eight bits are sent.
     */
    public SetStatusResult setStatus(int statusType, int state, AppletID aid, byte extraData[])
        throws CardTerminalException, CardServiceOPException
    {
        ctracer.debug("<setStatus>", "enter");
        // Unlike the other commands here, the MAC and encryption flags come from the session
        // created in the constructor.
        boolean macing = session.isMacing();
        boolean crypted = session.isCrypted();
        byte p1 = (byte)statusType;
        byte p2 = (byte)state;
        int extraLength = 0;
        if(extraData != null)
            extraLength = extraData.length;
        int length = aid.getBytes().length + extraLength;
        byte data[] = new byte[length];
        System.arraycopy(aid.getBytes(), 0, data, 0, aid.getBytes().length);
        if(extraData != null)
            System.arraycopy(extraData, 0, data, aid.getBytes().length, extraData.length);
        ResponseAPDU response = sendCommandAPDU(macing, crypted, OP_APDU_CLA_NO_SECURE, OP_APDU_INS_SET_STATUS, p1, p2, length, data, 0, "Set Status");
        // This failure uses a literal message instead of a result object's message key.
        if(response == null)
        {
            throw new CardServiceOPException("null response apdu");
        } else
        {
            return new SetStatusResult(response.sw());
        }
    }

    /**
     * The tracer is keyed to CardServiceOPCore, not to this class, so debug output from here is
     * attributed to the core class.
     */
    static 
    {
        ctracer = new Tracer(CardServiceOPCore.class);
    }
}
