/*
 * Wraps the shared LGMCard in a lazily created single handler that opens the card channel,
 * switches the antenna on for a card type and exchanges APDUs as hex strings or bytes. Callers
 * open with TRANSIT or EMV, then activate or transmit, then close. The recorded type picks the
 * request type (ICC1 or ICC2) and the antenna's ICC byte (0 or 1), and while it is NONE those
 * calls refuse to run. The channel, antenna and transmit methods log any exception and return
 * false or an empty result.
 */
package com.ixbevia.microsdlib;

import android.content.Context;
import android.util.Log;

import com.telbetia.microsd.LGMCard;
import com.telbetia.microsd.LGMRequest;
import com.telbetia.microsd.LGMResponse;
import com.telbetia.microsd.LGMUtils;
import com.telbetia.microsd.exceptions.LGMCardNotFoundException;
import com.telbetia.microsd.exceptions.LGMException;
import com.telbetia.microsd.platform.LGMAndroidPlatform;
import com.telbetia.microsd.platform.Platform;

public final class MicroSdHandler {


    public enum CARD_TYPE {
        TRANSIT,EMV,NONE
    }
    /**
     * Set by openChannel and reset by closeChannel; it belongs to this handler, while the card and
     * platform below are static and shared.
     */
    private CARD_TYPE currCardType = CARD_TYPE.NONE;
    private static LGMCard lgmCard;
    private  static MicroSdHandler microSdHandler;
    private static Platform platform;

    private String TAG = "MicroSDLib Exception: ";

    private MicroSdHandler()
    {

    }

    /**
     * The context is used only on the first call, and only its application context is kept inside
     * the platform, so contexts passed later are ignored.
     */
    public static MicroSdHandler getMicroSDHandler(Context ctx)
    {
        if(microSdHandler ==  null)
        {
            platform = new LGMAndroidPlatform(ctx.getApplicationContext());
            lgmCard = LGMCard.getInstance();
            microSdHandler = new MicroSdHandler();
        }
        return microSdHandler;
    }

    /**
     * The platform is handed to the card before every open so the card can reach its files. When
     * the channel is already open, the card is not reopened and only the type is recorded, so
     * calling again with another type just switches the type.
     */
    public boolean openChannel(CARD_TYPE card_type)
    {
        try {
            lgmCard.setPlatform(platform);
            if(lgmCard.isChannelOpened()) {
                currCardType = card_type;
                return true;
            }
            lgmCard.openChannel();
            currCardType = card_type;


            return true;
        } catch (LGMCardNotFoundException | LGMException ex) {
            Log.i(TAG, ex.getMessage());
        }catch(Exception e)
        {
            Log.i(TAG,e.getMessage());

        }
        return false;
    }




    /**
     * Clearing the type makes transmit and activateCard refuse to run until openChannel is called
     * again.
     */
    public void closeChannel()
    {
        lgmCard.closeChannel();
        currCardType = CARD_TYPE.NONE;
    }

    /**
     * Needs a type and an open channel. A lit antenna is switched off first, because
     * LGMCard.enableAntenna returns false without doing anything while it is already enabled.
     */
    public boolean activateCard()
    {

        try {
            if(currCardType.equals(CARD_TYPE.NONE))
                return false;

            if(lgmCard.isChannelOpened() == false)
                return false;

            if(lgmCard.isAntennaEnabled() == true)
                lgmCard.disableAntenna();

            return lgmCard.enableAntenna((byte) (currCardType.equals(CARD_TYPE.EMV) ? 1 : 0));
        } catch (LGMException e) {
            Log.i(TAG,e.getMessage());
        }  catch(Exception e)
        {
            Log.i(TAG,e.getMessage());

        }
        return false;
    }

    public boolean deactivateCard()
    {
        try {
            return lgmCard.disableAntenna();
        } catch (LGMException e) {
            Log.i(TAG,e.getMessage());
            return false;
        }catch(Exception e)
        {
            Log.i(TAG,e.getMessage());
            return false;
        }
    }

    /**
     * The antenna is switched off before sending when it is on. The reply is returned as hex with
     * tabs removed. An empty string also means no type was set or a step threw.
     */
    public String transmit(String apdu,boolean resetCard)
    {
        try {
            if(currCardType.equals(CARD_TYPE.NONE))
                return "";

            if(lgmCard.isAntennaEnabled() == true)
                deactivateCard();

            byte[] apduRequest = LGMUtils.encodeHexString(apdu);
            LGMRequest request = new LGMRequest(currCardType.equals(CARD_TYPE.EMV) ? LGMRequest.REQUEST_TYPE_ICC2 : LGMRequest.REQUEST_TYPE_ICC1,
                    resetCard, false, apduRequest);

            LGMResponse response = lgmCard.transmit(request);
            byte[] apduResponse = response.getApdu();

            return LGMUtils.ba2hexstring(apduResponse).replaceAll("\\t", "");
        } catch (LGMException e) {
            Log.i(TAG,e.getMessage());
        }
        catch(Exception e)
        {
            Log.i(TAG,e.getMessage());
        }
        return "";
    }


    /**
     * Byte-array twin of the string transmit, with the same type check, antenna switch-off and
     * request type; the reply APDU is returned unchanged.
     */
    public byte[] transmit(byte[] apdu,boolean resetCard)
    {
        try {
            if(currCardType.equals(CARD_TYPE.NONE))
                return new byte[]{};

            if(lgmCard.isAntennaEnabled() == true)
                deactivateCard();

            LGMRequest request = new LGMRequest(currCardType.equals(CARD_TYPE.EMV) ? LGMRequest.REQUEST_TYPE_ICC2 : LGMRequest.REQUEST_TYPE_ICC1,
                    resetCard, false, apdu);

            LGMResponse response = lgmCard.transmit(request);
            return response.getApdu();
        } catch (LGMException e) {
            Log.i(TAG,e.getMessage());
        }
        catch(Exception e)
        {
            Log.i(TAG,e.getMessage());
        }
        return new byte[]{};
    }



    /**
     * The command byte and any data are turned into hex, wrapped, then decoded back to bytes; null
     * or empty data adds nothing.
     */
    public byte[] prepareApduCmd(byte desfireCmd,byte[] cmdData)
    {
        try {
            String rawCmd = LGMUtils.b2hexstring(desfireCmd).replaceAll("\\t", "");
            if(cmdData != null && cmdData.length > 0)
            {
                rawCmd += LGMUtils.ba2hexstring(cmdData).replaceAll("\\t", "");
            }
            return LGMUtils.encodeHexString(wrapCommand(rawCmd));
        }
        catch(Exception e)
        {
            Log.i(TAG,e.getMessage());
        }
        return new byte[]{};

    }

    /**
     * cmdData is appended unchanged, so it must already be hex digits without separators; the
     * wrapped hex string is returned.
     */
    public String prepareApduCmd(byte desfireCmd,String cmdData)
    {
        try {
            String rawCmd = LGMUtils.b2hexstring(desfireCmd).replaceAll("\\t", "");
            if(cmdData != null && cmdData.length() > 0)
            {
                rawCmd += cmdData;
            }

            return wrapCommand(rawCmd);
        }
        catch(Exception e)
        {
            Log.i(TAG,e.getMessage());
        }
        return "";

    }



    /**
     * Sends the fixed select command with the reset flag set and succeeds only when the reply ends
     * in 9000, in any letter case; empty or shorter replies fail.
     */
    public boolean selectDesfireApplet()
    {
        String resp = transmit(JAVA_CARD_APP_ID,true);
        if(resp != null)
        {
            if(resp.length() >= 4 && resp.substring(resp.length()-4).equalsIgnoreCase("9000"))
            {
                return true;
            }

        }
        return false;
    }





    private final String JAVA_CARD_APP_ID = "00A4040008A000000000112201";
    private final String CMD_CLA = "00";
    private final String INS_DESFIRE = "03";



    /**
     * Lc is rawCmd's byte count as two lowercase hex digits: rawCmd "60" yields "000300000160" and
     * "6001" yields "00030000026001". Any exception returns an empty string.
     */
    private String wrapCommand(String rawCmd)
    {
        try {
            // [PCLA] [INS_DESFIRE] [P1] [P2] [Lc] [Data]
            return CMD_CLA + INS_DESFIRE + "0000" + String.format("%02x",rawCmd.length()/2) + rawCmd;
        }
        catch(Exception e)
        {

        }
        return "";

    }




}
