/*
 * Names the flag values for an ETP message header, each constant holding its bit pattern.
 * FinalPart is 0x03, so it carries the MultiPart bit 0x01 as well; a test for that bit alone
 * matches both.
 */
package net.elsaza.liverig.talvitro.etp.protocol;

public enum MessageFlags
{
	/// <summary>
	/// No message flags.
	/// </summary>
	None (0x00),
	/// <summary>
	/// Indicates that the message contains multiple parts and is not the final part.
	/// </summary>
	MultiPart (0x01),
	/// <summary>
	/// Indicates that the multi-part message is the final part.
	/// </summary>
	FinalPart (0x03),
	/// <summary>
	/// Indicates that messageBody has no body data.
	/// </summary>
	NoData (0x04);
	
	private final int value;

	public int getValue ()
	{
		return this.value;
	}

	private MessageFlags(int v)
	{
		this.value = v;
	}
}
