/*
 * Builds Open Platform card-manager commands (INSTALL, LOAD, SET STATUS and a fixed clean command)
 * and sends them through the inherited sendCommandAPDU, turning each response status word into a
 * result object. Each command method sets CLA, INS, P1 and P2, packs its arguments into one data
 * array, sends it, and throws CardServiceOPException when no response comes back. Every command
 * except setStatus goes out with MAC and encryption turned off. setStatus reads both flags from
 * the security session that the constructor creates. Two static helpers build the TLV search
 * criteria used in the data field of GET STATUS.
 */
package com.velnetia.opencard.service.op.op200;

import com.velnetia.opencard.service.op.CardServiceOPCore;
import com.velnetia.opencard.service.op.CardServiceOPException;
import com.velnetia.opencard.service.op.InstallApplicationResult;
import com.velnetia.opencard.service.op.InstallForLoadResult;
import com.velnetia.opencard.service.op.LoadFileResult;
import com.velnetia.opencard.service.op.OPCardManagerConstants;
import com.velnetia.opencard.service.op.OPSecuritySession;
import com.velnetia.opencard.service.op.Result;
import com.velnetia.opencard.service.op.SetStatusResult;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;
import opencard.opt.applet.AppletID;

/**
 * Uses sendCommandAPDU, sendBytesAPDU, warmReset, fill, session and the _current cursor without
 * declaring them, so it depends on CardServiceOPCore for them.
 */
public abstract class CardServiceOP200
        extends CardServiceOPCore
        implements OPCardManagerConstants {

	public CardServiceOP200() {
		// Each instance gets its own session, which setStatus reads for its secure-messaging
		// flags.
		session = new OPSecuritySession();
	}

	/**
	 * Static, so one tracer serves all instances, and each public command logs "enter" through it.
	 */
	private static Tracer ctracer =
		new Tracer(CardServiceOP200.class);

	/**
	 * Sends the card-specific clean command and then performs a warm reset
	 * so that the terminal is still usable afterwards.
	 */
	public void cleanCard()
	throws CardTerminalException {
		ctracer.debug("<cleanCard>", "enter");
		try {
			// The command is four header bytes with no data field.
			byte[] cleanCommand = new byte[4];

			/* send the magic APDU */
			cleanCommand[0] = (byte) 0x80;
			cleanCommand[1] = 0x0E;
			cleanCommand[2] = 0x00;
			cleanCommand[3] = 0x00;
			sendBytesAPDU(cleanCommand);
			warmReset(); //and finally do a warm reset to be able to still use the terminal
		} catch (Exception e) {
			// Any exception, including one from warmReset, is rethrown as a CardTerminalException
			// that carries only the original message.
			throw new CardTerminalException(e.getMessage());
		}
	}

	/**
	 * Get a TLV construction for aid list (in data fields of GET STATUS):
	 * tag 0x4F with an empty value.
	 */
    public static byte[] getAidSearchCriteria() {
        // The length byte keeps the array default of zero, so the result is 4F 00.
        byte criteria[] = new byte [2];
        criteria [0] = (byte) 0x4F;
        return criteria;
    }

    /**
     * Get a TLV construction for LifeCycle list (in data fields of GET STATUS):
     * tag 0x9F70 with the one-byte life cycle value to search for.
     */
    public static byte[] getLifeCycleSearchCriteria(byte search) {
        // For example, search 0x07 gives 9F 70 01 07.
        return new byte[] { (byte) 0x9F, 0x70, 0x01, search };
    }

	/**
	 * extradata only decides the expected response length.
	 */
	public InstallApplicationResult installApplication(
		AppletID appletAID,
		AppletID appAID,
		AppletID packageAID,
		byte[] privileges,
		byte[] parameters,
		byte[] installData,
		boolean resident,
		byte[] extradata)
	throws CardTerminalException, CardServiceOPException {
		ctracer.debug("<installApplication>", "enter");

		boolean macing = false;
		boolean crypted = false;

		byte[] data = null;

		// P1 is 0x04, or 0x0C when resident adds bit 0x08.
		byte p1 = 0x04;
		if (resident)
			p1 = (byte) (p1 | 0x08);
		byte p2 = 0x00;
		byte cla = OP_APDU_CLA_NO_SECURE;
		byte ins = OP_APDU_INS_INSTALL;

		// package aid
		byte[] package_aid = null;
		if (packageAID != null)
			package_aid = packageAID.getBytes();

		// applet aid
		byte[] applet_aid = null;
		if (appletAID != null)
			applet_aid = appletAID.getBytes();

		// app aid
		byte[] app_aid = null;
		if (appAID != null)
			app_aid = appAID.getBytes();

		// A null appAID skips the send and falls through to the exception below.
		if (appAID != null) {
			// Each of the six fields has one length byte, even when the field is null. For
			// example, package 5, applet 6, app 6, privileges 1, parameters 2 and null installData
			// give 6+5+6+6+1+2+0 = 26.
			int lc =
				1 + ((package_aid == null) ? 0 : package_aid.length) + 1 +
				((applet_aid == null) ? 0 : applet_aid.length) + 1 +
				app_aid.length + 1 +
				((privileges == null) ? 0 : privileges.length) + 1 +
				((parameters == null) ? 0 : parameters.length) + 1 +
				((installData == null) ? 0 : installData.length);
			data = new byte[lc];
			// The _current cursor must be reset before the fills. Their order fixes the field
			// layout: package, applet, app, privileges, parameters, installData.
			_current = 0;
			fill(data, package_aid);
			fill(data, applet_aid);
			fill(data, app_aid);
			fill(data, privileges);
			fill(data, parameters);
			fill(data, installData);

			// The contents of extradata are never sent. Only its presence matters: expected length
			// is 0 when it is null and -1 otherwise.
			ResponseAPDU response =
				sendCommandAPDU(
					macing,
					crypted,
					cla,
					ins,
					p1,
					p2,
					lc,
					data,
					extradata == null ? 0 : -1,
					"InstallApplication");
			if (response == null) {
				InstallApplicationResult r =
					new InstallApplicationResult("CardServiceOPCardManagerCore.installApplication.2");
				throw new CardServiceOPException(r.getResultMessage());
			}

			// The status word is passed through unchecked, so a card error still returns a result
			// and the caller must inspect it.
			InstallApplicationResult r =
				new InstallApplicationResult(response.sw());
			return r;
		}

		InstallApplicationResult r =
			new InstallApplicationResult("CardServiceOPCardManagerCore.installApplication.1");
		throw new CardServiceOPException(r.getResultMessage());
	}

	public InstallForLoadResult installForLoad(
		AppletID packageAID,
		AppletID applicationAID,
		byte[] privileges,
		byte[] parameters,
		byte[] installData)
	throws CardTerminalException, CardServiceOPException {
		ctracer.debug("<installForLoad>", "enter");

		boolean macing = false;
		boolean crypted = false;

		byte p1 = (byte) 0x02;
		byte p2 = (byte) 0x00;
		byte cla = OP_APDU_CLA_NO_SECURE;
		byte ins = OP_APDU_INS_INSTALL;

		int pos = 0;

		// package aid
		byte[] package_aid = null;
		// packageAID is dereferenced without a check, so a null one throws NullPointerException.
		package_aid = packageAID.getBytes();

		// application aid
		byte[] application_aid = null;
		if (applicationAID == null)
			application_aid = null;
		else
			application_aid = applicationAID.getBytes();

		// The field order differs from installApplication: package, application, installData,
		// privileges, parameters. Each field needs at most 255 bytes to fit its one-byte length.
		int lc =
			1 + package_aid.length + 1 +
			((application_aid == null) ? 0 : application_aid.length) + 1 +
			((installData == null) ? 0 : installData.length) + 1 +
			((privileges == null) ? 0 : privileges.length) + 1 +
			((parameters == null) ? 0 : parameters.length);
		byte[] data = new byte[lc];

		// For example, a 5-byte package AID writes 05, then its bytes, leaving pos at 6.
		data[pos++] = (byte) package_aid.length;
		System.arraycopy(package_aid, 0, data, pos, package_aid.length);
		pos += package_aid.length;

		if (application_aid != null) {
			data[pos++] = (byte) application_aid.length;
			System.arraycopy(application_aid, 0, data, pos, application_aid.length);
			pos += application_aid.length;
		} else {
			data[pos++] = (byte) 0; // length as 0
		}

		if (installData != null) {
			data[pos++] = (byte) installData.length;
			System.arraycopy(installData, 0, data, pos, installData.length);
			pos += installData.length;
		} else {
			data[pos++] = (byte) 0; // length as 0
		}

		if (privileges != null) {
			data[pos++] = (byte) privileges.length;
			System.arraycopy(privileges, 0, data, pos, privileges.length);
			pos += privileges.length;
		} else {
			data[pos++] = (byte) 0; // length as 0
		}

		if (parameters != null) {
			data[pos++] = (byte) parameters.length;
			System.arraycopy(parameters, 0, data, pos, parameters.length);
			pos += parameters.length;
		} else {
			data[pos++] = (byte) 0; // length as 0
		}

		// The expected length is always -1 here, unlike installApplication, which can send 0.
		ResponseAPDU response =
			sendCommandAPDU(
				macing,
				crypted,
				cla,
				ins,
				p1,
				p2,
				lc,
				data,
				-1,
				"Install for load");
		if (response == null) {
			InstallForLoadResult r =
				new InstallForLoadResult("CardServiceOPCardManagerCore.InstallForLoad.2");
			throw new CardServiceOPException(r.getResultMessage());
		}

		InstallForLoadResult r = new InstallForLoadResult(response.sw());
		return r;
	}

	public LoadFileResult loadFirstBlock(
		int blockNumber,
		boolean lastBlock,
		byte[] loadDataBlock,
		byte[] extraData,
		int totalLength)
		throws CardTerminalException, CardServiceOPException {
		// The trace tag reads loadFile, not loadFirstBlock.
		ctracer.debug("<loadFile>", "enter");

		byte[] data = null;

		//prepare data
		byte[] tlv = new byte[4];
		// Tag 0xC4 followed by the low 16 bits of totalLength in the BER form 82 hi lo. For
		// example, 0x1234 gives C4 82 12 34.
		tlv[0] = (byte) (0xC4 & 0XFF);
		tlv[1] = (byte) 0x82;
		tlv[2] = (byte) ((totalLength & 0xFF00) >> 8);
		tlv[3] = (byte) (totalLength & 0x00FF);

		// P2 keeps only the low 8 bits of blockNumber, so block 256 is sent as 0. P1 is 0x80 only
		// for the last block.
		boolean macing = false;
		boolean crypted = false;

		//P1
		byte p1 = lastBlock ? (byte) 0x80 : (byte) 0x00;

		//block number
		byte p2 = (byte) (blockNumber & 0x0ff);

		//cla, ins
		byte cla = OP_APDU_CLA_NO_SECURE;
		byte ins = OP_APDU_INS_LOAD;

		//total length
		int totaldatalen =
			((loadDataBlock == null) ? 0 : loadDataBlock.length) +
			((extraData == null) ? 0 : extraData.length) +
			tlv.length;

		// The 4-byte header always comes first, then the block, then extraData.
		data = new byte[totaldatalen];
		// This local cursor is separate from the shared _current that the fill calls use.
		int current = 0;
		System.arraycopy(tlv, 0, data, current, tlv.length);
		current += tlv.length;
		if (loadDataBlock != null) {
			System.arraycopy(loadDataBlock, 0, data, current, loadDataBlock.length);
			current += loadDataBlock.length;
		}
		if (extraData != null) {
			System.arraycopy(extraData, 0, data, current, extraData.length);
			current += extraData.length;
		}

		//expected length is -1 as default but 0 for the last block
		int explen = -1;
		// For the last block the expected length is 0. For every earlier block it is -1.
		if (lastBlock)
			explen = 0;

		// Lc counts the 4-byte header, the block and extraData. For example, a 100-byte block with
		// no extraData gives 104.
		ResponseAPDU response =
			sendCommandAPDU(
				macing,
				crypted,
				cla,
				ins,
				p1,
				p2,
				totaldatalen,
				data,
				explen,
				"Load File");
		if (response == null) {
			LoadFileResult r =
				new LoadFileResult("CardServiceOPCardManagerCore.loadFile.2");
			throw new CardServiceOPException(r.getResultMessage());
		}

		LoadFileResult r = new LoadFileResult(response.sw());
		return r;
	}

	public SetStatusResult setStatus(
		int P1,
		int P2,
		AppletID aid,
		byte[] privileges)
		throws CardTerminalException, CardServiceOPException {
		ctracer.debug("<setStatus>", "enter");

		// This is the only command that takes MAC and encryption from the session instead of
		// hard-coding false.
		boolean macing = session.isMacing();
		boolean crypted = session.isCrypted();

		byte[] data = null;
		// Only the low byte is kept, so P1 = 0x1FF becomes 0xFF.
		byte p1 = (byte) (P1 & 0x0ff);
		byte p2 = (byte) (P2 & 0x0ff);
		byte cla = OP_APDU_CLA_NO_SECURE;
		byte ins = OP_APDU_INS_SET_STATUS;

		// data
		int lc = ((privileges == null) ? 0 : privileges.length) + aid.getBytes().length;
		data = new byte[lc];
		System.arraycopy(aid.getBytes(), 0, data, 0, aid.getBytes().length);
		if (privileges != null)
			System.arraycopy(privileges, 0, data, aid.getBytes().length, privileges.length);

		ResponseAPDU response =
			sendCommandAPDU(
				macing,
				crypted,
				cla,
				ins,
				p1,
				p2,
				lc,
				data,
				-1,
				"Set Status");
		if (response == null) {
			// Unlike the other commands, this one throws a literal message instead of a
			// result-message key.
			throw new CardServiceOPException("null response apdu");
		}

		SetStatusResult r = new SetStatusResult(response.sw());
		return r;
	}

}
