package com.velnetia.opencard.service.op;

import com.velnetia.opencard.service.op.op200.CardServiceOP200;
import com.velnetia.opencard.service.op.op201.CardServiceOP201;
import com.velnetia.util.HEX;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceInvalidParameterException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;
import opencard.opt.applet.AppletID;
import opencard.opt.util.TLV;
import opencard.opt.util.Tag;

/**
 * Core card service for Open Platform compatible smart cards. Secure
 * messaging functions (crypto) are handled by a "OPSecuritySession" object
 * that contains session keys and cryptogram computation methods. This card
 * service provides parsed APDU input and output for the Open Platform
 * operations. For operations not supported by this service or for specific
 * needs a programmer can use the "sendAPDU" functions with hand crafted APDUs.
 * <ul>
 * <li>selectCardManager</li>
 * <li>selectSecurityDomain</li>
 * <li>select: specific command APDU with a given Application ID</li>
 * <li>openSecureChanel</li>
 * <li>putKey</li>
 * <li>putData</li>
 * <li>getStatus</li>
 * <li>getStatusOn/scanApplicationsStatus/scanCardManagerStatus/scanLoadFilesStatus/scanCard
 * <br>
 * Those high level functions are based on the getStatus operation.</li>
 * <li>delete</li>
 * <li>loadBlock</li>
 * <li>loadInputStream</li>
 * <li>makeSelectableApplication</li>
 * <li>getData</li>
 * <li>APDU sending</li>
 * <li>COLD/WARM reset</li>
 * </ul>
 */

public abstract class CardServiceOPCore extends CardService implements
		OPCardManagerConstants {

	private static Tracer ctracer = new Tracer(CardServiceOPCore.class);

	protected opencard.core.service.CardServiceScheduler scheduler = null;

	protected OPSecuritySession session = null;

	/**
	 * This is the write position used by fill. It persists between calls, so each builder resets
	 * it.
	 */
	protected int _current = 0;
	protected OPTrace _OPTrace = new OPTrace(this,
			"com.velnetia.tools.gemxpresso.pilot", true); // trace for gemxpresso
															// pilot
	String cmAidFromGetStatus = "";

	public CardServiceOPCore() {
	}

	/**
	 * Returns security session object where you can find keys and currents
	 * keysets for current card.
	 * 
	 * @return the current security session of card service, containing keys.
	 */
	public OPSecuritySession GetSecuritySession() {
		return session;
	}

	/**
	 * Authenticates the host to the card with the given input parameters.
	 * 
	 * @param input
	 *            input parameters of the authentication session
	 * @return authentication result
	 */
	public abstract Result authentication(AuthenticationInput input)
			throws CardTerminalException, CardServiceOPException;

	/**
	 * Changing the PIN code of application.
	 * 
	 * @param currentDEKKey
	 *            key used to encode the current PIN code
	 * @param oldPinCode
	 *            current PIN code
	 * @param dekKeyVersion
	 *            version of DEK/PIN CODE key version
	 * @param newPinCode
	 *            new PIN code
	 * @return result of pin modification session
	 */
	public PINResult changePIN(OPKey currentDEKKey, PINCode oldPinCode,
			int dekKeyVersion, byte[] newPinCode) throws CardTerminalException,
			CardServiceOPException {
		ctracer.debug("<changePIN with PINCode>", "enter");
		return changePIN(oldPinCode.toHex(currentDEKKey), dekKeyVersion,
				newPinCode);
	}

	/**
	 * Changing the PIN code of application.
	 * 
	 * @param oldPinCode
	 *            String description of current PIN code
	 * @param dekKeyVersion
	 *            version of DEK/PIN CODE key version
	 * @param newPinCode
	 *            new PIN code
	 * @return result of pin modification session
	 */
	public PINResult changePIN(String oldPinCode, int dekKeyVersion,
			byte[] newPinCode) throws CardTerminalException,
			CardServiceOPException {

		ctracer.debug("<changePIN with String PINCode>", "enter");
		PINCode pinCode = new PINCode(oldPinCode);
		return changePIN(GetSecuritySession().getOPSessionKeyForKEK(), pinCode,
				dekKeyVersion, newPinCode);
	}

	/**
	 * Changing the PIN code of application
	 * 
	 * @param oldPIN
	 *            current PIN code, or null to unblock the PIN
	 * @param dekKeyIndex
	 *            DEK PIN code key
	 * @param newPIN
	 *            new PIN code
	 * 
	 * @return result of pin modification session
	 */
	public PINResult changePIN(byte[] oldPIN, int dekKeyIndex, byte[] newPIN)
			throws CardTerminalException, CardServiceOPException {
		ctracer.debug("<changePIN>", "enter");

		ResponseAPDU response = null;
		PINResult result = null;

		boolean useMac = false;
		boolean useEnc = false;
		int p1 = 0x00;
		// P2 is the low byte of dekKeyIndex.
		byte p2 = (byte) (dekKeyIndex & 0xff);

		String message = null;

		byte[] data = null;
		// The data field is the old PIN followed by the new PIN; a 4-byte old PIN and a 4-byte new
		// PIN give 8 bytes. A null old PIN means unblock, and then only the new PIN is sent.
		int dataLen = ((oldPIN == null) ? 0 : (oldPIN.length))
				+ ((newPIN == null) ? 0 : (newPIN.length));

		data = new byte[dataLen];

		int offset = 0;

		if (oldPIN == null) {
			message = "Unblock PIN";
		} else {
			message = "Change PIN";
			System.arraycopy(oldPIN, 0, data, offset, oldPIN.length);
			offset += oldPIN.length;
		}

		if (newPIN != null) {
			System.arraycopy(newPIN, 0, data, offset, newPIN.length);
			offset += newPIN.length;
		}

		// The MAC and encryption flags are passed as false whatever the session state.
		response = sendCommandAPDU(useMac, // 1st param: secMessage
				useEnc, // 2nd param: encryptData
				OP_APDU_CLA_NO_SECURE, // 3nd param: CLA
				OP_APDU_INS_PIN_CHANGE_UNBLOCK, // 4th param: ins
				(byte) p1, // 5th param: p1
				p2, // 6th param: p2
				dataLen, // 7th param: dataLength
				data, // 8th param: data*
				-1, // 9th param: responseDataLength
				message);

		if (response == null) {
			result = new PINResult(
					"CardServiceOPCardManagerCore.changePIN.1");
			throw new CardServiceOPException(result.getResultMessage());
		} else {
			result = new PINResult(response.sw());

			return result;
		}

	}

	/**
	 * Changing the PIN code of application
	 * 
	 * @param oldPINCodeAsBytes
	 *            current PIN code
	 * @param dekKeyIndex
	 *            DEK PIN code key
	 * @param newPINCodeAsBytes
	 *            new PIN code
	 * 
	 * @return result of pin modification session
	 */
	public PINResult changePIN_hexaParameter(byte[] oldPINCodeAsBytes,
			int dekKeyIndex, byte[] newPINCodeAsBytes)
			throws CardTerminalException, CardServiceOPException {
		ctracer.debug("<changePIN with String PINCode>", "enter");
		PINCode pinCode = new PINCode(oldPINCodeAsBytes);
		return changePIN(GetSecuritySession().getOPSessionKeyForKEK(), pinCode,
				dekKeyIndex, newPINCodeAsBytes);
	}

	/**
	 * Close current secure channel of the security session.
	 */
	public void closeSecureChanel() {

		ctracer.debug("<closeSecureChanel>", "enter");

		session.closeSecureChanel();
	}

	/**
	 * Reset the card. Coldreset of card relative to current card terminal.
	 * 
	 * @return Answer To Reset bytes of the card.
	 */
	public byte[] coldReset() throws CardTerminalException,
			CardServiceOPException {

		byte[] ret = new byte[0];

		ctracer.debug("coldReset", "");

		_OPTrace.traceCommandName("coldReset");
		_OPTrace.traceToCard(" ");

		// The card is reset through the scheduler's slot channel while this service holds the
		// channel, and the channel is released even if the reset throws.
		try {
			allocateCardChannel();
			getCardChannel();
			ret = getCardServiceScheduler().getSlotChannel().reset().getATR();
		} finally {
			releaseCardChannel();
		}

		String message = "<Cold Reset> ATR from card " + ret;
		String trace = HEX.toHex(ret, 0, ret.length, " ");

		ctracer.debug("coldReset", message);

		_OPTrace.traceFromCard(trace);

		return ret;
	}

	/**
	 * Delete an object of the card.
	 * 
	 * @param aid
	 *            elementary AID object to delete
	 * @param isRelatedObject
	 *            if true P1 is 0x00, otherwise P1 is 0x80
	 * @param data
	 *            ignored parameter
	 * @return delete session result
	 */
	public DeleteResult delete(AppletID aid, boolean isRelatedObject,
			byte[] data) throws CardTerminalException, CardServiceOPException {

		ctracer.debug("<delete>", "enter");

		DeleteResult result = null;

		ResponseAPDU responseCommand = null;
		byte[] dataInput = null;

		boolean useMac = false;
		boolean useEnc = false;
		int p1 = (isRelatedObject ? 0x00
				: 0x80);
		int p2 = 0;

		if (aid == null) {

			result = new DeleteResult("CardServiceOPCardManagerCore.delete.1");
			throw new CardServiceOPException(result.getResultMessage());
		} else {
			byte[] buf = aid.getBytes();

			// The AID is wrapped in a TLV with tag 0x4F: a 5-byte AID becomes 4F 05 followed by
			// the 5 bytes, 7 bytes in all.
			TLV tlv = new TLV(new Tag(new byte[] { 0x4F }), buf);

			byte[] encode1 = tlv.toBinary();

			dataInput = new byte[buf == null ? 0 : encode1.length];
			System.arraycopy(encode1, 0, dataInput, 0, encode1.length);

			responseCommand = sendCommandAPDU(useMac, // 1st param: secMessage
					useEnc, // 2nd param: encryptData
					OP_APDU_CLA_NO_SECURE, // 3nd param: CLA
					OP_APDU_INS_DELETE, // 4th param: ins
					(byte) p1, // 5th param: p1
					(byte) p2, // 6th param: p2
					dataInput.length, // 7th param: dataLength
					dataInput, // 8th param: data
					0, // 9th param: responseDataLength
					"Delete");

			if (responseCommand == null) {
				result = new DeleteResult(
						"CardServiceOPCardManagerCore.delete.2");
				throw new CardServiceOPException(result.getResultMessage());
			} else {
				result = new DeleteResult(responseCommand.sw());
			}
		}

		return result;

	}

	/**
	 * Fill the command APDU data with length of data (one byte) followed by the
	 * data itself.
	 * 
	 * @param target
	 *            command APDU data buffer
	 * @param toInsert
	 *            data to insert at current position
	 */
	protected void fill(byte[] target, byte[] toInsert) {
		// Writes a one-byte length followed by the bytes, starting at _current, and advances
		// _current past them. A null value still takes one byte, a zero length. The length is cast
		// to a byte, so a 256-byte value gets the length byte 0x00. The caller must size target
		// for every length byte and reset _current before the first call.
		if (toInsert != null) {
			target[_current] = (byte) toInsert.length;
			_current++;
			System.arraycopy(toInsert, 0, target, _current,
					toInsert.length);

			_current += toInsert.length;
		} else {
			target[_current] = 0;
			_current++;
		}
	}

	/**
	 * return current card service scheduler attached to this card service.
	 * 
	 * @return scheduler of current card service object in use
	 */
	public CardServiceScheduler getCardServiceScheduler() {
		return scheduler;
	}

	/**
	 * Sends a GET DATA command. TAG must be on two bytes.
	 * 
	 * @param tag2bytes
	 *            2 bytes of the tag
	 * @param dataField
	 *            data field of the get data command
	 * @param responseDataLength
	 *            length of the data to be get in return
	 * @return response from the card
	 */

	public GetDataResult getData(byte[] tag2bytes, byte[] dataField,
			int responseDataLength) throws CardTerminalException,
			CardServiceOPException {

		ctracer.debug("<getData>", "enter");
		GetDataResult result = null;

		if (tag2bytes.length != 2) {
			throw new CardServiceOPException(
					"Tag must have a 2 bytes length.");
		}

		byte p1 = 0;
		byte p2 = 0;
		ResponseAPDU response = null;
		boolean useMac = false;
		boolean useEnc = false;

		// The two tag bytes go out as P1 then P2. dataField must not be null, since its length is
		// read for LC.
		p1 = tag2bytes[0];
		p2 = tag2bytes[1];

		response = sendCommandAPDU(useMac, // 1st param: secMessage
				useEnc, // 2nd param: encryptData
				OP_APDU_CLA_NO_SECURE, // 3nd param: CLA
				OP_APDU_INS_GET_DATA, // 4th param: ins
				p1, // 5th param: p1
				p2, // 6th param: p2
				dataField.length, // 7th param: dataLength
				dataField, // 8th param: data
				responseDataLength, // 9th param: responseDataLength
				"Get Data");

		if (response == null) {
			throw new CardServiceOPException(
					"No return to Get Data command");
		}

		else {
			result = new GetDataResult(response.sw(), response.data());
		}

		return result;
	}

	public OPTrace getOPTrace() {

		return _OPTrace;
	}

	/**
	 * Launch a Get Status session and request card about a specified type of
	 * object.<br>
	 * You probably should use high level functions such as scanCard,
	 * scanCardManagerStatus, scanLoadFilesStatus or scanApplicationsStatus
	 * functions to retrieve information about Applications or Load files.
	 * <p>
	 * Alternatively you may want to use getStatusOn function if you want to
	 * select cards object depending on their lifeCycle status.
	 * 
	 * @param statusType
	 *            object type of requested status information, sent as P1
	 * @param firstOrAllSessions
	 *            if <tt>true</tt> launch new session else continue opened get
	 *            status session if any
	 * @param lowerSearchCriteria
	 *            lower search criteria by the card object
	 * @param maximumStatusReceived
	 *            Maximum status result records than the host application is
	 *            willing to process
	 * @param noUseOfMoreOccurrencesMode
	 *            encoding of P2 parameter is handled by the card service. The
	 *            latter parameter is ignored
	 * @return result of a get status session
	 */
	public GetStatusResult getStatus(int statusType,
			boolean firstOrAllSessions, byte[] lowerSearchCriteria,
			int maximumStatusReceived, byte[] noUseOfMoreOccurrencesMode)
			throws CardTerminalException, CardServiceOPException {

		ctracer.debug("<getStatus>", "enter");
		ResponseAPDU response = null;
		boolean useMac = false;
		boolean useEnc = false;
		int p1 = 0x00;
		int p2 = 0x00;
		byte p1b = 0x00;
		byte p2b = 0x00;
		GetStatusResult result = null;
		byte[] data = null;

		// GET STATUS takes its MAC and encryption flags from the current session, so a session
		// must be set before calling.
		useMac = session.isMacing();
		useEnc = session.isCrypted();

		// p1 is 0, so P1 is statusType cut to one byte. P2 0x00 starts a new status session and
		// 0x01 continues the open one.
		p1b = (byte) (p1 | statusType);
		p2 = (firstOrAllSessions ? OP_GETSTATUS_FIRST_OR_LAST_OCCUR : OP_GETSTATUS_NEXT_OCCUR);
		p2b = (byte) p2;

		int dataLength = ((lowerSearchCriteria == null) ? 0
				: (lowerSearchCriteria.length));
		data = new byte[dataLength];
		if (lowerSearchCriteria != null)
			System.arraycopy(lowerSearchCriteria, 0, data, 0,
				lowerSearchCriteria.length);

		response = sendCommandAPDU(useMac, // 1st param: secMessage
				useEnc, // 2nd param: encryptData
				OP_APDU_CLA_NO_SECURE, // 3nd param: CLA
				OP_APDU_INS_GET_STATUS, // 4th param: ins
				p1b, // 5th param: p1
				p2b, // 6th param: p2
				dataLength, // 7th param: dataLength
				data, // 8th param: data
				maximumStatusReceived, // 9th param: responseDataLength
				"Get Status");

		if (response == null) {
			result = new GetStatusResult(
					"CardServiceOPCardManagerCore.getStatus.1");
			throw new CardServiceOPException(result.getResultMessage());
		} else {

			result = new GetStatusResult(response.sw());
			// Records are parsed for an OK status word and also for the more-data status word, so
			// each page of a multi-page session adds its own records. A response of 3 bytes or
			// fewer is left unparsed.
			if ((result.isOK()) || result.isMoreDataAvailable()) {
				byte[] cardSatusDatas = response.data();

				if (cardSatusDatas != null)

					// 3 bytes must remain in response data for after parsing
					// of APPLICATION AID
					if (cardSatusDatas.length > 3) {

						int remainingLength = cardSatusDatas.length;
						int globalIndex = 0;

						// Each status record is one length byte, that many AID bytes, one life
						// cycle byte and one privileges byte. With a 5-byte AID a record takes 1 +
						// 5 + 2 = 8 bytes, so a 16-byte response yields two records and leaves
						// remainingLength at 0. The loop goes on while at least 3 bytes remain,
						// which is the length byte plus the two trailing bytes of an empty AID.
						do {
							int aidLength = cardSatusDatas[globalIndex++];
							remainingLength--;

							// 2 bytes must remain in response data for after
							// parsing of remained bytes
							if (remainingLength >= aidLength + 2) {
								byte[] aidBuffer = new byte[aidLength];
								System
										.arraycopy(cardSatusDatas, globalIndex,
												aidBuffer, 0, aidLength);
								AppletID aid = new AppletID(aidBuffer);

								remainingLength -= aidLength + 2;
								globalIndex += aidLength;
								byte life_cycle_state = cardSatusDatas[globalIndex++];
								byte privileges = cardSatusDatas[globalIndex++];

								result.addMatchedObject(statusType, aid,
										life_cycle_state, privileges);
							} else {
								break;
							}

						} while (remainingLength >= 3);
					}
			}
			return result;
		}

	}

	/**
	 * When scanning, this method give the opportunity to filter
	 * <p>
	 * For application, card manager, load file, the best method is to use
	 * scanXXX method directly. The following values are accepted:
	 * <p>
	 * For Card Manager, the filter type is 0x80 and the life cycle status byte
	 * of your filter can be 0x01, 0x07, 0x0f, 0x7f, 0xff. For applications,
	 * the filter type is 0x40 and the life cycle status byte of your filter
	 * can be 0x00, 0x03, 0x07, 0x0f, 0x7F, 0xFF. For load files, the filter
	 * type is 0x20 and the life cycle status byte of your filter can only be
	 * 0x01.
	 * 
	 * @param type
	 *            object type of requested status information. Only 0x20,
	 *            0x40 or 0x80 values are allowed
	 * @param statusFilter
	 *            life cycle status value as described above
	 * @return list of requested status (according filter) informations
	 *         (implemented as Enumeration object)
	 */
	public Enumeration getStatusOn(int type, byte statusFilter)
			throws CardTerminalException, CardServiceOPException {

		ctracer.debug("<getStatusOn>", "enter");

		Enumeration enumRes = null;
		if ((type != OBJECT_STATUS_ON_CARD_MANAGER)
				&& (type != OBJECT_STATUS_ON_APPLICATION)
				&& (type != OBJECT_STATUS_ON_LOADFILE)) {
			throw new CardServiceOPException(
					"incorrect type of object returned by the card");
		}

		// (byte) 0xff is used because statusFilter is a signed byte; comparing it with the int
		// 0xff would never match.
		if ((type == OBJECT_STATUS_ON_CARD_MANAGER)
				&& (statusFilter != 0x01) && (statusFilter != 0x07)
				&& (statusFilter != 0x0f) && (statusFilter != 0x7f)
				&& (statusFilter != (byte) 0xff)) {
			throw new CardServiceOPException(
					"incorrect filter life cycle status for card manager");
		}

		if ((type == OBJECT_STATUS_ON_APPLICATION)
				&& (statusFilter != 0x00) && (statusFilter != 0x03)
				&& (statusFilter != 0x07) && (statusFilter != 0x0f)
				&& (statusFilter != 0x7f) && (statusFilter != (byte) 0xff)) {
			throw new CardServiceOPException(
					"incorrect filter life cycle status for application");
		}

		if ((type == OBJECT_STATUS_ON_LOADFILE)
				&& (statusFilter != 0x01)) {
			throw new CardServiceOPException(
					"incorrect filter life cycle status for load file");

		}

		GetStatusResult result = null;

		// the casts pick the search criteria matching the version of this
		// card service
		byte[] filter = null;
		// The casts only choose which version's static search criteria to use. When this is not an
		// OP201 service, the ClassCastException falls through to the OP200 cast. If neither cast
		// succeeds, the OP201 criteria are used.
		try {
			CardServiceOP201 op201 = (CardServiceOP201) this;
			filter = CardServiceOP201.getLifeCycleSearchCriteria(statusFilter);
		} catch (Exception x) {
			try {
				CardServiceOP200 op200 = (CardServiceOP200) this;
				filter = CardServiceOP200.getLifeCycleSearchCriteria(statusFilter);
			} catch (Exception x2) {
				filter = CardServiceOP201.getLifeCycleSearchCriteria(statusFilter);
			} catch (Throwable t) {
				filter = CardServiceOP201.getLifeCycleSearchCriteria(statusFilter);
			}
		} catch (Throwable t) {
			try {
				CardServiceOP200 op200 = (CardServiceOP200) this;
				filter = CardServiceOP200.getLifeCycleSearchCriteria(statusFilter);
			} catch (Exception x2) {
				filter = CardServiceOP201.getLifeCycleSearchCriteria(statusFilter);
			} catch (Throwable s) {
				filter = CardServiceOP201.getLifeCycleSearchCriteria(statusFilter);
			}
		}

		result = getStatus(type, true, filter, 0, null);

		Vector listMatchedObjects = null;
		Vector toReturn = new Vector();

		// While the card signals more data, this page's records are kept and the next page is
		// asked for with P2 0x01. A page with no records ends the loop, so a card that keeps
		// signalling more data without sending records cannot hold it forever.
		while (result.isMoreDataAvailable()) {
			listMatchedObjects = result.getMatchedObjects();
			if ((listMatchedObjects != null) && (listMatchedObjects.size() != 0)) {

				for (int i = 0; i < listMatchedObjects.size(); i++) {
					toReturn.addElement(listMatchedObjects.elementAt(i));

				}
			} else {
				break;
			}

			result = getStatus(type, false, filter, 0, null);

		}

		// The final page is added only when its status word is OK. A last page ending with any
		// other status word is dropped, but records from earlier pages stay in toReturn.
		if (result.isOK()) {
			listMatchedObjects = result.getMatchedObjects();
			if ((listMatchedObjects != null) && (listMatchedObjects.size() != 0)) {

				for (int i = 0; i < listMatchedObjects.size(); i++) {
					toReturn.addElement(listMatchedObjects.elementAt(i));

				}
			}

			enumRes = toReturn.elements();
		}



		// This is a second pass with the AID search criteria. Its records are appended to the same
		// list as the life cycle pass, so one object can appear twice, and the scan methods remove
		// doubles by AID string.
		filter = null;
		try {
			CardServiceOP201 op201 = (CardServiceOP201) this;
			filter = CardServiceOP201.getAidSearchCriteria();
		} catch (Exception x) {
			try {
				CardServiceOP200 op200 = (CardServiceOP200) this;
				filter = CardServiceOP200.getAidSearchCriteria();
			} catch (Exception x2) {
				filter = CardServiceOP201.getAidSearchCriteria();
			} catch (Throwable t) {
				filter = CardServiceOP201.getAidSearchCriteria();
			}
		} catch (Throwable t) {
			try {
				CardServiceOP200 op200 = (CardServiceOP200) this;
				filter = CardServiceOP200.getAidSearchCriteria();
			} catch (Exception x2) {
				filter = CardServiceOP201.getAidSearchCriteria();
			} catch (Throwable y) {
				filter = CardServiceOP201.getAidSearchCriteria();
			}
		}


		result = getStatus(type, true, filter, 0, null);

		while (result.isMoreDataAvailable()) {
			listMatchedObjects = result.getMatchedObjects();
			if ((listMatchedObjects != null) && (listMatchedObjects.size() != 0)) {

				for (int i = 0; i < listMatchedObjects.size(); i++) {
					toReturn.addElement(listMatchedObjects.elementAt(i));

				}
			} else {
				break;
			}

			result = getStatus(type, false, filter, 0, null);

		}

		if (result.isOK()) {
			listMatchedObjects = result.getMatchedObjects();
			if ((listMatchedObjects != null) && (listMatchedObjects.size() != 0)) {

				for (int i = 0; i < listMatchedObjects.size(); i++) {
					toReturn.addElement(listMatchedObjects.elementAt(i));

				}
			}

		}

		// toReturn is created above and never set to null, so once the arguments pass the checks
		// this method returns an enumeration, which may be empty.
		if (toReturn != null) {
			enumRes = toReturn.elements();
		}

		return enumRes;
	}

	/**
	 * Card service initialization method. Should not be called by the user.
	 * 
	 * @param scheduler
	 *            card terminal scheduler/dispatcher
	 * @param card
	 *            SmartCard description object
	 * @param exclusive
	 *            channel creation demand/status
	 */
	protected void initialize(final CardServiceScheduler scheduler,
			final SmartCard card, boolean exclusive)
			throws CardServiceException {

		super.initialize(scheduler, card, exclusive);
		// The scheduler is kept in this field because coldReset and warmReset use it.
		this.scheduler = scheduler;
	}

	public abstract boolean isFullCrypto();

	public boolean isISOTPDUMode() {
		// The mode defaults to true when the terminal has no isISOTPDU method or the call fails;
		// the exception is only traced.
		Boolean mode = new Boolean(true);
		try {
			boolean deleteChannel = false;
			// A channel is allocated only when none is held, and it is released right after the
			// terminal is read, before the reflective call.
			if (getCardChannel() == null) {
				allocateCardChannel();
				deleteChannel = true;
			}
			CardTerminal ct = getCardChannel().getCardTerminal();
			if (deleteChannel) {
				releaseCardChannel();
			}
			Class classe = ct.getClass();
			// getDeclaredMethod only looks at the terminal's own class, so a method inherited from
			// a superclass is not found and the default of true applies.
			Method m = classe.getDeclaredMethod("isISOTPDU", new Class[] {});
			mode = (Boolean) m.invoke(ct, new Object[] {});
			ctracer.debug("isISOTPDUMode", "ISOTPDUMode is " + mode);
		} catch (Exception x) {
			ctracer.debug("isISOTPDUMode", x);
		}

		return mode.booleanValue();

	}

	/**
	 * Load the first block of a load file.
	 * 
	 * @param blockNumber
	 *            position cursor of this block (0..255)
	 * @param isExtended
	 *            true for the last block
	 * @param blockAIC
	 *            data of the block
	 * @param securityDomainAIDTrailer
	 *            if not null, use this aid trailer
	 * @param packageSize
	 *            number of bytes still to load
	 * @return the result of the load file session
	 */
	public abstract LoadFileResult loadFirstBlock(int blockNumber,
			boolean isExtended, byte[] blockAIC, byte[] securityDomainAIDTrailer, int packageSize)
			throws CardTerminalException, CardServiceOPException;

	/**
	 * Sends one LOAD command. It must be called one or more times after the
	 * Install for Load command processing.
	 * 
	 * @param blockNumber
	 *            position cursor of this block (0..255)
	 * @param isMoreBlock
	 *            true for the last block
	 * @param data
	 *            Data fulfilled to the LC field.
	 * @param securityDomainAIDTrailer
	 *            if not null, use this aid trailer
	 * @return the result of the load file session
	 */
	public LoadFileResult loadBlock(int blockNumber, boolean isMoreBlock,
			byte[] data, byte[] securityDomainAIDTrailer)
			throws CardTerminalException, CardServiceOPException {

		ctracer.debug("<loadFile>", "enter");
		ResponseAPDU response = null;

		boolean useMac = false;
		boolean useEnc = false;
		// P1 0x80 is set when isMoreBlock is true, which loadInputStream passes for the last
		// block. P2 carries only the low byte of blockNumber, so block 256 goes out as 0x00.
		int p1 = (isMoreBlock ? 0x80 : 0x00);
		byte p2 = (byte) (blockNumber & 0xff);
		byte[] dataInput = null;
		int dataLength = ((data == null) ? 0 : (data.length))
				+ ((securityDomainAIDTrailer == null) ? 0
						: (securityDomainAIDTrailer.length));

		// The data field is the block data followed by the security domain AID trailer. Either may
		// be null and then adds no bytes.
		dataInput = new byte[dataLength];

		int offset = 0;

		if (data != null) {
			System.arraycopy(data, 0, dataInput, offset, data.length);
			offset += data.length;
		}

		if (securityDomainAIDTrailer != null) {
			System.arraycopy(securityDomainAIDTrailer, 0, dataInput, offset,
					securityDomainAIDTrailer.length);
			offset += securityDomainAIDTrailer.length;
		}

		// Max expected size is not present when not in last block
		int responseDataLength = (isMoreBlock ? 0 : -1);

		LoadFileResult result = null;
		response = sendCommandAPDU(useMac, // 1st param: secMessage
				useEnc, // 2nd param: encryptData
				OP_APDU_CLA_NO_SECURE, // 3nd param: CLA
				OP_APDU_INS_LOAD, // 4th param: ins
				(byte) p1, // 5th param: p1
				p2, // 6th param: p2
				dataLength, // 7th param: dataLength
				dataInput, // 8th param: data*
				responseDataLength, // 9th param: responseDataLength
				"Load File");

		if (response == null) {
			result = new LoadFileResult(
					"CardServiceOPCardManagerCore.loadFile.2");
			throw new CardServiceOPException(result.getResultMessage());
		} else {

			result = new LoadFileResult(response.sw());

			return result;
		}

	}

	/**
	 * Basic version of the load file operation for InputStream.
	 * 
	 * @param packageAID
	 *            package to load
	 * @param appAID
	 *            second AID passed to the install for load command
	 * @param appParameter
	 *            parameters passed to the install for load command
	 * @param blockSize
	 *            size of the binary block to send to the card
	 * @param in
	 *            InputStream to use to get CAP file
	 * @return the result of the load file session
	 */
	public LoadFileResult loadInputStream(AppletID packageAID,
			AppletID appAID, byte[] appParameter, int blockSize, InputStream in) throws CardServiceOPException,
			CardTerminalException, IOException {

		ctracer.debug("<loadInputStream>", "enter");

		LoadFileResult result = null;

		long timeAtStart = System.currentTimeMillis();
		Result resultInstall = null;

		CardServiceOP200 cs200 = null;
		CardServiceOP201 cs = null;
		// A failing cast leaves its reference null, and its install for load is then skipped.
		try {
			cs200 = (CardServiceOP200) this;
		} catch (ClassCastException x) {
			cs200 = null;
		}
		try {
			cs = (CardServiceOP201) this;
		} catch (ClassCastException x) {
			cs = null;
		}

		if (cs200 != null) {
			resultInstall = cs200.installForLoad(packageAID, appAID, appParameter, null,
					null);
		}
		if (cs != null) {
			resultInstall = cs.installForLoad(packageAID, appAID, appParameter, null,
					null);
		}
		// No block is sent unless install for load returned an OK result.
		if (!resultInstall.isOK()) {
			String message = resultInstall.getResultMessage();
			throw new CardServiceOPException(
					"Load failed. Check you authenticated on the target, and then check your package aid\n"
							+ message);
		}

		int numberOfBlock = 0;
		// All sizes come from available(), so the stream must report its whole remaining length up
		// front. A stream reporting 0 sends one empty last block.
		int currentSize = in.available();
		boolean isMoreBlock = false;
		byte[] blockAIC = null;
		boolean isFirstBlock = true;

		// blockSize must be nonzero, since zero throws ArithmeticException on this modulo. The
		// block count is rounded up: 1000 bytes in 240-byte blocks is 4 full blocks plus one of 40
		// bytes, so 5.
		int lastSegmentsLength = in.available() % blockSize;
		int quotient = in.available() / blockSize;

		int totalSegment = quotient + (lastSegmentsLength == 0 ? 0 : (1));

		String traceMessage = "" + totalSegment + " blocks to load ...";
		_OPTrace.traceInfo(traceMessage);

		while (currentSize > 0 || isFirstBlock) {

			// The last block gets isMoreBlock set to true. It is either shorter than blockSize, or
			// exactly blockSize when the total is a multiple of it: 960 bytes in 240-byte blocks
			// flags the fourth block.
			int fragmentSize;

			// isMoreBlock is set for the last block
			if (currentSize >= blockSize) {
				fragmentSize = blockSize;
				if (currentSize == blockSize) {
					isMoreBlock = true;
				}
			} else {
				fragmentSize = currentSize;
				isMoreBlock = true;
			}

			byte[] segment = new byte[fragmentSize];

			// A single read must fill the whole fragment (an empty one reads nothing). A short read is
			// reported as an IO error even if the stream would deliver the rest on a later read.
			if (fragmentSize > 0 && (in.read(segment)) != fragmentSize) {
				throw new CardServiceOPException(
						"IO error during reading input binary stream");
			}

			// Only the first block goes through the version-specific loadFirstBlock, which also
			// gets the full remaining size. Later blocks use loadBlock.
			if (isFirstBlock) {
				result = loadFirstBlock(numberOfBlock, isMoreBlock,
						segment, blockAIC, currentSize);
				isFirstBlock = false;
			} else {
				result = loadBlock(numberOfBlock, isMoreBlock, segment, blockAIC);
			}

			// On a non-OK status the loop stops and that failing result is returned. Blocks
			// already accepted by the card are not undone.
			if (result.isOK()) {
				String message = "block " + (numberOfBlock + 1) + " loaded";
				_OPTrace.traceInfo(message);
				System.out.println(message);
				currentSize -= fragmentSize;

				numberOfBlock++;

			} else {
				break;
			}

		}

		if (result.isOK()) {
			long timeAtTheEnd = System.currentTimeMillis();
			String message = "package loaded in " + spendTime(timeAtTheEnd - timeAtStart);

			System.out.println(message);
			_OPTrace.traceInfo(message);
		}

		return result;

	}

	/**
	 * Basic version of the make selectable applet operation.<br>
	 * 
	 * @param appAID
	 *            application to make selectable
	 * @param privileges
	 *            privileges of that application
	 * @param params
	 *            installation parameters of the application
	 * @param immutableOption
	 *            ignored
	 * @return the result of the make selectable operation
	 */
	public MakeSelectableApplicationResult makeSelectableApplication(
			AppletID appAID, byte[] privileges, byte[] params,
			byte[] immutableOption) throws CardTerminalException,
			CardServiceOPException {

		ctracer.debug("<makeSelectableApplication>", "enter");

		MakeSelectableApplicationResult result = null;

		ResponseAPDU responseCommand = null;
		byte[] data = null;

		boolean useMac = false;
		boolean useEnc = false;
		int p1 = OP_INSTALL_MAKE_SELECTABLE;
		int p2 = 0x00;
		int expectedResponseDataLength = 0;

		if (appAID == null) {
			result = new MakeSelectableApplicationResult(
					"CardServiceOPCardManagerCore.makeSelectableApplication.1");
			throw new CardServiceOPException(result.getResultMessage());
		}

		byte[] buf = appAID.getBytes();

		// each component length is represented by one byte
		int dataLength = 3 + buf.length + 1
				+ ((privileges == null ? 0 : (privileges.length)) + 1 + 1)
				+ ((params == null ? 0 : (params.length)));

		// Layout is two zero bytes, the length-prefixed AID, the length-prefixed privileges, one
		// zero byte, then the length-prefixed parameters: 6 bytes plus the three value lengths. An
		// 8-byte AID, 1 privilege byte and 2 parameter bytes give 6 + 8 + 1 + 2 = 17. A null
		// privileges or params still counts its length byte.
		data = new byte[dataLength];
		// _current is a field shared with fill, so it must be reset here or the buffer would be
		// written from a leftover position.
		_current = 0;

		data[_current++] = 0x00;
		data[_current++] = 0x00;

		fill(data, buf);

		fill(data, privileges);

		data[_current++] = 0x00;

		fill(data, params);

		responseCommand = sendCommandAPDU(
				useMac, // 1st param: secMessage
				useEnc, // 2nd param: encryptData
				OP_APDU_CLA_NO_SECURE, // 3nd param: CLA
				OP_APDU_INS_INSTALL, // 4th param: ins
				(byte) p1, // 5th param: p1
				(byte) p2, // 6th param: p2
				dataLength, // 7th param: dataLength
				data, // 8th param: data
				expectedResponseDataLength, // 9th param:
											// responseDataLength
				"Make Selectable Application");

		if (responseCommand == null) {
			result = new MakeSelectableApplicationResult(
					"CardServiceOPCardManagerCore.makeSelectableApplication.2");
			throw new CardServiceOPException(result.getResultMessage());
		} else {
			result = new MakeSelectableApplicationResult(
					responseCommand.sw());
		}

		return result;
	}

	/**
	 * Opens a secure channel by running the authentication with the given
	 * input. On any exception the secure channel is closed.
	 * 
	 * @param openSecureInput
	 *            open secure channel object describing open secure channel
	 *            inputs
	 * @return Result of the open secure operation
	 */
	public Result openSecureChanel(AuthenticationInput openSecureInput)
			throws Exception {

		try {
			ctracer.debug("<openSecureChanel>", "enter");
			if (openSecureInput == null) {
				throw new CardServiceOPException("invalid authentication data input");

			}

			Result result = null;

			result = authentication(openSecureInput);


			// A non-OK authentication result is returned as is, without closing the channel.
			if (!result.isOK()) {
				return result;
			}
		} catch (Exception x) {
			// Any exception during authentication, including the null input check, closes the
			// secure channel before it is rethrown.
			closeSecureChanel();
			throw x;
		}

		// On success a new Result is returned in place of the authentication result.
		return new Result(SW_OK, OP_APDU_OFF_CARD);
	}

	/**
	 * Sends a PUT DATA command. TAG must be on two bytes.
	 * 
	 * @param tag2bytes
	 *            2 bytes of the tag
	 * @param data
	 *            data field of the command
	 * @return result of the operation
	 */
	public PutDataResult putData(byte[] tag2bytes, byte[] data)
			throws CardServiceOPException, CardTerminalException {
		ctracer.debug("<putData>", "enter");
		PutDataResult result = null;

		if (tag2bytes.length != 2) {
			throw new CardServiceOPException(
					"Tag must have a 2 bytes length.");
		}

		ResponseAPDU responseCommand = null;

		byte p1 = 0;
		byte p2 = 0;

		int dataLength = 0;

		if (tag2bytes == null) {
			result = new PutDataResult("CardServiceOPCardManagerCore.putData.10");
			throw new CardServiceOPException(result.getResultMessage());
		} else {
			p1 = tag2bytes[0];
			p2 = tag2bytes[1];

			if (data != null) {
				dataLength += (data.length);
			}

			// This overload takes its MAC and encryption flags from the session, so a session must
			// be set before calling.
			responseCommand = sendCommandAPDU(
					OP_APDU_CLA_NO_SECURE, // 1st param: CLA
					OP_APDU_INS_PUT_DATA, // 2nd param: ins
					p1, // 3rd param: p1
					p2, // 4th param: p2
					dataLength, // 5th param: dataLength
					data, // 6th param: data*
					-1, // 7th param: responseDataLength
					"Put Data");
		}

		if (responseCommand == null) {
			result = new PutDataResult("CardServiceOPCardManagerCore.putData.10");
			throw new CardServiceOPException(result.getResultMessage());
		} else {
			result = new PutDataResult(responseCommand.sw());
		}

		return result;
	}

	/**
	 * This command is used to load keys into a security domain.<br>
	 * 
	 * @param replaceThisKeyVersionNumber
	 *            if true bit 0x80 of P1 is set
	 * @param keyVersionNumber
	 *            key version to manage (P1)
	 * @param replaceThisKeyId
	 *            if true bit 0x80 of P2 is set
	 * @param keyIndexNumber
	 *            key index (P2)
	 * @param keyData
	 *            key data used for the put key command
	 * @param pinCode
	 *            optional data appended after the key data
	 * @return put key session result
	 */
	public PutKeyResult putKey(boolean replaceThisKeyVersionNumber,
			int keyVersionNumber, boolean replaceThisKeyId,
			int keyIndexNumber, byte[] keyData, byte[] pinCode)
			throws CardServiceOPException, CardTerminalException {

		ctracer.debug("<putKey>", "enter");

		PutKeyResult result = null;

		ResponseAPDU responseCommand = null;
		byte[] data = null;

		boolean useMac = false;
		boolean useEnc = false;

		byte p1 = 0;
		byte p2 = 0;

		// The replace flag sets bit 0x80, so version 1 with replace gives P1 0x81. A version
		// number that already has bit 0x80 set gives the same P1 with or without replace. P2 is
		// built the same way from the key index.
		p1 = (byte) (keyVersionNumber | (replaceThisKeyVersionNumber == true ? 0x80
				: 0));

		p2 = (byte) (keyIndexNumber | (replaceThisKeyId == true ? 0x80 : 0));

		String message = "Put Keys";

		if (keyData == null) {
			result = new PutKeyResult(
					"CardServiceOPCardManagerCore.putKey.1");
			throw new CardServiceOPException(result.getResultMessage());
		}

		// keyData is required. pinCode, when present, is appended right after it.
		int dataLength = ((keyData.length) + (pinCode == null ? 0
				: (pinCode.length)));
		data = new byte[dataLength];
		System.arraycopy(keyData, 0, data, 0, keyData.length);
		if (pinCode != null) {
			System.arraycopy(pinCode, 0, data, keyData.length, pinCode.length);
		}

		responseCommand = sendCommandAPDU(useMac, // 1st param: secMessage
				useEnc, // 2nd param: encryptData
				OP_APDU_CLA_NO_SECURE, // 3nd param: CLA
				OP_APDU_INS_PUT_KEY, // 4th param: ins
				p1, // 5th param: p1
				p2, // 6th param: p2
				dataLength, // 7th param: dataLength
				data, // 8th param: data*
				0, // 9th param: responseDataLength
				message);

		if (responseCommand == null) {
			result = new PutKeyResult(
					"CardServiceOPCardManagerCore.putKey.2");
			throw new CardServiceOPException(result.getResultMessage());
		} else {
			result = new PutKeyResult(responseCommand.sw());

			return result;
		}

	}

	/**
	 * Scan application status from the card for all accepted application
	 * life cycle filters.
	 * 
	 * @return object in the form of Enumeration of CardObjectStatus
	 */
	public Enumeration scanApplicationsStatus() throws CardTerminalException,
			CardServiceOPException {

		ctracer.debug("<scanApplicationsStatus>", "enter");

		Enumeration toReturn = null;
		Vector stockFinal = new Vector();
		// Each application life cycle filter that getStatusOn accepts is queried in turn; any
		// other value would be rejected there with an exception.
		Enumeration enumRes = getStatusOn(
				OBJECT_STATUS_ON_APPLICATION,
				OP_STATUS_DELETED);

		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_APPLICATION,
				OP_STATUS_INSTALLED);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_APPLICATION,
				OP_STATUS_SELECTABLE);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_APPLICATION,
				OP_STATUS_PERSONALIZED);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_APPLICATION,
				OP_STATUS_BLOCKED);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_APPLICATION,
				OP_STATUS_LOCKED);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		// warning, may exist some overriding in the stock, remove doubles
		Hashtable result = new Hashtable();

		CardObjectStatus tmp = null;

		if (toReturn != null) {

			for (Enumeration e = toReturn; e.hasMoreElements();) {
				tmp = (CardObjectStatus) e.nextElement();
				if (tmp != null) {
					// A later entry with the same AID string replaces an earlier one. Hashtable
					// enumeration order is unspecified, so the result does not follow the order of
					// the filters.
					result.put(tmp.getAIDAsString(), tmp);

				}
			}

			return result.elements();
		} else {
			return toReturn;
		}

	}

	/**
	 * Scan card, which is the best method for scanning and identify the status
	 * of the whole card. Includes card manager, load file, applications.
	 * 
	 * @return object in the form of Enumeration of CardObjectStatus
	 */
	public Enumeration scanCard() throws CardTerminalException,
			CardServiceOPException {
		ctracer.debug("<scan>", "enter");

		// Cleared so that an AID from an earlier scan cannot hide an application on this card.
		cmAidFromGetStatus = "";
		Enumeration enumResCM = null;
		Enumeration enumResLoadFiles = null;
		Enumeration enumResAppli = null;

		Enumeration toReturn = null;
		Vector stockFinal = new Vector();

		// The card manager is scanned first so that cmAidFromGetStatus holds its AID before
		// applications are filtered. The application scan can report the card manager too, and
		// that entry is skipped by AID string below.
		enumResCM = scanCardManagerStatus();
		if (enumResCM != null) {

			for (Enumeration e = enumResCM; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumResLoadFiles = scanLoadFilesStatus();
		if (enumResLoadFiles != null) {

			for (Enumeration e = enumResLoadFiles; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumResAppli = scanApplicationsStatus();
		if (enumResAppli != null) {

			CardObjectStatus tmp = null;

			for (Enumeration e = enumResAppli; e.hasMoreElements();) {
				tmp = (CardObjectStatus) e.nextElement();

				if (tmp != null) {

					String candidate = tmp.getAIDAsString();

					if (!(cmAidFromGetStatus.equals(candidate))) {
						stockFinal.addElement(tmp);
					}
				}
			}

			return stockFinal.elements();
		} else {
			return toReturn;
		}

	}

	/**
	 * Get card manager status, including all possible lifecycles.
	 * 
	 * @return object in the form of Enumeration of CardObjectStatus
	 */
	public Enumeration scanCardManagerStatus() throws CardTerminalException,
			CardServiceOPException {

		ctracer.debug("<scanCardManagerStatus>", "enter");

		Enumeration toReturn = null;
		Vector stockFinal = new Vector();
		Enumeration enumRes = getStatusOn(
				OBJECT_STATUS_ON_CARD_MANAGER,
				OP_CM_STATUS_READY);

		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_CARD_MANAGER,
				OP_CM_STATUS_INITIALISED);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_CARD_MANAGER,
				OP_CM_STATUS_SECURED);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_CARD_MANAGER,
				OP_CM_STATUS_LOCKED);

		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		enumRes = getStatusOn(
				OBJECT_STATUS_ON_CARD_MANAGER,
				OP_CM_STATUS_TERMINATED);
		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		// warning, may exist some overriding in the stock, remove doubles:
		// only one entry per AID is kept
		Hashtable result = new Hashtable();

		CardObjectStatus tmp = null;

		if (toReturn != null) {

			for (Enumeration e = toReturn; e.hasMoreElements();) {
				tmp = (CardObjectStatus) e.nextElement();

				if (tmp != null) {

					String candidate = tmp.getAIDAsString();
					// The last card manager AID seen is kept in this field for scanCard. Entries
					// with the same AID string collapse into one Hashtable entry.
					cmAidFromGetStatus = candidate;

					result.put(cmAidFromGetStatus, tmp);

				}
			}

			return result.elements();
		} else {
			return toReturn;
		}
	}

	/**
	 * Scan Load Files information from card by send GetStatus commands successively.
	 * 
	 * @return object in the form of Enumeration of CardObjectStatus
	 */
	public Enumeration scanLoadFilesStatus() throws CardTerminalException,
			CardServiceOPException {

		ctracer.debug("<scanLoadFileStatus>", "enter");

		Enumeration toReturn = null;
		Vector stockFinal = new Vector();
		Enumeration enumRes = getStatusOn(
				OBJECT_STATUS_ON_LOADFILE,
				OP_STATUS_LOADED);

		if (enumRes != null) {

			for (Enumeration e = enumRes; e.hasMoreElements();) {
				stockFinal.addElement(e.nextElement());
			}

			toReturn = stockFinal.elements();
		}

		Hashtable result = new Hashtable();

		CardObjectStatus tmp = null;

		if (toReturn != null) {

			for (Enumeration e = toReturn; e.hasMoreElements();) {
				tmp = (CardObjectStatus) e.nextElement();

				if (tmp != null) {

					result.put(tmp.getAIDAsString(), tmp);

				}
			}

			return result.elements();
		} else {
			return toReturn;
		}
	}

	/**
	 * Simple method to call to select an application without returning data of
	 * select APDU.<br>
	 * This method sends SELECT command with P1 = 0x04 (select by Application
	 * AID).<br>
	 * Application ID must be nonzero and at least 5 bytes long.<br>
	 * 
	 * @param aid
	 *            applet AID to select
	 * @return result of the selection session
	 */
	public SelectResult select(AppletID aid) throws CardServiceOPException,
			CardTerminalException {

		ctracer.debug("<select1>", "enter");
		return select(aid, true, 0);
	}

	/**
	 * Complete method to call to select an application.<br>
	 * Application ID must be 5 to 16 bytes long. The current secure channel
	 * is closed before the selection.<br>
	 * 
	 * @param aid
	 *            applet ID to select
	 * @param firstOrAllOccurence
	 *            true for the first occurrence (P2 = 0x00), else P2 = 0x02
	 * @param selectByte
	 *            P1 of the select command
	 * @param expectedDataLength
	 *            data length expected by the application
	 * @return select application result
	 * 
	 */
	public SelectResult select(AppletID aid, boolean firstOrAllOccurence,
			byte selectByte, int expectedDataLength)
			throws CardServiceOPException, CardTerminalException {

		ctracer.debug("<select3>", "enter");

		boolean useMac = false;
		boolean useEnc = false;

		ResponseAPDU response = null;

		SelectResult result = null;

		// Every select closes the current secure channel first, even when the argument checks
		// below then throw.
		closeSecureChanel();

		if (aid == null) {
			throw new CardServiceOPException("Application ID is null");
		}

		byte[] buf = aid.getBytes();

		if (buf == null) {
			throw new CardServiceOPException(
					"buffer of Application ID is null");
		}

		int receiveLen = buf.length;

		// The AID must be 5 to 16 bytes long; this is checked before anything is sent to the card.
		if (receiveLen > 16) {
			throw new CardServiceOPException(
					"buffer of Application ID is too big");
		} else if (receiveLen < 5) {
			throw new CardServiceOPException(
					"buffer of Application ID is too short");
		}

		// P2 0x00 asks for the first occurrence, 0x02 for the next one.
		byte p2_select_value = firstOrAllOccurence ? OP_SELECT_FIRST_OR_LAST_OCCUR
				: OP_SELECT_NEXT_OCCUR;

		response = sendCommandAPDU(useMac, // 1st param: secMessage
				useEnc, // 2nd param: encryptData
				OP_APDU_CLA_GENERAL_COMMAND, // 3nd param: CLA
				OP_APDU_INS_SELECT, // 4th param: ins
				selectByte, // 5th param: p1
				p2_select_value, // 6th param: p2
				receiveLen, // 7th param: dataLength
				buf, // 8th param: data*
				expectedDataLength, // 9th param: responseDataLength
				"Select");

		if (response == null) {
			throw new CardServiceOPException("response from card is null");
		}

		else {
			result = new SelectResult(response.sw());
			if (result.isOK()) {
				byte[] tmp = response.data();

				if (tmp != null) {
					TLV fci = null;
					try {
						fci = new TLV(tmp);
						TLV data_application = null;

						if (fci == null) {
							throw new CardServiceOPException(
									"TLV data is null in card response");
						}

						// The response must start with the FCI tag and must contain the AID tag.
						// Otherwise the exception is caught below, and the returned result keeps
						// its status word but has no AID set.
						if (!new Tag(TLV_TAG_FCI).equals(fci.tag())) {
							throw new CardServiceOPException(
									"bad tag in TLV data response");
						}

						TLV appAIDValue = fci
								.findTag(new Tag(TLV_TAG_AID), null);

						if (appAIDValue == null) {
							throw new CardServiceOPException(
									"TLV tag AID not found in response from card");
						}

						byte[] data = appAIDValue.toBinaryContent();

						if (data == null) {
							throw new CardServiceOPException(
									"null value in TLV data in the response from the card");
						}

						AppletID AIDValue = null;
						try {
							AIDValue = new AppletID(data);
						} catch (Exception e) {
							String message = e.getMessage();
							throw new CardServiceOPException(
									"ApplicationAID creation fails " + message);

						}

						result.setAID(AIDValue);

						data_application = fci.findTag(new Tag(
								TLV_TAG_PROPRIETARY_DATA), null);

						if (data_application != null) {
							data = data_application.toBinaryContent();

							if (data == null) {
								throw new CardServiceOPException(
										"null tlv proprietaryData value");
							}

							result.setProprietaryData(data);
						}

						data_application = fci.findTag(new Tag(
								TLV_TAG_APP_PROD_LIFE_CYCLE),
								data_application);

						if (data_application != null) {
							data = data_application.toBinaryContent();

							if (data == null) {
								throw new CardServiceOPException(
										"null tlv productionLifeCycleData value");
							}
							result.setProductionLifeCycleData(data);
						}

						data_application = fci.findTag(new Tag(
								TLV_TAG_MAXIMUM_BLOCK_LENGTH),
								data_application);
						if (data_application != null) {
							data = data_application.toBinaryContent();

							if (data == null) {
								throw new CardServiceOPException(
										"null tlv maximumBlockLengthData value");
							}
							// The first byte of the value is the maximum block length, unsigned.
							result.setMaximumBlockLength(data[0] & 0xFF);
						}
					} catch (Exception e) {
						// FCI parsing errors are ignored
					}
				}
			}
			return result;
		}

	}

	/**
	 * Same as select(AppletID aid, boolean firstOrAllOccurence, byte
	 * selectByte, int expectedDataLength), with selectByte set to 0x04.
	 * 
	 * @param aid
	 *            applet ID to select
	 * @param firstOrAllOccurence
	 *            true for the first occurrence (P2 = 0x00), else P2 = 0x02
	 * @param expectedDataLength
	 *            data length expected by the application
	 * @return select application result
	 * 
	 */
	public SelectResult select(AppletID aid, boolean firstOrAllOccurence,
			int expectedDataLength) throws CardServiceOPException,
			CardTerminalException {
		ctracer.debug("<select2>", "enter");
		return select(aid, firstOrAllOccurence, OP_SELECT_BY_NAME,
				expectedDataLength);
	}

	/**
	 * Select the Card Manager: its AID becomes the security domain AID, which
	 * is then selected.<br>
	 * 
	 * @return select application result
	 */
	public SelectResult selectCardManager() throws CardServiceOPException,
			CardTerminalException {

		ctracer.debug("<selectCardManager>", "enter");

		// The security domain AID is set through a static method of OPSecuritySession, not on this
		// service's session object.
		OPSecuritySession
				.setSecurityDomainAID(OPSecuritySession.getCardManagerAID());

		return selectSecurityDomain();
	}

	/**
	 * Select the Security Domain AID of the OPSecuritySession.<br>
	 * This method sends a select by doing a SELECT (aid) APDU.<br>
	 * 
	 * @return select application result
	 */
	public SelectResult selectSecurityDomain() throws CardServiceOPException,
			CardTerminalException {
		ctracer.debug("<selectSecurityDomain>", "enter");

		// This uses the one-argument select: P1 0x04, first occurrence, no expected data. The
		// secure channel is therefore closed.
		return select(new AppletID(OPSecuritySession
				.getSecurityDomainAID()));
	}

	/**
	 * Low level sendAPDU. This method is used internally to send APDU commands
	 * to the underlying card channel.
	 * 
	 * @param command
	 *            CommandAPDU object
	 * @return response from card
	 */
	public ResponseAPDU sendAPDU(CommandAPDU command)
			throws CardTerminalException {
		return sendAPDU(command, "");
	}

	/**
	 * Low level sendAPDU. This method is used internally to send APDU commands
	 * to the underlying card channel.
	 * 
	 * @param command
	 *            CommandAPDU object
	 * @param operationName
	 *            name of executed operation (for traces)
	 * @return response from card
	 */
	public ResponseAPDU sendAPDU(CommandAPDU command, String operationName)
			throws CardTerminalException {
		// A null command is rejected before any trace or channel use.
		if (command == null)
			throw new CardServiceInvalidParameterException("command = null");

		ResponseAPDU response = null;

		byte[] b = command.getBytes();
		String cmdMessageTmp = HEX.toHex(b, 0, b.length, " ");

		ctracer.info("<sendAPDU> to card ", cmdMessageTmp);

		_OPTrace.traceCommandName(operationName);
		_OPTrace.traceToCard(cmdMessageTmp);

		// The channel is allocated per command and released in finally, so a terminal error does
		// not leave it held.
		try {
			allocateCardChannel();
			response = getCardChannel().sendCommandAPDU(command);
		} finally {
			releaseCardChannel();
		}
		b = response.getBytes();
		String responseMessageMess = HEX.toHex(b, 0, b.length, " ");

		ctracer.info("<sendAPDU> response from card ", responseMessageMess);

		_OPTrace.traceFromCard(responseMessageMess);

		return response;
	}

	/**
	 * Low level sendAPDU. The command bytes are built into an opencard APDU
	 * object and sent to the underlying card channel.
	 * 
	 * @param command
	 *            bytes of command APDU
	 * @return response from the card
	 */
	public ResponseAPDU sendAPDU(byte[] command) throws CardTerminalException {
		return sendAPDU(command, "");
	}

	/**
	 * Low level sendAPDU. The command bytes are built into an opencard APDU
	 * object and sent to the underlying card channel.
	 * 
	 * @param command
	 *            bytes of command APDU
	 * @param operationName
	 *            name of executed operation (for traces)
	 * @return response from the card
	 */
	public ResponseAPDU sendAPDU(byte[] command, String operationName)
			throws CardTerminalException {
		return sendAPDU(new CommandAPDU(command), operationName);
	}

	/**
	 * Same function as sendAPDU(byte[]) for applications returning response
	 * APDU as bytes instead of ResponseAPDU object.This will ask the
	 * underlying card channel to execute the command APDU passed as bytes.
	 * 
	 * @param command
	 *            bytes of command APDU
	 * @return response bytes from the card
	 */
	public byte[] sendBytesAPDU(byte[] command) throws CardTerminalException {
		return sendBytesAPDU(command, "");
	}

	/**
	 * Same function as sendAPDU(byte[]) for applications returning response
	 * APDU as bytes instead of ResponseAPDU object.This will ask the
	 * underlying card channel to execute the command APDU passed as bytes.
	 * 
	 * @param command
	 *            bytes of command APDU
	 * @param operationName
	 *            name of executed operation (for traces)
	 * @return response bytes from the card
	 */
	public byte[] sendBytesAPDU(byte[] command, String operationName)
			throws CardTerminalException {

		return sendAPDU(new CommandAPDU(command), operationName)
				.getBytes();
	}

	/**
	 * Sends a command to the card with APDU from header and data, using the
	 * secure messaging state of the security session.
	 * 
	 * @param CLA
	 *            The cla byte passed
	 * @param INS
	 *            The instruction byte passed
	 * @param P1
	 *            The p1 byte passed
	 * @param P2
	 *            The p2 byte passed
	 * @param LC
	 *            DataLength
	 * @param dataField
	 *            bytes of data field
	 * @param MAX_EXPECTED_RESPONSE_LEN
	 *            Maximum response length expected
	 */
	public ResponseAPDU sendCommandAPDU(byte CLA, byte INS, byte P1, byte P2,
			int LC, byte[] dataField, int MAX_EXPECTED_RESPONSE_LEN)
			throws CardTerminalException, CardServiceOPException {

		return sendCommandAPDU(CLA, INS, P1, P2, LC, dataField,
				MAX_EXPECTED_RESPONSE_LEN, "");

	}

	/**
	 * Sends a command to the card with APDU from header and data. Same as
	 * previous function with <i>commandMessage</i> argument which makes it more
	 * suitable for traces.
	 * 
	 * @param CLA
	 *            The cla byte passed
	 * @param INS
	 *            The instruction byte passed
	 * @param P1
	 *            The p1 byte passed
	 * @param P2
	 *            The p2 byte passed
	 * @param LC
	 *            DataLength
	 * @param dataField
	 *            bytes of data field
	 * @param MAX_EXPECTED_RESPONSE_LEN
	 *            Maximum response length expected
	 * @param commandMessage
	 *            a string used for traces.
	 */
	public ResponseAPDU sendCommandAPDU(byte CLA, byte INS, byte P1, byte P2,
			int LC, byte[] dataField, int MAX_EXPECTED_RESPONSE_LEN,
			String commandMessage) throws CardTerminalException,
			CardServiceOPException {

		// The MAC and encryption flags come from the current session, so a session must have been
		// set with setSecuritySession.
		return sendCommandAPDU(session.isMacing(), // 1st param: secMessage
				session.isCrypted(), // 2nd param: encryptData
				CLA, // 3nd param: CLA
				INS, // 4th param: ins
				P1, // 5th param: p1
				P2, // 6th param: p2
				LC, // 7th param: dataLength
				dataField, // 8th param: data*
				MAX_EXPECTED_RESPONSE_LEN, // 9th param: responseDataLength
				commandMessage);
	}

	/**
	 * Sends a command to the card with APDU from header and data.
	 * 
	 * @param secureMessage
	 *            if true, protects the C-APDU before sending to card
	 * @param encryptData
	 *            if true, protects the data field of the C-APDU before sending
	 *            to card
	 * @param CLA
	 *            The cla byte passed
	 * @param INS
	 *            The instruction byte passed
	 * @param P1
	 *            The p1 byte passed
	 * @param P2
	 *            The p2 byte passed
	 * @param LC
	 *            DataLength
	 * @param dataField
	 *            bytes of data field
	 * @param MAX_EXPECTED_RESPONSE_LEN
	 *            Maximum response length expected
	 * @param commandMessage
	 *            a string used for traces.
	 */
	public abstract ResponseAPDU sendCommandAPDU(boolean secureMessage,
			boolean encryptData, byte CLA, byte INS, byte P1, byte P2,
			int LC, byte[] dataField, int MAX_EXPECTED_RESPONSE_LEN,
			String commandMessage) throws CardTerminalException,
			CardServiceOPException;

	public abstract void setFullCrypto(boolean fullCrypto);

	public boolean setISOTPDUMode(boolean ISOTPDU) {

		boolean returnValue = false;

		// The returned value is the mode read before any change, not the mode requested.
		returnValue = isISOTPDUMode();
		ctracer.debug("setISOTPDUMode", "current mode is " + returnValue + ". Mode to set is " + ISOTPDU);

		if (returnValue == ISOTPDU) {
			return returnValue;
		}

		// Boolean.valueOf is true only for "true", ignoring case, so any other value of
		// velnetia.enableISOTPDUModeSetting blocks the change. The property defaults to "true".
		boolean enableMode = Boolean.valueOf(System.getProperty("velnetia.enableISOTPDUModeSetting", "true")).booleanValue();

		if (enableMode == false) {
			ctracer.debug("setISOTPDUMode", "mode change is disable by velnetia.enableISOTPDUModeSetting property");
			return returnValue;
		}


		try {
			boolean deleteChannel = false;
			if (getCardChannel() == null) {
				allocateCardChannel();
				deleteChannel = true;
			}
			CardTerminal ct = getCardChannel().getCardTerminal();
			if (deleteChannel) {
				releaseCardChannel();
			}
			Class classe = ct.getClass();
			// Only the terminal's own class is searched. A missing method or a failing call is
			// traced, and the earlier mode is still returned.
			Method m = classe.getDeclaredMethod("setISOTPDUMode",
					new Class[] { boolean.class });
			m.invoke(ct, new Object[] { new Boolean(ISOTPDU) });

		} catch (Exception x) {
			ctracer.debug("setISOTPDUMode", x);
		}

		return returnValue;

	}

	/**
	 * Set or replace current security session of the card service.
	 * 
	 * @param GPSK
	 *            new security session object
	 */
	public void setSecuritySession(OPSecuritySession GPSK) {
		session = GPSK;
	}

	/**
	 * 3723500 ms gives "1 h 2 min 3 s ". Minutes are shown whenever hours are shown, even at 0.
	 * Milliseconds appear only for times under one second, so 450 ms gives "0 s 450 ms".
	 */
	private String spendTime(long milis) {

		long seconds = milis / 1000;
		long reste = 0;
		long minutes = 0;
		long hours = 0;

		if ((milis % 1000) == 0) {
			reste = 0;
		} else {
			reste = (milis % 1000);
		}

		minutes = (seconds / 60);
		if ((seconds % 60) == 0) {
			seconds = 0;
		} else {
			seconds = (seconds % 60);
		}

		hours = (minutes / 60);
		if ((minutes % 60) == 0) {
			minutes = 0;
		} else {
			minutes = (minutes % 60);
		}

		String struct_time = "";

		if (hours != 0) {
			struct_time += hours + " h ";
		}

		if ((minutes != 0) || (hours != 0)) {
			struct_time += minutes + " min ";
		}

		struct_time += seconds + " s ";

		if ((hours == 0) && (minutes == 0) && (seconds == 0)) {
			struct_time += reste + " ms";
		}

		return struct_time;

	}

	/**
	 * Unblocking the PIN code of application.
	 * 
	 * @param newPINCode
	 *            new PINCode
	 * @return Result of pin verification session
	 * 
	 */
	public PINResult unBlockPIN(byte[] newPINCode)
			throws CardTerminalException, CardServiceOPException {

		ctracer.debug("<unBlockPIN>", "enter");
		// Unblocking sends a null old PIN, so only the new PIN is in the data field, with DEK key
		// index 0 as P2.
		return changePIN((byte[]) null, 0x00, newPINCode);
	}

	/**
	 * Verify PIN. Currently unsupported feature, always returns null.
	 * 
	 * @param refCtrl
	 *            reference control parameter
	 * @param pin
	 *            PIN code
	 * @param dataStr
	 *            additional data sent to the card
	 * @return Result of validation session
	 */
	public VerifyResult verifyPin(int refCtrl, byte[] pin,
			byte[] dataStr) {
		ctracer.debug("<verifyPin>", "enter");
		return null;
	}

	/**
	 * Warm reset of the card.
	 * 
	 * @return Answer To Reset of the card, or null without scheduler.
	 */
	public byte[] warmReset() throws CardTerminalException,
			CardServiceOPException {

		boolean warmResetFlag = true;
		byte[] ret = new byte[0];

		ctracer.debug("warmReset", "");
		CardServiceScheduler scheduler = getCardServiceScheduler();

		// Without a scheduler, null is returned and nothing is traced. coldReset has no such
		// check.
		if (scheduler == null) {
			return null;
		}

		_OPTrace.traceCommandName("warmReset");
		_OPTrace.traceToCard(" ");

		try {

			allocateCardChannel();

			// warmResetFlag is passed to the scheduler's reset together with the allocated
			// channel.
			ret = scheduler.reset(getCardChannel(), warmResetFlag).getATR();
		} finally {
			releaseCardChannel();
		}

		String message = "<Warm Reset> ATR from card " + ret;
		String trace = HEX.toHex(ret, 0, ret.length, " ");

		ctracer.debug("warmReset", message);

		_OPTrace.traceFromCard(trace);

		return ret;
	}

}
