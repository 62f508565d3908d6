/*
 * Immutable pair of a remote and a local timestamp, written as 16 bytes (remote first, then local)
 * in the buffer's byte order and shown as "remote/local". Equality and hashing use both values.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.util.Objects;

public class Timestamp {
	
	// binary representation (16 bytes):	
	// - [8] remote timestamp
	// - [8] local timestamp

	public static final int LENGTH = 16;
	
	private final long remoteTimestamp;
	
	private final long localTimestamp;
	
	public Timestamp(long remoteTimestamp, long localTimestamp){
		this.remoteTimestamp = remoteTimestamp;
		this.localTimestamp = localTimestamp;
	}
	
	/**
	 * Reads remote before local, matching toByteBuffer, and advances the buffer by 16 bytes.
	 */
	public static Timestamp fromByteBuffer(ByteBuffer byteBuffer){
		
		long remoteTimestamp = byteBuffer.getLong();
		long localTimestamp = byteBuffer.getLong();
		return new Timestamp(remoteTimestamp, localTimestamp);
	}
	
	public void toByteBuffer(ByteBuffer byteBuffer){
		
		byteBuffer.putLong(remoteTimestamp);
		byteBuffer.putLong(localTimestamp);		
	}		
	
	public long remoteTimestamp(){
		return remoteTimestamp;
	}
	
	public long localTimestamp(){
		return localTimestamp;
	}
		
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Timestamp))
			return false;
		Timestamp ts = (Timestamp)obj;
		return remoteTimestamp == ts.remoteTimestamp && localTimestamp == ts.localTimestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(remoteTimestamp, localTimestamp);
	}

	/**
	 * No parser exists for this text form; only the binary form reads back.
	 */
	@Override
	public String toString() {
		return remoteTimestamp + "/" + localTimestamp;
	}						
}
