/*
 * Keeps a file and an in-memory index table in step. put writes the serialized element at a file
 * offset and then records it under that offset; remove deletes from the file and then from the
 * table. Both are synchronized on the instance and report failure by logging and returning false,
 * not by throwing.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.ProgramErrorException;

import java.io.IOException;

public abstract class IndexedFiler extends AbstractFiler {

	protected IndexedFiler() {
	}

	/**
	 * Constructor for IndexedFiler.
	 */
	public IndexedFiler(String aFileName) {
		super(aFileName);
	}

	/*
	 *		@see java.util.Hashtable#put(Object, Object)
	 *		index is the offset and this is the entry length.
	 */
	public synchronized boolean put(long index, Object anElement) {
		RasAdapter ra =
			RasAdapter.entryH(this, "put", "add an entry to the file");
		boolean result = false;
		getFile(); // trigger if exception

		byte[] aBytes = serialize(anElement); // make string
		try {
			// For example, index 0 is logged as "Index not valid" and put returns false without
			// touching the file.
			if (index < 1)
				throw new ProgramErrorException(); //writing over the header
			iFile.write(index, aBytes);
			if (ra.isHigh())
				ra.debugH(
					"added index: "
						+ index
						+ " length: "
						+ iFile.length(index)
						+ " new file size: "
						+ iFile.size());
			// The table is updated only after the file write succeeds, so an IOException leaves
			// the table unchanged.
			super.put(new Long(index), anElement); // then stash in table
			if (ra.isHigh())
				ra.debugH("new table size: " + iIndexTable.size());
			result = true;
			// A size mismatch is only logged; result stays true.
			if (iFile.size() != iIndexTable.size())
				ra.error(
					"File size: "
						+ iFile.size()
						+ "Table size: "
						+ iIndexTable.size());
		} catch (IOException e) {
			ra.error("IndexedFile exception", e);
		} catch (ProgramErrorException e) {
			ra.error("Index not valid", e);
		}

		ra.exitH();
		return result;
	}

	/*
	 *		@see java.util.Hashtable#remove(Object)
	 */
	public synchronized boolean remove(long index) {
		RasAdapter ra =
			RasAdapter.entryH(
				this,
				"remove",
				"remove an element from the file");

		boolean result = false;
		getFile(); // trigger if exception
		Object anElement = iIndexTable.get(index);
		try {
			// An unknown index is logged through the ProgramErrorException catch, leaving file and
			// table untouched.
			if (anElement == null)
				throw new ProgramErrorException(
					"Index: " + index + "not in: " + iIndexTable);

			iFile.remove(index);
			if (ra.isHigh())
				ra.debugH(
					"removed index: "
						+ index
						+ " from file. Size: "
						+ iFile.size());
			// Removed from the table only after the file removal, so a failing file removal keeps
			// the entry.
			iIndexTable.remove(index);
			result = true;
			if (iFile.size() != iIndexTable.size())
				ra.error(
					"File size: "
						+ iFile.size()
						+ "Table size: "
						+ iIndexTable.size());
		} catch (IOException e) {
			ra.error("IndexedFile exception", e);
		} catch (ProgramErrorException e) {
			ra.error("Index not found", e);
		}

		ra.exitH();
		return result;
	}
}
