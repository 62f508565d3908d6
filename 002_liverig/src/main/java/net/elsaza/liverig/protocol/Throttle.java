/*
 * Passes each buffer on to the output, then sleeps long enough to hold throughput near rate bytes
 * per second.
 */
package net.elsaza.liverig.protocol;

class Throttle implements SenderConsumer {
	
	private final SenderConsumer output;
	
	private final long rate;
	
	private long remainder;
	
	public Throttle(SenderConsumer output, long rate) {
		this.output = output;
		this.rate = rate;
	}
	
	@Override
	public void consume(PushableByteBuffer pbb) {
		
		int length = pbb.buffer().remaining();
		output.consume(pbb);
		throttle(length);
	}
	
	/**
	 * The remainder carries the division's leftover so rounding does not build up: rate 3000 and
	 * 1000 bytes give delay 333 and remainder 1000. A rate of zero or less disables sleeping.
	 */
	private void throttle(int length) {
		if (rate > 0) {
	    	long numerator = 1000L * length + remainder;
	    	long delay = numerator / rate;
	    	remainder = numerator % rate;
	    	sleep(delay);
		}
	}

	void sleep(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}		
	}
	
	SenderConsumer senderConsumer(){
		return output;
	}
}
