/*
 * Drives the microSD card through files on the platform: each request is written to the request
 * file, and the answer is found by polling a ring of numbered response files until one carries the
 * request's random number. openChannel checks that the request file can be read, switches the
 * antenna off, then starts a keep-alive thread and an NFC handler thread. The channel counts as
 * open only while both threads report running. The platform is static and shared, and must be set
 * before any transfer.
 */
package com.telbetia.microsd;

import com.telbetia.microsd.constants.LGMCardInfo;
import com.telbetia.microsd.constants.LGMConstants;
import com.telbetia.microsd.exceptions.LGMCardNotFoundException;
import com.telbetia.microsd.exceptions.LGMException;
import com.telbetia.microsd.exceptions.LGMNativeNFCException;
import com.telbetia.microsd.exceptions.LGMNoPlatformException;
import com.telbetia.microsd.platform.Platform;

public final class LGMCard 
{
	/**
	 * Kept across calls, so polling resumes after the last file looked at; it wraps from
	 * RESPONSE_FILES_COUNT back to 1.
	 */
	private int respIndex = 0;
	/**
	 * Default polling timeout for transmit, in milliseconds.
	 */
	private long maxTransmitIdle = 9000;
	/**
	 * Changed only by enableAntenna and disableAntenna on status -28672, which is 0x9000 read as a
	 * signed 16-bit value; it is never read back from the card.
	 */
	private boolean antennaEnabled;
	private LGMKeepAliveThread keepAliveThread;
	private LGMNFCHandlerThread nfcHandlerThread;
	private LGMNFCListener nfcListener;
	private LGMListener lgmListener;
	private static Platform platform;
	private static volatile LGMCard lgmCard;
	private final static LGMLogger LOG = new LGMLogger (LGMCard.class.getName ());
 
		
	private LGMCard ()
	{
	}
	
	
	/**
	 * The class lock lets only one instance be created, and the volatile field makes it visible to
	 * other threads.
	 */
	public static LGMCard getInstance ()
	{
		synchronized (LGMCard.class)
		{
			if(lgmCard == null)
				lgmCard = new LGMCard ();
			return lgmCard;
		}
	}
		
	
	/**
	 * When the channel is already open nothing is done; otherwise init runs and its LGMException
	 * is logged and rethrown.
	 */
	public void openChannel () throws LGMException, LGMCardNotFoundException
	{
		if (platform == null)
		{
			LOG.severe ("Use setPlatform first!");
			try
			{
				throw new LGMNoPlatformException ("Use setPlatform first!");
			}
			catch (LGMNoPlatformException e)
			{
				e.printStackTrace ();
			}
		}


		if (!isChannelOpened ())
		{
			try
			{
				lgmCard.init ();
			}
			catch (LGMException ex)
			{
				LOG.severe ("No LGM MicroSD was found");
				throw ex;
			}
		}
	}


	public boolean isChannelOpened()
	{
		if (keepAliveThread != null && nfcHandlerThread != null)
			return keepAliveThread.isKeepaliveStarted () && nfcHandlerThread.isAntennaHandlerActive ();
		else
			return false;
	}


	/**
	 * Both threads are stopped before the antenna is turned off; a failed disable is only logged.
	 */
	public void closeChannel ()
	{
		if (keepAliveThread != null && nfcHandlerThread != null)
		{
			keepAliveThread.stopService ();
			nfcHandlerThread.stopService ();
			try
			{
				disableAntenna ();
				LOG.info ("Channel is closed.");
			}
			catch (LGMException e)
			{
				LOG.severe ("Cannot disable NFC antenna!");
			}
		}
		else
			LOG.severe ("Channel was not opened, nothing to close.");
	}		
	
	
	/**
	 * The order matters: the card must answer a file read and accept the antenna disable before
	 * the threads are created, so threads start only on a card that has answered. The listener
	 * hears of a failed disable before the exception is rethrown.
	 */
	private void init () throws LGMException
	{
		LOG.info ("Initializing LGM Channel");
		if (!checkLGMCard ())
		{
			LOG.severe ("Cannot find LGMSYS directory!");
			throw new LGMException ("Cannot find LGMSYS directory!");
		}
		else
			LOG.info ("LGMSYS found.");

			try
			{
				LOG.fine ("Disabling antenna");
				if (!disableAntennaAndWarmReset ()) throw new LGMException("Cannot disable NFC antenna!");
			}
			catch (LGMException ex)
			{
				LOG.fine ("antenna disable error");
				if (lgmListener != null)
					lgmListener.onInternalException (ex.getMessage (), ex);
				throw ex;
			}
			
			
		keepAliveThread = new LGMKeepAliveThread (this);
		nfcHandlerThread = new LGMNFCHandlerThread (this);
		keepAliveThread.startService ();
		nfcHandlerThread.startService ();
	}
	
	
	/**
	 * Sends the antenna-disable APDU with both extra request flags set, unlike disableAntenna, and
	 * reports whether the status was 0x9000.
	 */
	private boolean disableAntennaAndWarmReset () throws LGMException
	{
		LOG.info ("Do warm reset");
		LGMRequest request =
				new LGMRequest (LGMRequest.REQUEST_TYPE_FC, true, true, LGMConfigurationConstants.APDU_SET_SWITCH_DISABLE_ANTENNA);
		LGMResponse response = transmit (request);
		return response.getSW() == -28672;
	}
	
	
	/**
	 * Valid only after openChannel has created the threads; before that, the thread fields are
	 * null.
	 */
	public void setKeepAliveDelay (int delay)
	{
		keepAliveThread.setDelay (delay);
	}
	

	public void setNFCHandlerDelay (int delay)
	{
		nfcHandlerThread.setDelay (delay);
	}
	
	
	//In milliseconds
	public void setMaxTransmitIdle (long maxTransmitIdle)
	{
		this.maxTransmitIdle = maxTransmitIdle;
	}
	
	
	/**
	 * A null result or any exception from reading the request file counts as no card.
	 */
	private boolean checkLGMCard ()
	{
		try
		{
			if (platform.readFile (LGMConstants.FILE_NAME_REQUEST) == null)
			{
				LOG.info ("check card failed");
				return false;
			}
		}
		catch (Exception ex)
		{
			LOG.info ("check card failed");
			return false;
		}
		LOG.info ("check card successful");
		return true;
	}
	
	
	public byte[] getCardInfo (byte[] cardInfoTypeConstant) throws LGMException
	{
		LGMRequest request = new LGMRequest (LGMRequest.REQUEST_TYPE_FC, cardInfoTypeConstant);
		byte[] response = transmit (request).getApdu ();
		LOG.fine ("Card Info: " + response);
		return response;
	}
	
	
	/**
	 * Uses a fixed 8000 ms timeout instead of maxTransmitIdle, and turns the register's length
	 * check into an LGMException.
	 */
	public LGMCIDRegister getCIDregister () throws LGMException
	{
		LGMRequest request = new LGMRequest (LGMRequest.REQUEST_TYPE_FC, LGMCardInfo.CID_REGISTER);
		byte[] b = transmit (request, 8000).getApdu();
		try
		{
			return new LGMCIDRegister (b);
		}
		catch (IllegalArgumentException ex)
		{
			throw new LGMException (ex.getMessage());
		}
	}
		

	public void setPlatform (Platform p)
	{
		platform = p;
	}
	
	
	public Platform getPlatform ()
	{
		return platform;
	}
	
	
	/**
	 * Synchronized, so requests from different threads run the write-and-poll cycle one at a time.
	 */
	public synchronized LGMResponse transmit (LGMRequest request) throws LGMException
	{
		return transmit(request,maxTransmitIdle);
	}


	/**
	 * The clock starts before the request is written, so write time counts against the timeout.
	 * Every failure, including the timeout, leaves as an LGMException with the original message.
	 */
	private synchronized LGMResponse transmit (LGMRequest request, long maxTransmitIdle) throws LGMException
	{
		String fileName = LGMConstants.FILE_NAME_REQUEST;
		LOG.fine ("Request: " + request);

		long startTime = System.currentTimeMillis ();
		try
		{
			platform.writeFile (fileName, request.getRequestData ());
			if (lgmListener != null)
				lgmListener.onLGMRequest (request);
		}
		catch (Exception ex)
		{
			if (lgmListener != null)
			{
				LOG.severe (ex.getMessage ());
				LOG.severe ("Exception reason: " + LGMLogger.getStackTraceAsString (ex));
				lgmListener.onInternalException ("Cannot write into file " + fileName, ex);
			}
			LOG.severe (ex.getMessage ());
			LOG.severe ("Exception reason: " + LGMLogger.getStackTraceAsString (ex));
			throw new LGMException (ex.getMessage ());
		}
		
		
		LGMResponse response;

		try
		{
			while (true)
			{
				long elapsedTime = System.currentTimeMillis () - startTime;
				if (elapsedTime >= maxTransmitIdle)
				{
					LOG.severe ("LGM timeout (" + elapsedTime + "ms > " + maxTransmitIdle + "ms)!");
				    throw new LGMException ("LGM timeout (" + elapsedTime + "ms > " + maxTransmitIdle + "ms)!");
				}
				
				
				respIndex++;
				if (respIndex > LGMConstants.RESPONSE_FILES_COUNT) 
					respIndex = 1;
				
				
				// Keeps the last four lowercase hex digits: index 10 gives "000a", so
				// resp000a.bin, and index 31 gives "001f".
				String respID = "000" + Integer.toHexString (respIndex);
				respID = respID.substring (respID.length() - 4);
				byte[] bresponse = null;
				fileName = "resp" + respID + ".bin";
				
				try 
				{
					LOG.fine ("Reading file:" + fileName + "   (" + respIndex + ")");
					bresponse = platform.readFile (fileName);
				}
				catch (Throwable th)
				{
					if (lgmListener != null)
						lgmListener.onInternalException ("Cannot read file " + fileName, th);
					

					LOG.severe (th.getMessage ());
					LOG.severe ("Throwable reason: " + LGMLogger.getStackTraceAsString (th));
					throw new LGMException (th.getMessage ());
				}
			
				// A null read becomes an empty array; any file LGMResponse cannot parse is skipped
				// and the next index is polled.
				if (bresponse == null)
					bresponse = new byte [0];
				
				
				response = null;
				try 
				{
					response = new LGMResponse (bresponse);
				}
				catch (LGMException e) 
				{
					continue;
				}
				
				
				if (lgmListener != null)
					lgmListener.onLGMResponse (response);

				
				// Only a reply carrying this request's random number ends the loop; other replies
				// are reported to the listener as cached files and polling goes on.
				if (LGMUtils.compareArrays (request.getRandomNr (), response.getRandomNr ()))	
				{
					// Type RESPONSE_TYPE_FC (0x80), a 2-byte APDU and SW 25600 (0x6400) mean busy. Polling
					// continues until the timeout.
					if (response.getResponseType() == LGMResponse.RESPONSE_TYPE_FC &&
						response.getApdu().length == 2 && 
						response.getSW() == 25600 					
					   ) 
					{
						LOG.info ("FC is busy, try another response later");
						LOG.info ("Skipping to another request");
						continue;
					}
					else		
						break;
				}
				else
				{
					if (lgmListener != null)
						lgmListener.onFileCached (fileName);
				}
			}
		}
		catch (Exception ex)
		{
			LOG.severe (ex.getMessage ());
			LOG.severe ("Exception reason: " + LGMLogger.getStackTraceAsString (ex));
			throw new LGMException (ex.getMessage ());
		}
		LOG.fine ("Response: " + response);
		return response;
	}
	
	
	/**
	 * Registers from the platform configuration take precedence over the argument; if reading them
	 * throws, the error is logged and the argument is used.
	 */
	public boolean setAsmRegisters (byte[] asmRegisters) throws LGMException
	{
		byte[] apduConfiguration = null;

		try
		{
			LOG.info ("platform: "+ platform);
			LOG.info ("platform.getConfiguration(): "+ platform.getConfiguration());
			apduConfiguration = platform.getConfiguration().getAsmRegister();
			LOG.fine ("apduConfiguration  " + apduConfiguration);
		}
		catch (Exception e)
		{
			LOG.severe ("Could not read slcConfiguration. " + e.getMessage ());
		}

		// Fall back to the given registers when the platform has no configuration
		LGMRequest request = null;
		if (apduConfiguration == null)
			request = new LGMRequest (LGMRequest.REQUEST_TYPE_FC, asmRegisters);
		else
			request = new LGMRequest (LGMRequest.REQUEST_TYPE_FC, apduConfiguration);
		LGMResponse response = transmit (request);
		return response.getSW() == -28672;
	}
	
	
	/**
	 * Returns false when the antenna is already on or the register setup is refused, and throws
	 * while the phone's own NFC is enabled.
	 */
	public boolean enableAntenna (byte iccType) throws LGMException, LGMNativeNFCException
	{
		if (isAntennaEnabled())
			return false;
		else
			if (platform.isNativeNfcEnabled())
				throw new LGMNativeNFCException ("Your native NFC is enabled. Please disable your NFC.");
			else
			{
				if (!setAsmRegisters(LGMConfigurationConstants.ASM_REGISTERS))
					return false;
				
				// Writes the ICC type into byte 5 of the shared constant array, so the value stays
				// there for later users of that array.
				LGMConfigurationConstants.APDU_SET_SWITCH_ENABLE_ANTENNA [5] = iccType;
				LGMRequest request = new LGMRequest (LGMRequest.REQUEST_TYPE_FC, LGMConfigurationConstants.APDU_SET_SWITCH_ENABLE_ANTENNA);
				LGMResponse response = transmit (request);
				if (response.getSW() == -28672)
				{
					antennaEnabled = true;
					return true;
				}
				else
					return false;
			}
	}
	
	
	public boolean disableAntenna () throws LGMException
	{
		LGMRequest request = new LGMRequest (LGMRequest.REQUEST_TYPE_FC, LGMConfigurationConstants.APDU_SET_SWITCH_DISABLE_ANTENNA);
		LGMResponse response = transmit (request);
		if (response.getSW() == -28672)
		{
			antennaEnabled = false;
			return true;
		}
		else
			return false;
	}
	
	
	/**
	 * Expects status 0x9000 and a 7-byte reply; a value of 1 at index 4, the third byte from the
	 * end, means a device is in the field. Any other reply throws.
	 */
	public boolean isNFCDeviceInField () throws LGMException
	{
		LGMRequest request = new LGMRequest (LGMRequest.REQUEST_TYPE_FC, LGMConfigurationConstants.APDU_GET_SWITCH_ANTENNA);
		LGMResponse response = transmit (request);
		if (response.getSW() == -28672 && response.getApdu().length == 7)
		{
			byte[] apdu = response.getApdu();
			return apdu [apdu.length - 3] == 0x01;
		}
		else
		{
			LOG.severe ("Wrong response!");
			throw new LGMException ("Wrong response!");
		}
	}
	
	
	public boolean isAntennaEnabled ()
	{
		return antennaEnabled;
	}
	

	public void setNFCListener (LGMNFCListener nfcListener)
	{
		this.nfcListener = nfcListener;
	}
	

	public LGMNFCListener getNfcListener ()
	{
		return nfcListener;
	}


	public void setLGMListener (LGMListener lgmListener)
	{
		this.lgmListener = lgmListener;
	}
	

	public LGMListener getLGMListener ()
	{
		return lgmListener;
	}
}
