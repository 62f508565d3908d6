/*
 * Immutable position in a data stream made of an epoch and a serial, with a fixed 12-byte binary
 * form and an "epoch:serial" text form, each read back by its matching parser. Ordering compares
 * the epoch first, so 2:0 sorts after 1:999.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.util.Objects;

public class SequenceNumber implements Comparable<SequenceNumber> {
	
	// binary representation (12 bytes):	
	// - [4] epoch
	// - [8] serial

	public static final int LENGTH = 12;
	
	/**
	 * Marker with both fields at -1, so it sorts below any number with a non-negative epoch.
	 */
	static final SequenceNumber INVALID = new SequenceNumber(-1, -1);
		
	private final int epoch;
		
	private final long serial;
		
	public SequenceNumber(int epoch, long serial){
		this.epoch = epoch;
		this.serial = serial;
	}	
		
	/**
	 * Reads 12 bytes in the buffer's byte order and advances its position; fewer remaining bytes
	 * raise BufferUnderflowException.
	 */
	public static SequenceNumber fromByteBuffer(ByteBuffer byteBuffer){
		
		int epoch = byteBuffer.getInt();
		long serial = byteBuffer.getLong();
		return new SequenceNumber(epoch, serial);
	}
	
	public void toByteBuffer(ByteBuffer byteBuffer){
		
		byteBuffer.putInt(epoch);
		byteBuffer.putLong(serial);		
	}		
	
	public int epoch(){
		return epoch;
	}
	
	public long serial(){
		return serial;
	}
	
	@Override
	public int compareTo(SequenceNumber o) {
		if (epoch < o.epoch )
			return -1;
		if (epoch > o.epoch)
			return 1;
		if (serial < o.serial)
			return -1;
		if (serial > o.serial)
			return 1;
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceNumber))
			return false;
		SequenceNumber sn = (SequenceNumber)obj;
		return epoch == sn.epoch && serial == sn.serial;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(epoch, serial);
	}
	
	@Override
	public String toString() {
		return epoch + ":" + serial;
	}
	
	/**
	 * For "3:17" this returns epoch 3 and serial 17; a string that does not split into exactly two
	 * parts, such as "3", throws NumberFormatException.
	 */
	public static SequenceNumber fromString(String string) throws NumberFormatException {
		String[] parts = string.split(":");
		if (parts.length != 2)
			throw new NumberFormatException();
		return new SequenceNumber(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
	}
}
