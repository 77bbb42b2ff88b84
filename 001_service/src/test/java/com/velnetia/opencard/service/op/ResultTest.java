package com.velnetia.opencard.service.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.velnetia.opencard.service.op.vop.VOPResult;

public class ResultTest {

	/** OP and VOP results take the message of their status word from OCF.lang.UK.properties. */
	@Test
	public void resultsGiveTheMessageOfTheirStatusWord() {
		Result notFound = new SelectResult(0x6A82);
		assertFalse(notFound.isOK());
		assertEquals("SELECT application not found", notFound.getResultMessage());
		assertTrue(new SelectResult(0x9000).isOK());

		assertEquals("EXTERNAL AUTHENTICATE authentication of the host cryptogram failed",
				new VOPResult(0x6300, (byte) 0x82).getResultMessage());
		assertEquals("no session key for MACing", new VOPResult("No session key for MACing").getResultMessage());
		assertEquals("no key to put in the key set", new Result("OPKeySet.setKey.2").getResultMessage());
	}

	/** Each put-key result has its own key list, ready before any is set. */
	@Test
	public void eachPutKeyResultHasItsOwnKeyList() {
		PutKeyResult first = new PutKeyResult(0x9000);
		first.addKeyInList(new byte[] { 1 });
		new PutKeyResult(0x9000).setKeysList(new Vector());
		assertEquals(1, first.getKeysList().size());
	}

	/** Lookup fallbacks: an unknown status word, an unknown off-card text. */
	@Test
	public void unknownStatusWordAndUnknownOffCardText() {
		assertEquals("unknown error : OP cmd=E4 sw=6F12", new Result(0x6F12, (byte) 0xE4).getResultMessage());
		assertEquals("unknown error", new Result("no such text").getResultMessage());
	}
}
