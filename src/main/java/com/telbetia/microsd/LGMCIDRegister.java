/*
 * Splits a raw CID register of at least 16 bytes into its fields once, in the constructor, and
 * keeps the raw bytes for CRC checking and hex output. The BCD helpers turn the revision byte into
 * "major.minor" and two date bytes into "month.year". getCID joins name, revision, serial number
 * and date with commas.
 */
package com.telbetia.microsd;

public final class LGMCIDRegister 
{
	private byte				manufacturerID;
	private byte[]				oemID				= new byte [2];
	private String				productName;
	private String				productRevision;
	private int					productSerialNumber;
	private byte				reserved;
	private String				manufacturingDate;
	private byte				crcChecksum;
	/**
	 * The caller's array, kept without copying; isValidCRC and the hex getter read it.
	 */
	private byte[]				value;


	/**
	 * Byte layout used: 0 manufacturer, 1 and 2 OEM, 3 to 7 the name in the platform default
	 * charset, 8 revision, 9 to 12 serial number, 13 and 14 date, 15 CRC. Bytes past 16 are
	 * ignored; shorter input throws.
	 */
	LGMCIDRegister (byte[] value) throws IllegalArgumentException
	{
		if (value.length < 16)
			throw new IllegalArgumentException ("Invalid CID register value: " + LGMUtils.ba2hexstring (value));
		else
		{
			this.value = value;
			manufacturerID = value [0];
			System.arraycopy (value, 1, oemID,  0, 2);
			byte[] helperBA = new byte [5];
			System.arraycopy (value, 3, helperBA,  0, 5);
			productName = new String (helperBA);
			productRevision = BCDrevision2String (value [8]);
			helperBA = new byte [4];
			System.arraycopy (value, 9, helperBA,  0, 4);
			productSerialNumber = (int) LGMUtils.ba2integer (helperBA, 0, 4);
			helperBA = new byte [1];
			System.arraycopy (value, 13, helperBA,  0, 1);
			reserved = (byte) (helperBA [0] >>> 4);
			helperBA = new byte [2];
			System.arraycopy (value, 13, helperBA,  0, 2);
			manufacturingDate = LGMCIDRegister.BCDdate2String (helperBA);
			crcChecksum = value [15];
		}
	}
	
	
	/**
	 * Prints the high and low nibbles as decimal numbers joined by a dot: 0x12 gives "1.2" and
	 * 0x3A gives "3.10".
	 */
	private static String BCDrevision2String (byte BCD) 
	{
	    StringBuffer sb = new StringBuffer ();
		byte highNibble = (byte) (BCD & 0xF0);
		highNibble >>>= 4;
		highNibble &= 0xF;
		byte lowNibble = (byte) (BCD & 0x0F);
	    sb.append (highNibble);
	    sb.append (".");
	    sb.append (lowNibble);
	    return sb.toString();
	}
	
	
	/**
	 * Year is 2000 plus the low nibble of the first byte times 16 plus the high nibble of the
	 * second; the month is the low nibble of the second. Bytes 0x01 0x53 give offset 21 and month
	 * 3, so "3.2021".
	 */
	private static String BCDdate2String (byte[] BCD) throws IllegalArgumentException
	{
		if (BCD == null || BCD.length != 2)
			throw new IllegalArgumentException ("BCD encoded value from CID register is not exactly 2 bytes. (" + LGMUtils.ba2hexstring (BCD) + ")");
		else
		{
		    StringBuffer sb = new StringBuffer ();
		    byte yearHighNibble = (byte) (BCD [0] & 0xF);
			byte yearLowNibble = (byte) ((BCD [1] & 0xFF) >>> 4);
			int yearOffset = yearHighNibble * 16 + yearLowNibble;
		    byte monthNibble = (byte) (BCD [1] & 0x0F);
		    sb.append (monthNibble);
		    sb.append (".");
		    sb.append (2000 + yearOffset);
		    return sb.toString();
		}
	}
	
	
	/**
	 * The CRC is rebuilt bit by bit from the most significant bit and compared with byte 15 as a
	 * signed byte.
	 */
	public boolean isValidCRC ()
	{
		if (value == null)
			return false;
		else
		{
			// CRC7 (x^7 + x^3 + 1) of bytes 0 to 14, in the top seven bits of byte 15 above a 1.
			int crc = 0;
			for (int i = 0; i < 15; i++)
				for (int bit = 7; bit >= 0; bit--)
				{
					int feedback = ((crc >> 6) ^ (value [i] >> bit)) & 1;
					crc = ((crc << 1) & 0x7F) ^ (feedback == 1 ? 0x09 : 0);
				}
			return (byte) ((crc << 1) | 1) == value [15];
		}
	}
	
	
	public String getCID ()
	{
	    StringBuffer sb = new StringBuffer ();
	    sb.append (getProductName ());
	    sb.append (", ");
	    sb.append (getProductRevision ());
	    sb.append (", ");
	    sb.append (getProductSerialNumber ());
	    sb.append (", ");
	    sb.append (getManufacturingDate ());
	    return sb.toString();
	}
	
	
	public byte getManufacturerID ()
	{
		return manufacturerID;
	}
	
	
	public byte[] getOemID ()
	{
		return oemID;
	}
	
	
	public String getProductName ()
	{
		return productName;
	}
	
	
	public String getProductRevision ()
	{
		return productRevision;
	}
	
	
	public int getProductSerialNumber ()
	{
		return productSerialNumber;
	}
	
	
	public byte getReserved ()
	{
		return reserved;
	}
	
	
	public String getManufacturingDate ()
	{
		return manufacturingDate;
	}
	
	
	public byte getCrcChecksum ()
	{
		return crcChecksum;
	}
	
	
	public byte[] getValue ()
	{
		return value;
	}	
	
	
	public String getValueAsHexString ()
	{
		return LGMUtils.ba2hexstring (value);
	}
	
}
