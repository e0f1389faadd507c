package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.ProgramErrorException;

import java.io.IOException;

public abstract class Filer extends AbstractFiler{

    protected Filer() {
        // Filer addresses records by the element itself, not by a caller-supplied key.
        iKeyAddressable = false;
    }
  /** constructor, passing the file name where the contents will be stored
   * @parm aFileName name of the file with the persistent data
	 */
  public Filer(String aFileName) {

		super(aFileName);
        iKeyAddressable = false;
	}

  /** put the element into the file
   */
  public synchronized boolean put(Object anElement) {
    RasAdapter ra = RasAdapter.entry(this, "put", "add an entry to the file");

		boolean result = false;
		// getFile is called first so iFile and iIndexTable exist before use.
		getFile();
    Long anIndex = (Long)iIndexTable.get(anElement);
    byte[] aBytes = serialize(anElement);

    try {
      // A new element gets a fresh key; a known one is rewritten under its existing key.
      if (anIndex == null) {
        anIndex = new Long(getNextKey());
        if (ra.isReg()) ra.debug("aBytes length: " + aBytes.length + " adding index: " + anIndex);
      } /*endif*/

      iFile.write(anIndex, aBytes);

			// The index is updated only after the file write succeeds; an IOException leaves both
			// unchanged and returns false.
			super.put(anIndex, anElement);
			result = true;
		} catch (IOException e) {
			ra.error("IndexedFile exception", e);
		} // endcatch

    ra.exit();

		return result;
  }

  /** remove the element from the file
   */
  public synchronized boolean remove(Object anElement) {
    RasAdapter ra = RasAdapter.entry(this, "remove", "remove an element from the file");

		boolean result = false;

		getFile();
		Long anIndex = (Long)iIndexTable.get(anElement);

    try {
      // An unknown element is logged and false returned, not thrown to the caller.
      if (anIndex == null) throw new ProgramErrorException("Element: " + anElement + "not in: " + iIndexTable);

      iFile.remove(anIndex);

  		iIndexTable.remove(anElement);
			result = true;
		} catch (IOException e) {
			ra.error("IndexedFile exception", e);
		} catch (ProgramErrorException e) {
			ra.error("Index not found", e);
		} // endcatch

    ra.exit();

		return result;
  }
} /*endclass*/
