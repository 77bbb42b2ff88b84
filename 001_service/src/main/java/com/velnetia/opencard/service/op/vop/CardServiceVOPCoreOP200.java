/*
 * Opens a secure channel with a card and loads keys into it. authentication reads a key file into
 * a static key manager and can select a security domain. It then calls initializeUpdate, which
 * sends a fresh host random and splits the card's 28-byte reply. authenticateCard checks the
 * reply, derives session keys and verifies the card cryptogram, and externalAuthenticate sends the
 * host cryptogram and sets the session state. sendCommandAPDU wraps every command and adds a MAC
 * or encryption as that state requires. The putKey overloads build key data and pass it to the
 * superclass putKey.
 */
package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.AuthenticationInput;
import com.velnetia.opencard.service.op.CardServiceOPException;
import com.velnetia.opencard.service.op.MotherKey;
import com.velnetia.opencard.service.op.OPKey;
import com.velnetia.opencard.service.op.OPKeyManager;
import com.velnetia.opencard.service.op.OPKeySet;
import com.velnetia.opencard.service.op.OPSecuritySession;
import com.velnetia.opencard.service.op.PutKeyResult;
import com.velnetia.opencard.service.op.Result;
import com.velnetia.opencard.service.op.op200.CardServiceOP200;
import com.velnetia.util.HEX;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.Tracer;

public abstract class CardServiceVOPCoreOP200 extends CardServiceOP200 implements VOPCardManagerConstants {

	// constants for the initializeUpdate
	private static final int OFFSET_DATA_DIVERSIFICATION 	= 0;	// 10 bytes
	private static final int LG_DATA_DIVERSIFICATION 		= 10;
	private static final int OFFSET_KEY_INFORMATION 		= OFFSET_DATA_DIVERSIFICATION + LG_DATA_DIVERSIFICATION;	// 2 bytes
	private static final int LG_KEY_INFORMATION 			= 2;
	private static final int OFFSET_CARD_RANDOM 			= OFFSET_KEY_INFORMATION + LG_KEY_INFORMATION;				// 8 bytes
	private static final int LG_CARD_RANDOM 				= 8;
	private static final int OFFSET_CARD_CRYPTOGRAM 		= OFFSET_CARD_RANDOM + LG_CARD_RANDOM;						// 8 bytes
	private static final int LG_CARD_CRYPTOGRAM 			= 8;
	/**
	 * The offsets chain: diversification data at 0..9, key information at 10..11, card random at
	 * 12..19 and card cryptogram at 20..27, so the length is 10+2+8+8 = 28. initializeUpdate uses
	 * it as Le and rejects a reply of any other length.
	 */
	private static final int LG_INITIALIZE_UPDATE_RESPONSE 	= OFFSET_CARD_CRYPTOGRAM + LG_CARD_CRYPTOGRAM;				// 28 bytes

	/**
	 * Static, so every instance shares one key manager. authentication replaces it on each call,
	 * and authenticateCard reads it through GetKeyManager.
	 */
	private static OPKeyManager _OPKeyManager = null;

	private static Tracer ctracer = new Tracer(CardServiceVOPCoreOP200.class);

	public final String NULL_RESP = "response from card is null";
	/**
	 * Holds the MAC state used across commands; closeSecureChanel and externalAuthenticate reset
	 * its ICV.
	 */
	CryptoVOP cryptoVOP;
	/**
	 * Written by initializeUpdate and read by authenticateCard, so initializeUpdate must run first
	 * in the same session.
	 */
	byte[] hostRandom;

	public CardServiceVOPCoreOP200() throws CardServiceVOPException {
		ctracer.debug("<init>", "initializing");
		cryptoVOP = new CryptoVOP();
	}

	public static OPKeyManager GetKeyManager() {
		return _OPKeyManager;
	}

	public static void SetKeyManager(OPKeyManager keyManager) {
		_OPKeyManager = keyManager;
	}

	/**
	 * Returns the host cryptogram for External Authenticate. As a side effect it stores the
	 * encryption, MAC and KEK session keys in the session. A requested index or version of 0 means
	 * "accept what the card reported". For example, index 0 with a card index of 1 is taken as 1,
	 * while a request for 2 against a card index of 1 throws.
	 */
	private byte[] authenticateCard(InitializeUpdateResult initUpdate, int parametersKeySetVersion, int parametersKeyIndex, MotherKey diversificationInfos) throws CardServiceVOPException, CardServiceOPException {
		if (parametersKeyIndex == 0) {
			parametersKeyIndex = initUpdate.getKeyIndex();
		}
		if (initUpdate.getKeyIndex() != parametersKeyIndex) {
			throw new CardServiceVOPException(" key index returned by card is different of input key index");
		}
		int cardSetVersion = initUpdate.getKeySetVersion();
		if (parametersKeySetVersion == 0) {
			parametersKeySetVersion = cardSetVersion;
		}
		if (cardSetVersion != parametersKeySetVersion) {
			throw new CardServiceVOPException(" key set version returned by card is different of input key set version");
		}
		OPKeySet keySet = null;

		if (diversificationInfos == null) {
			throw new CardServiceVOPException("diversification information is mandatory ");
		}
		String diversificationMode = diversificationInfos.getDiversificationMode();
		if (diversificationMode == null) {
			throw new CardServiceVOPException("unknown diversification mode (null)");
		}
		if (!MotherKey.isKnownMode(diversificationMode)) {
			throw new CardServiceVOPException("unknown diversification mode : " + diversificationMode);
		}
		// verify if key already diversified
		keySet = GetKeyManager().findKeySet(parametersKeySetVersion);
		// Two paths. NONE, or VISA with a matching key set in the file, uses the stored static
		// keys. VISA with no stored set derives three keys from the mother key and the card data.
		if (diversificationMode.equals("NONE")||(diversificationMode.equals("VISA")&&(keySet!=null))) {
			// key already diversified (static key)
			if (keySet == null) {
				throw new CardServiceVOPException("key set version not found in key file : " + Integer
						.toString(parametersKeySetVersion));
			}
			keySet.setFirstIndex(parametersKeyIndex);
		}
		else // diversification visa
		if (diversificationMode.equals("VISA") && (keySet == null)) {
			String mothersKeys[] = diversificationInfos.getParameters();
			if (mothersKeys == null) {
				throw new CardServiceVOPException("invalid diversification parameters in key file for " + diversificationInfos
						.getName());
			}
			if (mothersKeys.length == 0) {
				throw new CardServiceVOPException("a key is mandatory in key file for " + diversificationInfos
						.getName());
			}
			// get mother key
			byte[] motherKey = null;
			// Only the first mother key listed in the parameters is used.
			String mk = mothersKeys[0];
			try {
				byte[] aux = HEX.parseByteArray(mk, " ,.");
				// A 24-byte key is used as is. A 16-byte key K1 K2 becomes K1 K2 K1 by copying its
				// first 8 bytes to positions 16..23.
				if (aux.length == 24) {
					motherKey = aux;
				}
				else if (aux.length == 16) {
					motherKey = new byte[24];
					System.arraycopy(aux, 0, motherKey, 0, 16);
					System.arraycopy(aux, 0, motherKey, 16, 8);	}
				else {
					throw new CardServiceVOPException("invalid mother key length [" + mk + "] in key file for " + diversificationInfos
							.getName());
				}
			}
			catch (Exception e) {
				throw new CardServiceVOPException("invalid mother key [" + mk + "] in key file for " + diversificationInfos
						.getName());
			}
			// get diversification data
			byte[] diversificationData = new byte[8];
			byte cardSerialNumber[] = initUpdate.getCardSerialNumber();
			if (cardSerialNumber == null) {
				throw new CardServiceVOPException("No Diversification data from card");
			}
			if (cardSerialNumber.length < 8) {
				throw new CardServiceVOPException("Diversification data from card are too short (8 byte at least) : " + HEX
						.toHex(cardSerialNumber, 0, cardSerialNumber.length, " "));
			}
			// Only the first 8 bytes of the card serial number serve as diversification data.
			System.arraycopy(cardSerialNumber, 0, diversificationData, 0, 8);
			// calculate the keys (key type 129 = DES-ECB)
			keySet = new OPKeySet(3);
			byte xor[] = new byte[16];
			byte[] enc;
			// ENC
			xor = new byte[16];
			// Each derived key follows the same steps. A 16-byte constant block gets bytes 2..9
			// overwritten with the 8 diversification bytes. The block is encrypted with the mother
			// key in triple-DES ECB, and the 16-byte result is widened to 24 bytes by repeating
			// its first 8. Slot 1 holds ENC, slot 2 MAC and slot 3 KEK.
			System.arraycopy(HEX.parseByteArray(DIV_VISA_KDC_1, " "), 0, xor, 0, 16);
			System.arraycopy(diversificationData, 0, xor, 2, 8);
			enc = cryptoVOP.encryptDES3ECB(motherKey, xor);
			byte tmp24[] = new byte[24];
			System.arraycopy(enc, 0, tmp24, 0, 16);
			System.arraycopy(enc, 0, tmp24, 16, 8);
			keySet.setKey(new OPKey(OPKey.DES_ECB, tmp24), 1);
			// MAC
			xor = new byte[16];
			System.arraycopy(HEX.parseByteArray(DIV_VISA_KDC_2, " "), 0, xor, 0, 16);
			System.arraycopy(diversificationData, 0, xor, 2, 8);
			enc = cryptoVOP.encryptDES3ECB(motherKey, xor);
			tmp24 = new byte[24];
			System.arraycopy(enc, 0, tmp24, 0, 16);
			System.arraycopy(enc, 0, tmp24, 16, 8);
			keySet.setKey(new OPKey(OPKey.DES_ECB, tmp24), 2);
			// KEK
			xor = new byte[16];
			System.arraycopy(HEX.parseByteArray(DIV_VISA_KDC_3, " "), 0, xor, 0, 16);
			System.arraycopy(diversificationData, 0, xor, 2, 8);
			enc = cryptoVOP.encryptDES3ECB(motherKey, xor);
			tmp24 = new byte[24];
			System.arraycopy(enc, 0, tmp24, 0, 16);
			System.arraycopy(enc, 0, tmp24, 16, 8);
			keySet.setKey(new OPKey(OPKey.DES_ECB, tmp24), 3);

			keySet.setFirstIndex(parametersKeyIndex);
		}

		// Calculate derivation data
		byte[] derivationDataBlock = new byte[16];

		byte[] cardRandom = initUpdate.getCardRandomNumber();
		// The derivation block is card random 4..7, host random 0..3, card random 0..3, then host
		// random 4..7. Both randoms must hold at least 8 bytes.
		System.arraycopy(cardRandom, 4, derivationDataBlock, 0, 4);
		// hostRandom[0..3]
		System.arraycopy(hostRandom, 0, derivationDataBlock, 4, 4);

		System.arraycopy(cardRandom, 0, derivationDataBlock, 8, 4);
		// hostRandom[4..7]
		System.arraycopy(hostRandom, 4, derivationDataBlock, 12, 4);

		print("cardRandom", cardRandom);
		print("hostRandom", hostRandom);
		print("derivationInputData", derivationDataBlock);

		// Calculate session key (key type 129 = DES-ECB, 130 = DES-CBC)
		byte[] sessionKey = new byte[16];
		// Slot 1 becomes the encryption session key and slot 2 the MAC session key. Both are
		// encrypted over the derivation block, in ECB or CBC according to the static key's type.
		// Slot 3 is stored as the KEK with its static value unchanged. Keys past slot 3 are
		// computed but not stored, because the switch has no other case.
		for (int i = 1; i <= keySet.getSize(); i++) {
			OPKey k = keySet.getOPKeyElement(i);
			byte[] staticKey = k.getKey();
			if (k.getKeyType() == OPKey.DES_ECB) {
				sessionKey = cryptoVOP.encryptDES3ECB(staticKey, derivationDataBlock);
			}
			else if (k.getKeyType() == OPKey.DES_CBC) {
				sessionKey = cryptoVOP.encryptDES3CBC(staticKey, derivationDataBlock);
			}
			else {
				throw new CardServiceVOPException("invalid key type (must be des-cbc or des-ebc)");
			}
			// Widens the 16-byte result to 24 bytes (K1 K2 K1) in the same form used for the
			// derived static keys.
			byte[] tmp24 = new byte[24];
			System.arraycopy(sessionKey, 0, tmp24, 0, 16);
			System.arraycopy(sessionKey, 0, tmp24, 16, 8);
			sessionKey = tmp24;
			switch (i) {
				case 1: {
						session.setOPSessionKeyForEncryption(new OPKey(k.getKeyType(), sessionKey));
						break;
					}
				case 2: {
						session.setOPSessionKeyForMacing(new OPKey(k.getKeyType(), sessionKey));
						break;
					}
				case 3: {
						session.setOPSessionKeyForKEK(new OPKey(k.getKeyType(), staticKey));
						break;
					}
			}
		}

		// The card cryptogram is a zero-ICV MAC, under the encryption session key, over host
		// random, card random and an 8-byte pad block starting with 80: 24 bytes in all.
		byte[] crypto = toBytes("80 00 00 00 00 00 00 00");
		byte[] hostAndCardRandom = new byte[8 + 8 + 8];
		System.arraycopy(hostRandom, 0, hostAndCardRandom, 0, 8);
		System.arraycopy(cardRandom, 0, hostAndCardRandom, 8, 8);
		System.arraycopy(crypto, 0, hostAndCardRandom, 16, 8);
		print("hostAndCardRandom", hostAndCardRandom);
		cryptoVOP.calculateMacWithZeroICV(session.getOPSessionKeyForEncryption().getKey(), hostAndCardRandom, hostAndCardRandom.length);
		cryptoVOP.getMac();
		byte[] calculatedCardCryptogram = cryptoVOP.getMac();
		print("calculatedCardCryptogram", calculatedCardCryptogram);
		byte[] cryptoFromCard = initUpdate.getCryptoFromCard();
		print("cryptoFromCard", cryptoFromCard);

		// The loop leaves i at the first mismatching byte, so i < 8 means the card's cryptogram
		// differs from the one computed here. Both arrays must hold at least 8 bytes.
		int i = 0;
		for (; i < 8; i++) {
			if (cryptoFromCard[i] != calculatedCardCryptogram[i]) {
				break;
			}
		}
		if (i < 8) {
			throw new CardServiceVOPException("authentication failed");
		}

		// The host cryptogram uses the same MAC with the two randoms swapped, card random first.
		// The card can check it only with the same session keys.
		byte[] cardAndHostRandom = new byte[8 + 8 + 8];
		System.arraycopy(cardRandom, 0, cardAndHostRandom, 0, 8);
		System.arraycopy(hostRandom, 0, cardAndHostRandom, 8, 8);
		System.arraycopy(crypto, 0, cardAndHostRandom, 16, 8);
		print("cardAndHostRandom", cardAndHostRandom);
		cryptoVOP.calculateMacWithZeroICV(session.getOPSessionKeyForEncryption().getKey(), cardAndHostRandom, cardAndHostRandom.length);
		cryptoVOP.getMac();
		byte[] calculatedHostCryptogram = cryptoVOP.getMac();
		print("hostCryptogram", calculatedHostCryptogram);

		return calculatedHostCryptogram;
	}

	/**
	 * The input must be a VOPAuthenticationInput; the cast throws ClassCastException for any other
	 * type. A failed select or Initialize Update status is returned as a Result, while an
	 * authentication mismatch is thrown.
	 */
	public Result authentication(AuthenticationInput authenticationInput) throws CardTerminalException, CardServiceOPException {

		ctracer.debug("<authentication>", "enter");

		byte[] securityDomainAID = null;

		// extract all paramaters
		if (authenticationInput == null) {
			throw new CardServiceVOPException("authentication : null input data");
		}
		VOPAuthenticationInput vopAuthenticationInput = (VOPAuthenticationInput) authenticationInput;
		String keyfile = vopAuthenticationInput.getKeyfile();	// can be null

		// read key file
		SetKeyManager(new OPKeyManager(keyfile));

		// get diversification info
		MotherKey diversificationInfos = GetKeyManager().getDiversificationInfos();

		// Select security domain

		if (vopAuthenticationInput.isSecurityDomainSelection()) {
			// Get security session
			GetSecuritySession();
			// An AID given in the input takes precedence over the key file's default security
			// domain.
			securityDomainAID = vopAuthenticationInput.getSecurityDomainAID();
			if (securityDomainAID == null) {
				securityDomainAID = GetKeyManager().getDefaultSecurityDomainIdentifier();	// can be null
			}
			// set security domain aid to session
			OPSecuritySession.setSecurityDomainAID(securityDomainAID);

			// If the select fails, its result is returned and no Initialize Update is sent.
			Result selectResult = selectSecurityDomain();
			if (!selectResult.isOK()) {
				return selectResult;
			}
		}

		// initialize update
		int keySetVersion = 0;
		// This version goes to the card as P1 and then to authenticateCard, where 0 accepts the
		// card's version.
		if (vopAuthenticationInput.isDefaultKeySetVersion()) {
			keySetVersion = GetKeyManager().getDefaultKeySetVersion();
		}
		else {
			keySetVersion = vopAuthenticationInput.getKeySetVersion();
		}
		int keyIndex = vopAuthenticationInput.getKeyIndex();
		// Sent with keyIndex as P2. A non-9000 status skips authentication and is returned to the
		// caller.
		Result initUpdateResult = initializeUpdate(keySetVersion, keyIndex);

		if (initUpdateResult.isOK()) {
			// authenticate card
			byte[] calculatedHostCryptogram = authenticateCard((InitializeUpdateResult) initUpdateResult, keySetVersion, keyIndex, diversificationInfos);

			boolean macing = vopAuthenticationInput.isMacing();
			boolean enciphering = vopAuthenticationInput.isEnciphered();

			// external authenticate (macing & enciphering)
			return externalAuthenticate(macing, enciphering, calculatedHostCryptogram);
		}
		else {
			return initUpdateResult;
		}
	}

	/**
	 * Resets the ICV and marks the session free, so later commands are no longer forced to carry a
	 * MAC or encryption.
	 */
	public void closeSecureChanel() {
		super.closeSecureChanel();
		cryptoVOP.initializeICV();
		// reset secure chanel
		session.setSessionState(OPSecuritySession.FREE_SESSION);
	}

	/**
	 * State 3 is set first so that sendCommandAPDU does not force protection from an earlier
	 * session. The command itself is always MACed and never enciphered. The session moves to state
	 * 2 (enciphered) or 1 (MAC) only when the card answers 9000.
	 */
	public ExternalAuthenticateResult externalAuthenticate(boolean tryMacing, boolean tryEnciphering, byte[] hostCryptogram) throws CardTerminalException, CardServiceVOPException, CardServiceOPException {
		ctracer.debug("<externalAuthenticate>", "enter");
		byte[] data = null;
		// Both resets also clear a leftover state from an earlier channel before this command is
		// wrapped.
		cryptoVOP.initializeICV();
		session.setSessionState(OPSecuritySession.FREE_SESSION);
		byte cc = OP_APDU_CLA_SECURE; // class CLA secure
		byte ii = VOP_APDU_INS_EXTERNAL_AUTHENTICATE;
		byte pp1 = (byte) 0;
		// P1 bit 0x01 asks for MACed commands and bit 0x02 for encrypted ones, so requesting both
		// gives P1 = 03.
		if (tryMacing) {
			pp1 |= 0x01; // MAC
		}
		if (tryEnciphering) {
			pp1 |= 0x02; // ENC
		}
		byte pp2 = 0;
		data = hostCryptogram;
		boolean enc = false;
		boolean mac = true;
		// An Le of -1 means no Le byte is appended. Lc is the cryptogram length cast to a byte.
		ResponseAPDU resp = sendCommandAPDU(mac, enc, cc, ii, pp1, pp2, (byte) data.length, data, -1, "External Authenticate");
		if (resp == null) {
			Result res = new ExternalAuthenticateResult(NULL_RESP);
			throw new CardServiceVOPException(res.getResultMessage());
		}
		// Encryption takes precedence: when both are requested and the card answers 9000, the
		// state becomes SESSION_ENC.
		if (tryEnciphering && resp.sw() == 0x9000) {
			session.setSessionState(OPSecuritySession.SESSION_ENC); // state of the 'Secure channel session - enciphered' at the end of External Authenticate

		}
		else if (tryMacing && resp.sw() == 0x9000) {
			session.setSessionState(OPSecuritySession.SESSION_AUTH); // state of the 'Secure channel session - MAC' at the end of External Authenticate
		}
		return new ExternalAuthenticateResult(resp.sw());
	}

	public CryptoVOP getCryptoVOP() {
		return cryptoVOP;
	}

	/**
	 * P1 carries the key set version and P2 the key index, each truncated to a byte. The channel
	 * is closed first, so the command goes unprotected, and a new host random is stored for
	 * authenticateCard.
	 */
	public InitializeUpdateResult initializeUpdate(int keySetVersion, int keyIndex) throws CardTerminalException, CardServiceVOPException, CardServiceOPException {
		ctracer.debug("<initializeUpdate>", "enter");
		byte[] data = null;
		byte cc = OP_APDU_CLA_NO_SECURE; // class CLA global
		byte ii = VOP_APDU_INS_INITIALIZE_UPDATE;
		byte pp1 = (byte) keySetVersion;
		byte pp2 = (byte) keyIndex;

		closeSecureChanel();

		hostRandom = cryptoVOP.generateRandom();

		data = hostRandom;

		boolean enc = false;
		boolean mac = false; // no formatting, no decrypting and no macing

		// Le is the 28-byte reply length. MAC and encryption are both off, and the closed channel
		// forces neither.
		ResponseAPDU resp = sendCommandAPDU(mac, enc, cc, ii, pp1, pp2, (byte) data.length, data, LG_INITIALIZE_UPDATE_RESPONSE, "Initialize Update");
		if (resp == null) {
			Result res = new InitializeUpdateResult(NULL_RESP);
			throw new CardServiceVOPException(res.getResultMessage());
		}
		else {

			InitializeUpdateResult result = new InitializeUpdateResult(resp.sw());
			// On a non-9000 status, the result is returned with only its status word and no split
			// fields.
			if (result.isOK()) {
				// extract initializeUpdate response
				byte[] respData = resp.data();
				if (respData == null) {
					Result res = new VOPResult("9000 but no data");
					throw new CardServiceVOPException(res.getResultMessage());
				}
				if (respData.length != LG_INITIALIZE_UPDATE_RESPONSE) {
					Result res = new VOPResult("invalid data length");
					throw new CardServiceVOPException(res.getResultMessage() + " : " + respData.length);
				}
				// set data diversification
				byte[] dataDiversification = new byte[LG_DATA_DIVERSIFICATION];
				// Each field is copied from its fixed offset into its own array, which
				// authenticateCard later reads back through the result.
				System.arraycopy(respData, OFFSET_DATA_DIVERSIFICATION, dataDiversification, 0, LG_DATA_DIVERSIFICATION);
				result.setDataDiversification(dataDiversification);
				// set key information
				byte[] keyInformation = new byte[LG_KEY_INFORMATION];
				System.arraycopy(respData, OFFSET_KEY_INFORMATION, keyInformation, 0, LG_KEY_INFORMATION);
				result.setKeyInformation(keyInformation);
				// get card random
				byte[] cardRandom = new byte[LG_CARD_RANDOM];
				System.arraycopy(respData, OFFSET_CARD_RANDOM, cardRandom, 0, LG_CARD_RANDOM);
				result.setCardRandomNumber(cardRandom);
				// get card cryptogram
				byte[] cardCryptogram = new byte[LG_CARD_CRYPTOGRAM];
				System.arraycopy(respData, OFFSET_CARD_CRYPTOGRAM, cardCryptogram, 0, LG_CARD_CRYPTOGRAM);
				result.setCryptoFromCard(cardCryptogram);
			}
			return result;
		}
	}

	public boolean isFullCrypto() {
		return cryptoVOP.isFullCrypto();
	}

	/**
	 * Traces the bytes as space-separated hex at debug level; data must not be null.
	 */
	public static void print(String title, byte[] data) {
		String dataHex = HEX.toHex(data, 0, data.length, " ");
		ctracer.debug("print", title + ": " + dataHex);
	}

	/**
	 * Looks up the key set by current version, or by the new version when the current version is 0
	 * (a new key set), and throws if it is absent. A set with more than one key is sent one key
	 * per command; a single-key set is sent in one command.
	 */
	public PutKeyResult putKeyDES(int currentKeySetVersion, int keyIndex, int newKeySetVersion, OPKeyManager keyManager, byte[] plainKeyEncryptionKey) throws CardTerminalException, CardServiceVOPException, CardServiceOPException {
		ctracer.debug("<putKey>", "enter");
		if (keyManager == null) {
			throw new CardServiceVOPException("invalid key manager: null");
		}

		OPKeySet keySet = null;
		if (currentKeySetVersion == 0) {
			ctracer.debug("putKeyDES", "find key set in current = " + Integer.toString(newKeySetVersion));
			keySet = keyManager.findKeySet(newKeySetVersion);
			if (keySet == null) {
				throw new CardServiceVOPException("the key set " + Integer.toString(newKeySetVersion) + " does not exist within the key file");
			}
		}
		else {
			ctracer.debug("putKeyDES", "find key set in current = " + Integer.toString(currentKeySetVersion));
			keySet = keyManager.findKeySet(currentKeySetVersion);
			if (keySet == null) {
				throw new CardServiceVOPException("the key set " + Integer.toString(currentKeySetVersion) + " does not exist within the key file");
			}
		}

		if (keySet.getSize() != 1) { // the key set is not a single key but a multi-keys
			boolean multiKeyPut = true;
			boolean saveCurrent = true;
			int numberOfKeys = 1;
			int firstKeyIndex = keyIndex;

			PutKeyResult result = null;

			// Sends keys from keyIndex to the last slot. Only the first command carries the new
			// version; later ones pass -1. multiKeyPut is false only on the last key. For a 3-key
			// set from index 1, the first two sends flag multi and the third does not, and then
			// numberOfKeys reaches 4 and the loop ends. A non-OK result stops the loop early and
			// is returned.
			while (true) {
				if (numberOfKeys == (keySet.getSize() - firstKeyIndex + 1)) {
					multiKeyPut = false;
				}

				VOPKey key = new VOPKey(keySet.getOPKeyElement(keyIndex));
				// Each key is turned to its 16-byte form before its data field is built.
				key.to16BytesLength();
				result = putKeyDES(multiKeyPut, currentKeySetVersion/*previous keyset version*/, saveCurrent, keyIndex, newKeySetVersion, key, plainKeyEncryptionKey);
				numberOfKeys++;
				keyIndex++;
				newKeySetVersion = -1; // for the remaining keys No key set version
				if (!(numberOfKeys <= (keySet.getSize() - firstKeyIndex + 1) && result.isOK())) {
					break;
				}
			}

			return result;
		}

		else {// the key set is a single key

			// select the key
			boolean multiKeyPut = false;
			boolean saveCurrent = false;
			// Slot 1 is taken whatever keyIndex is; keyIndex itself is only passed on as the card
			// index.
			VOPKey key = new VOPKey(keySet.getOPKeyElement(1));
			key.to16BytesLength();
			PutKeyResult result = putKeyDES(multiKeyPut, currentKeySetVersion/*previous keyset version*/, saveCurrent, keyIndex, newKeySetVersion, key, plainKeyEncryptionKey);
			return result;
		}
	}

	/**
	 * Passes caller-supplied key set data straight through after range checks. The new key data is
	 * the version byte followed by 0xFF, and keySetData goes in the argument that the other
	 * overloads use for the key-encryption key.
	 */
	public PutKeyResult putKeyDES(int currentKeySetVersion, int keyIndex, int newKeySetVersion, byte[] keySetData) throws CardTerminalException, CardServiceVOPException, CardServiceOPException {
		ctracer.debug("<putKey>", "enter");
		if (keyIndex < 1 || keyIndex > 127) {
			throw new CardServiceVOPException("The key index is out of range - it ranges from 1 to 127");
		}
		if (currentKeySetVersion < 0 || currentKeySetVersion > 127) {
			throw new CardServiceVOPException("The current key set version is out of range - it ranges from 0 to 127");
		}
		if (newKeySetVersion < 0 || newKeySetVersion > 127) {
			throw new CardServiceVOPException("The new key set version is out of range - it ranges from 0 to 127");
		}
		boolean multiKeyPut = false;
		boolean saveCurrent = false;
		byte[] newKeyData = new byte[2];
		newKeyData[0] = (byte) newKeySetVersion;
		newKeyData[1] = (byte) 0xFF;
		PutKeyResult result = super.putKey(multiKeyPut, currentKeySetVersion, saveCurrent, keyIndex, newKeyData, keySetData);
		return result;
	}

	public PutKeyResult putKeyDES(boolean multiKeyPut, int currentKeySetVersion, boolean saveCurrent, int keyIndex, int newKeySetVersion, VOPKey vopKey, byte[] plainKeyEncryptionKey) throws CardTerminalException, CardServiceVOPException, CardServiceOPException {

		ctracer.debug("<putKey>", "enter");
		if (vopKey == null) {
			throw new CardServiceVOPException("The key value is mandatory");
		}
		// A KEK session key exists only after authenticateCard has run, so this overload fails
		// before a channel is authenticated.
		if (GetSecuritySession().getOPSessionKeyForKEK()==null) {
			throw new CardServiceVOPException("No session key for KEK");
		}
		if (keyIndex < 1 || keyIndex > 127) {
			throw new CardServiceVOPException("The key index is out of range - it ranges from 1 to 127");
		}
		if (currentKeySetVersion < 0 || currentKeySetVersion > 127) {
			throw new CardServiceVOPException("The current key set version is out of range - it ranges from 0 to 127");
		}
		// -1 means no key set version is sent
		if ((newKeySetVersion < 0 || newKeySetVersion > 127) && (newKeySetVersion != -1)) {
			throw new CardServiceVOPException("The new key set version is out of range - it ranges from 0 to 127");
		}

		// The CryptoVOP instance and the KEK session key are set on the key before its data field
		// is read.
		vopKey.setCryptoVOP(cryptoVOP);
		vopKey.setOPKeyKEK(GetSecuritySession().getOPSessionKeyForKEK());
		byte[] keyDataField = vopKey.getKeyDataField();
		byte[] newKeyData;
		// With a version the field is prefixed by one version byte; with -1 the key data is sent
		// alone, as for the later keys of a multi-key put.
		if (newKeySetVersion != -1) {
			newKeyData = new byte[1 + keyDataField.length];
			newKeyData[0] = (byte) newKeySetVersion;
			System.arraycopy(keyDataField, 0, newKeyData, 1, keyDataField.length);
		}
		else {
			newKeyData = new byte[keyDataField.length];
			System.arraycopy(keyDataField, 0, newKeyData, 0, keyDataField.length);
		}

		PutKeyResult result = super.putKey(multiKeyPut, currentKeySetVersion, saveCurrent, keyIndex, newKeyData, plainKeyEncryptionKey);
		return result;
	}

	/**
	 * Always creates a new set: current version 0, key index 1 and a single command. The version
	 * byte is followed by the RSA key's data field.
	 */
	public PutKeyResult putKeyRSAPK(int newDecipherKeySetVersion, VOPRSAPKey newKey, byte[] keySetDataByte) throws CardTerminalException, CardServiceVOPException, CardServiceOPException {
		ctracer.debug("<putKey>", "enter");
		if (newKey == null) {
			throw new CardServiceVOPException("The RSA key value is mandatory");
		}
		if (newDecipherKeySetVersion < 0 || newDecipherKeySetVersion > 127) {
			throw new CardServiceVOPException("The new key set version is out of range - it ranges from 0 to 127");
		}
		boolean multiKeyPut = false;
		int currentKeySetVersion = 0; // 0 = new key set, above 0 replaced key
		boolean saveCurrent = false;
		int keyIndex = 1; // the key index in the card

		byte[] payload = newKey.getKeyDataField();
		byte[] newKeyData = new byte[1 + payload.length];
		newKeyData[0] = (byte) newDecipherKeySetVersion;
		System.arraycopy(payload, 0, newKeyData, 1, payload.length);

		PutKeyResult result = super.putKey(multiKeyPut, currentKeySetVersion, saveCurrent, keyIndex, newKeyData, keySetDataByte);
		return result;
	}

	public ResponseAPDU sendCommandAPDU(boolean tryMacing,
										boolean tryEnciphering,
										byte cla,
										byte ins,
										byte p1,
										byte p2,
										int lc, byte[] data, int le, String description)
			throws CardTerminalException, CardServiceOPException {
		// MAC : tryMacing || tryEnciphering
		byte[] dataclear = new byte[300];
		byte[] datacrypted = new byte[300];
		boolean doMACing = tryMacing;
		boolean doEnciphering = tryEnciphering;
		// Check current state of Secure Channel
		int currentState = GetSecuritySession().getSessionState();
		if (currentState == OPSecuritySession.SESSION_ENC) { // force MAC & Decrypt if Secure Channel is ENC
			doEnciphering = true;
		}
		else if (currentState == OPSecuritySession.SESSION_AUTH) { // force MAC if Secure Channel is MAC
			doMACing = true;
		}
		if (doEnciphering) {
			doMACing = true;
		}

		// check lc
		if (lc > 0 && data == null) {
			Result result = new VOPResult("LC > 0 but no data to send");
			throw new CardServiceVOPException(result.getResultMessage());
		}
		if (data != null && lc != data.length) {
			Result result = new VOPResult("LC is different of data length");
			throw new CardServiceVOPException(result.getResultMessage() + " : LC=" + lc + " <> data length=" + data.length);
		}
		// lc of -1 means no Lc byte. With MACing it becomes 0, so an Lc byte is still sent and can
		// count the 8 MAC bytes.
		if (lc == 0 || data == null) {
			lc = -1; // no data
		}
		if (lc < 0 && doMACing) {
			lc = 0; // an Lc byte is always sent when MACing
		}

		// The wrapped data must fit in a one-byte Lc. For example, lc = 20 with encryption gives l
		// = 8 + 3 + 1 = 12, so the limit is 243.
		if (lc > 0) { // verify lc
			int l = 0;
			if (doMACing) {
				l += 8;
			}
			// data need to be encrypted ?
			if (doEnciphering) {
				l += 7 - lc % 8; // padding
				l++;// 1 byte for pad length
			}
			if (lc > (255 - l)) {
				Result result = new VOPResult("LC too big");
				throw new CardServiceVOPException(result.getResultMessage() + " : " + lc);
			}
		}

		if (data != null && lc > 0) {
			System.arraycopy(data, 0, dataclear, 0, lc);
			System.arraycopy(data, 0, datacrypted, 0, lc);
		}

		int tempLC = lc;

		// Data Encryption
		if (lc > 0 && doEnciphering) {
			if (session.getOPSessionKeyForEncryption() == null) {
				Result result = new VOPResult("No session key for encryption");
				throw new CardServiceVOPException(result.getResultMessage());
			}
			cla |= 0x04; // as indicated in standard
			System.arraycopy(datacrypted, 0, datacrypted, 1, lc); // make room for the length representation byte
			datacrypted[0] = (byte) lc; // length representation byte
			int nxt = lc + 1;
			int rst = nxt % 8;
			if (rst != 0) {
				datacrypted[nxt++] = (byte) 0x80;// pad padding: mandatory first byte to 80, then to 0 for the remaining of the block
				while (nxt % 8 != 0) {
					datacrypted[nxt++] = (byte) 0x00;
				}
				datacrypted[nxt] = (byte) 0;
			}
			byte[] in = new byte[nxt];
			System.arraycopy(datacrypted, 0, in, 0, in.length);
			datacrypted = cryptoVOP.encryptDES3CBC(session.getOPSessionKeyForEncryption().getKey(), in);
			tempLC = nxt;
		}

		// Transformation sur le message envoye suivant le texte "SEC"
		// rmi Data Field Formatting Method
		/**
		Cr = Cryptogram (result of DES-CBC function on "Cl")
		Cl = Clear (Formatted Data Field: 1 + 0..M + 0..7 with
		  M: Encoded length of the data of command duly generated by AP
		*/
		if (lc >= 0 && doMACing) {
			if (session.getOPSessionKeyForMacing() == null) {
				Result result = new VOPResult("No session key for MACing");
				throw new CardServiceVOPException(result.getResultMessage());
			}
			cla |= 0x04; // as indicated in standard
			byte[] header = new byte[300];
			header[0] = cla;
			header[1] = ins;
			header[2] = p1;
			header[3] = p2;
			header[4] = (byte) (lc + 8); // Lc including the MAC length
			if (lc > 0) {
				System.arraycopy(dataclear, 0, header, 5, lc);
			}
			int nxt = 5 + lc;
			header[nxt++] = (byte) 0x80; // start padding
			while (nxt % 8 != 0) {
				header[nxt++] = (byte) 0x00;
			}
			header[nxt] = (byte) 0;
			cryptoVOP.calculateMac(session.getOPSessionKeyForMacing().getKey(), header, nxt);
		}

		// The APDU is CLA, INS, P1 and P2, then Lc, the data, the MAC and Le, each only when its
		// rule below applies.
		CommandAPDU command = new CommandAPDU(300);
		command.setLength(0); // to be sure the buffer will be empty
		command.append(cla);
		command.append(ins);
		command.append(p1);
		command.append(p2);
		if (tempLC >= 0) {
			// The sent Lc counts the data actually sent, ciphertext when encrypted, plus 8 when a
			// MAC follows.
			int size = (tempLC + (doMACing ? 8 : 0)) & 0xFF;
			command.append((byte) (size & 0xFF));
			if (data != null) {
				byte[] databytes = new byte[tempLC];
				System.arraycopy(datacrypted, 0, databytes, 0, tempLC);
				command.append(databytes);
			}
			if (doMACing) {
				byte[] mac = cryptoVOP.getMac();
				command.append(mac);
			}
		}
		// Le is appended only when it is 0 or more; -1 leaves it off.
		if (le >= 0) {
			command.append((byte) (le & 0xFF));
		}

		// With Le 0, ISO TPDU mode is switched off for this one send and restored in finally. A
		// terminal exception is held and rethrown only after the mode is restored.
		boolean oldMode = isISOTPDUMode();
		CardTerminalException exception = null;
		if (le == 0) { // do not append any expected length
			oldMode = setISOTPDUMode(false);
		}
		ResponseAPDU resp = null;
		try {
			resp = sendAPDU(command, description);
		}
		catch (CardTerminalException e) {
			exception = e;
		} finally {
			if (le == 0) {
				setISOTPDUMode(oldMode);
			}
			if (exception != null) {
				throw exception;
			}
		}
		return resp;
	}

	public void setFullCrypto(boolean isToCrypto) {
		cryptoVOP.setFullCrypto(isToCrypto);
	}

	/**
	 * Parses a hex string whose bytes are separated by spaces.
	 */
	private byte[] toBytes (String hex) {
		return HEX.parseByteArray(hex, " ");
	}
}
