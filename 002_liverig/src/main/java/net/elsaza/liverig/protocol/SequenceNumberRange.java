/*
 * Pair of sequence numbers marking the begin and end of a span, written as 24 bytes (begin then
 * end) or as "begin-end" text built from SequenceNumber's own forms, for example "1:5-1:9". The
 * constructor does not check that begin precedes end, and equality and hashing use both bounds.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.util.Objects;

public class SequenceNumberRange {
	
	// binary representation (24 bytes):	
	// - [12] sequence number begin
	// - [12] sequence number end

	public static final int LENGTH = SequenceNumber.LENGTH * 2;
	
	private final SequenceNumber begin;
	
	private final SequenceNumber end;
	
	public SequenceNumberRange(SequenceNumber begin, SequenceNumber end){
		this.begin = begin;
		this.end = end;
	}
	
	public SequenceNumber begin(){
		return begin;
	}
	
	public SequenceNumber end(){
		return end;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceNumberRange))
			return false;
		SequenceNumberRange snr = (SequenceNumberRange)obj;
		return begin.equals(snr.begin) && end.equals(snr.end);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(begin, end);
	}
	
	@Override
	public String toString() {
		return begin + "-" + end;
	}
	
	/**
	 * Splits on the hyphen and requires exactly two parts, then parses each with
	 * SequenceNumber.fromString, so a malformed side also throws NumberFormatException.
	 */
	public static SequenceNumberRange fromString(String string) throws NumberFormatException {
		String[] parts = string.split("-");
		if (parts.length != 2)
			throw new NumberFormatException();
		return new SequenceNumberRange(SequenceNumber.fromString(parts[0]), SequenceNumber.fromString(parts[1]));
	}
	
	/**
	 * Reads begin before end, matching the write order in toByteBuffer.
	 */
	public static SequenceNumberRange fromByteBuffer(ByteBuffer byteBuffer){
		
		SequenceNumber begin = SequenceNumber.fromByteBuffer(byteBuffer);
		SequenceNumber end = SequenceNumber.fromByteBuffer(byteBuffer);
		return new SequenceNumberRange(begin, end);
	}
	
	public void toByteBuffer(ByteBuffer byteBuffer){
		
		begin.toByteBuffer(byteBuffer);
		end.toByteBuffer(byteBuffer);
	}	
}
