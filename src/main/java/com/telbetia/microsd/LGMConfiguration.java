/*
 * Holds an ASM register byte array, settable and readable, whose toString prints null when none is
 * set.
 */
package com.telbetia.microsd;

public final class LGMConfiguration 
{
	private byte[] asmRegister;

	
	public byte[] getAsmRegister() 
	{
		return asmRegister;
	}

	public void setAsmRegister(byte[] asmRegister) 
	{
		this.asmRegister = asmRegister;
	}
	
	public String toString() 
	{
		return "LGMConfiguration [AsmRegister=" + (asmRegister != null ? LGMUtils.arrayToString(asmRegister, asmRegister.length) : null) + "]";
	}
}
