package com.velnetia.opencard.service.op;

import java.util.Vector;

/**
 * Manage Open Platform Service keys.
 * This class has been designed in order to manage several keys coming from 
 * a global card keys database.<BR> 
 */
public final class OPKeySet {
	public final static byte MAX_KEYS = 0x05;

	/**
	 * Key array
	 */
	private Vector keyArray;
		
	/**
	 * Index of the first key element in the key array vector
	 */
	private int firstIndex;
  		
	/**
	 * Constructor. For instance, creates a new OPKeySet with a given size.
	 * @param nbElements number of key elements
	 */
	public OPKeySet(final int nbElements) {
		// 0 is always the first element
		this.firstIndex = 0;
		
		// reserve element maximum positions in the key table
		this.keyArray = new Vector(nbElements);

		// create dummy keys
		for(int i = 0; i < nbElements; i++) {
			// Vector(n) only reserves capacity and leaves the size at 0. These placeholders make
			// the size equal nbElements, so setElementAt and the range checks accept every
			// position.
			this.keyArray.addElement("no key");
		}		
	}

	/**
	 * Returns the key at the given position, counted from the first index.
	 * @param nth index in the key array vector (starting from 1)
	 * @return The key at the given index
	 */
	public OPKey getOPKeyElement(final int nth) throws CardServiceOPException {
		// Positions are 1-based, from 1 to size. An empty set rejects every position.
		if ((nth < 1) || (nth > this.keyArray.size())) {
			throw new CardServiceOPException(
				new Result("OPKeySet.getOPKeyElement.1").getResultMessage() + " : " + nth);
		}
		
		// get the first index
		int newIndex = (nth-1)+this.firstIndex;
		// check the range
		newIndex %= this.keyArray.size();
		
		// The position is shifted by firstIndex and wraps around. With 4 slots and
		// setFirstIndex(3), nth 3 gives (2 + 2) % 4 = 0, the first slot.
		if (this.keyArray.elementAt(newIndex) == null) {
			throw new CardServiceOPException(
				new Result("OPKeySet.getOPKeyElement.2").getResultMessage());
		} else {
			return (OPKey)this.keyArray.elementAt(newIndex);
		}
	}

	/**
	 * Returns the size of the key array vector
	 * @return int
	 */
	public int getSize() {
		return this.keyArray.size();
	}

	/**
	 * Gives the first index
	 * @param  startIndex New first index
	 * @throws CardServiceOPException
	 */
	public void setFirstIndex(final int startIndex) throws CardServiceOPException {
		// range is different from legacy java collections
		if ((startIndex >= 1) && (startIndex <= this.keyArray.size())) {
			// -1 because index start from 0
			this.firstIndex = startIndex - 1;
		} else {
			// startIndex is 1-based like the other positions, and it is stored 0-based.
			throw new CardServiceOPException(
				new Result("OPKeySet.setFirstIndex.1").getResultMessage() + " : " + startIndex);
		}
	}

	/**
	 * Set key data at the specified key element position.
	 * <DL>
	 * <dt><b>Postconditions :</b><dd>
	 * A key has been added at the given index to this object
	 * </DL>
	 * @param newKey     Key to be added
	 * @param index      key index, starting from 1
	 * @throws CardServiceOPException
	 */
	public void setKey(final OPKey newKey, int index) throws CardServiceOPException {
		// index is decremented before the check, so the exception message reports the 0-based
		// value.
		if ((--index < 0) || (index >= this.keyArray.size())) {
			throw new CardServiceOPException(
				new Result("OPKeySet.setKey.1").getResultMessage() + " : " + index);
		}
		
		// Can add key if not null
		if (newKey != null) {
			// This writes the absolute slot. Unlike getOPKeyElement, it ignores firstIndex.
			this.keyArray.setElementAt(newKey, index);
		} else {
			throw new CardServiceOPException(
				new Result("OPKeySet.setKey.2").getResultMessage());
		}
	}

}
