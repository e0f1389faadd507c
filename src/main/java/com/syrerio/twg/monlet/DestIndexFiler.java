package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.CompUnicodeString;
import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.IntelByteBuffer;

/** this class stores destination addresses per server unit ID in a binary file
 *
 * Record layout: 64 bit server unit ID, compressed Unicode destination address
 */
public class DestIndexFiler extends Filer {
	private AnyKeyTable iDestinations = new AnyKeyTable();
	
	public DestIndexFiler() {
	}

	/** constructor, passing the file name where the contents will be stored
	 * @parm aFileName name of the file with the persistent data
	 */
	public DestIndexFiler(String aFileName) {
		super(aFileName);
	}

	protected void restore(Object aDp) {
		iDestinations.put(((DestPack)aDp).getId(), ((DestPack)aDp).getDest());
	}

  public synchronized void put(Long aServerId, String aDestAdr) {
		// Looked up before the null check; a null address leaves both the file and the table
		// unchanged.
		String aStoredDest = get(aServerId);
		if (aDestAdr == null) return;

		// Writes only when the address is new or changed; the table is updated only if the file
		// write succeeded, so the two stay in step.
		if ( ((aStoredDest != null && !aStoredDest.equals(aDestAdr)) || 
		// there was an entry and it is different from what we want to put in
		(aStoredDest == null)) && // nothing stored
		super.put(new DestPack(aServerId, aDestAdr)) ) { // storing worked

			iDestinations.put(aServerId, aDestAdr);
		}
	}

	public String get(Long aServerId) {
		return (String)iDestinations.get(aServerId);
	}

	public Long getSuid(String aDestAdr) {
		// Reverse lookup by address; if several server IDs share an address, which one comes back
		// depends on AnyKeyTable.
		return (Long)iDestinations.find(aDestAdr);
	}

  public synchronized boolean remove(Long aServerId) {
		String aDestAdr = (String)iDestinations.get(aServerId);
		if (aDestAdr == null) return false;
		DestPack aTp = new DestPack(aServerId, aDestAdr);

		// The pack is rebuilt from the stored address so the file lookup matches the entry written
		// by put.
		boolean result = super.remove(aTp);
		if (result)
			iDestinations.remove(aServerId);

		return result;
	}

  protected byte[] serialize(Object anElement) {
		DestPack aDp = (DestPack)anElement;

		Long aServerId = aDp.getId();
		String aDestAdr = aDp.getDest();

		// 8 bytes for the 64-bit server ID plus the encoded address length.
		IntelByteBuffer anIbb = new IntelByteBuffer(8 + CompUnicodeString.GetEncodedLength(aDestAdr));

		anIbb.WriteLong64(aServerId.longValue());
		anIbb.WriteCompUnicode(aDestAdr);

		return anIbb.GetBuffer();
	}

	protected Object restore(byte[] aBytes) {
		IntelByteBuffer anIbb = new IntelByteBuffer(aBytes);
		Long aServerId = new Long(anIbb.ReadLong64());
		String aDestAdr = anIbb.ReadCompUnicode();

		// Restoring a record also fills the lookup table, so restore() clears the table first.
		iDestinations.put(aServerId, aDestAdr);

		return new DestPack(aServerId, aDestAdr);
	}

  public synchronized void restore() {
    // Cleared before the file is reread so entries removed from the file do not linger.
    iDestinations.clear();
    super.restore();
  }

	// class that reflects one record of the file
	private class DestPack {
		Long iServerId;
		String iDestAdr;

		public DestPack(Long aServerId, String aDestAdr) {
			iServerId = aServerId;
			iDestAdr = aDestAdr;
		}

		public Long getId() {
			return iServerId;
		}

		public String getDest() {
			return iDestAdr;
		}

		/**
		 * This overloads rather than overrides Object.equals, so hash tables compare packs by
		 * identity.
		 */
		public boolean equals(DestPack aDif) {
			return aDif.getId().equals(getId()) && aDif.getDest().equals(getDest());
		}

		public String toString() {
			return GpUtil.forToString(this, "Server unit ID: " + iServerId + " Destination address: " + iDestAdr);
		}
	}
}
