package com.belrito.android.common.calls;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Tracks one call. Its state is a CallState constant, and a conference is kept as a flag plus
 * several remote contacts.
 */
public class Call
{
    public static final int NO_TRANSFER_ID = -1;

    /* The id received from the SIP stack, uniquely identifies a call (ongoing,on hold,ringing..) */
    private int id;

    /*
     * Remote contacts of the call; holds more than one entry when the call is a conference
     */
    private volatile Vector<ContactInfo> remoteContactInfosList = new Vector<ContactInfo>();

    /* The time of the call start */
    private Date startTime;

    /**
     * Set at construction. startTime, by contrast, stays null until startCall.
     */
    private Date initTime;

    /* One of the CallState values */
    private volatile int state = CallState.UNINITIALIZED;

    /**
     * Fixed at construction from the initial state. Later state changes never update it.
     */
    private boolean isOutgoing;

    private volatile boolean isVideo;

    private volatile boolean isConference;

    private boolean isMuted;
    
    /**
     * NO_TRANSFER_ID means this is not a talk-first transfer.
     */
    private int transferTalkFirstCallId;
    
    private String securityLevel = "";
    
    private boolean isFAC;
    
    /**
     * Null unless the ten-argument constructor is used.
     */
    private ArrayList<String> waitingDTMFs;
    
    private boolean isTestCall;

    private boolean isTransferCompleted = false;

    private String originalDialedNumber = "";

    
    /**
     * 
     * @param id
     *            - The id received from the SIP stack, uniquely identifies a call (ongoing,on hold,ringing..)
     * @param remoteContact
     *            - The name and the number of the person with whom the conversation has been started.
     * @param state
     *            - Initial call state. Can be CALLING, RINGING or WAITING
     * @param isVideo
     *            - Whether the call accepts/contains video or no.
     * @param transferTalkFirstCallId
     *            - id of the talk-first transfer call, or NO_TRANSFER_ID
     */
    public Call(int id, ContactInfo remoteContact, int state, boolean isVideo, int transferTalkFirstCallId,
            boolean isFAC, String securityLevel)
    {
        // Validated before any field is set. Only CALLING, RINGING or WAITING are accepted, and
        // anything else throws IllegalStateException.
        validateInitialCallState(state);
        this.id = id;
        // isConference is still false here, so display strings stay empty until
        // updateDisplayInformation is called.
        addRemoteContactInfo(remoteContact);
        this.state = state;
        isOutgoing = (state == CallState.CALLING);
        this.isVideo = isVideo;
        this.transferTalkFirstCallId = transferTalkFirstCallId;
        initTime = new Date();
        this.isFAC = isFAC;
        this.securityLevel = securityLevel;
    }

    /**
     * isFAC defaults to false.
     */
    public Call(int id, ContactInfo remoteContact, int state, boolean isVideo, int transferTalkFirstCallId,
            String securityLevel)
    {
        this(id, remoteContact, state, isVideo, transferTalkFirstCallId, false, securityLevel);
    }
    
    /**
     * Not a transfer, and isFAC is false.
     */
    public Call(int id, ContactInfo remoteContact, int state, boolean isVideo, String securityLevel)
    {
        this(id, remoteContact, state, isVideo, NO_TRANSFER_ID, false, securityLevel);        
    }
    
    /**
     * The other constructors leave waitingDTMFs null and originalDialedNumber empty.
     */
    public Call(int id, ContactInfo remoteContact, int state, boolean isVideo, int transferTalkFirstCallId,boolean isFAC,
                String securityLevel, ArrayList<String> waitingDTMFs, boolean isTestCall, String originalDialedNumber)
    {
        this(id,remoteContact,state,isVideo,transferTalkFirstCallId,isFAC,securityLevel);
        this.waitingDTMFs = waitingDTMFs;
        this.isTestCall = isTestCall;
        this.originalDialedNumber = originalDialedNumber;
    }
    
    public ArrayList<String> getWaitingDTMFs()
    {
        return waitingDTMFs;
    }
    
    public boolean hasWaitingDTMFs()
    {
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    public int getState()
    {
        return state;
    }

    public boolean isVideo()
    {
        return isVideo;
    }

    public void setVideo(boolean isVideo)
    {
        this.isVideo = isVideo;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Returns the live Vector, so changes by the caller affect this call.
     */
    public Vector<ContactInfo> getRemoteContactInfosList()
    {
        return remoteContactInfosList;
    }

    /**
     * Null for a non-conference call. A conference with no contacts throws on get(-1).
     */
    public ContactInfo getLastConferenceContact()
    {
        if (isConference)
        {
            return remoteContactInfosList.get(remoteContactInfosList.size() - 1);
        }
        else
        {
            return null;
        }
    }

    /**
     * Display strings are refreshed only for a conference. Other calls need an explicit
     * updateDisplayInformation.
     */
    public void addRemoteContactInfo(ContactInfo remoteContact)
    {
        remoteContactInfosList.add(remoteContact);
        if (isConference)
        {
            updateDisplayInformation();
        }
    }

    /**
     * Removes only the first match. The break matters, because continuing the loop after removing
     * would throw ConcurrentModificationException. A null argument throws NullPointerException,
     * and display strings are not refreshed.
     */
    public void removeRemoteContactInfo(String defaultPhoneNumber)
    {
        for (ContactInfo currentContact : remoteContactInfosList)
        {
            if (defaultPhoneNumber.equals(currentContact.getDefaultNumber()))
            {
                remoteContactInfosList.remove(currentContact);
                break;
            }
        }
    }

    /**
     * Does not refresh display strings.
     */
    public void removeLastConferenceContact()
    {
        if (isConference && remoteContactInfosList.size() > 0)
        {
            remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
        }
    }

    public boolean isConference()
    {
        return isConference;
    }

    public Date getInitTime()
    {
        return initTime;
    }

    /**
     * None of the state setters check the current state, so any transition is allowed.
     */
    public void startEarlyMedia()
    {
        this.state = CallState.EARLY_MEDIA;
    }
    
    /**
     * Marks start of the call, which will update startTime field of the Call and set the state to active.
     */
    public void startCall()
    {
        startTime = new Date();
        state = CallState.ACTIVE;
    }

    /**
     * Marks current call as local hold
     */
    public void holdCall()
    {
        state = CallState.ONHOLD;
    }
    
    public void remoteHoldCall()
    {
        state = CallState.REMOTE_HOLD;
    }
    
    /**
     * Marks current call as terminated locally
     */
    public void terminateCall()
    {
        state = CallState.TERMINATED;
    }

    /**
     * Marks current call as completed elsewhere
     */
    public void completeElsewhere()
    {
        state = CallState.COMPLETED_ELSEWHERE;
    }

    /**
     * Marks current call as conference
     */
    public void startConference()
    {
        // The flag must be set before updateDisplayInformation so the joined-name form is built.
        // Nothing shown ever resets it to false.
        isConference = true;
        state = CallState.ACTIVE;
        updateDisplayInformation();
    }
    
    /**
     * Check if current call is on hold. Call can be on hold locally or remotely.
     * 
     * @return <code>true</code> if call state is on hold (locally or remotely), <code>false</code> if it's not
     */
    public boolean isOnHold()
    {
        return (state == CallState.ONHOLD || state == CallState.REMOTE_HOLD);
    }

    /**
     * Check if current call is on remote hold.
     * 
     * @return <code>true</code> if call state is on remote hold, <code>false</code> if it's not
     */
    public boolean isRemoteHold()
    {
        return state == CallState.REMOTE_HOLD;
    }
    

    /**
     * Check if current call is in early media state.
     * @return <code>true</code> if call state is early media, <code>false</code> if it's not
     */
    public boolean isEarlyMedia()
    {
        return state == CallState.EARLY_MEDIA;
    }
    
    public void resumeCall()
    {
        state = CallState.ACTIVE;
    }

    public void muteCall()
    {
        isMuted = true;
    }

    public void unmuteCall()
    {
        isMuted = false;
    }

    public boolean isMuted()
    {
        return isMuted;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public boolean isOutgoing()
    {
        return isOutgoing;
    }

    public boolean isFAC()
    {
        return isFAC;
    }

    public boolean isTransferTalkFirst()
    {
        return transferTalkFirstCallId != Call.NO_TRANSFER_ID;
    }

    /**
     * Every state except the four pre-answer ones counts as accepted, including TERMINATED.
     */
    public boolean isAccepted()
    {
        if (state == CallState.RINGING || state == CallState.WAITING || state == CallState.CALLING || state == CallState.EARLY_MEDIA)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean isTerminated()
    {
        return state == CallState.TERMINATED;
    }

    public boolean isCompletedElsewhere()
    {
        return state == CallState.COMPLETED_ELSEWHERE;
    }

    private void validateInitialCallState(int state)
    {
        // allowed states: CALLING, RINGING, WAITING
        boolean isValidState = state == CallState.CALLING || state == CallState.RINGING || state == CallState.WAITING;
        if (!isValidState)
        {
            throw new IllegalStateException();
        }
    }

    public int getTransferTalkFirstId()
    {
        return transferTalkFirstCallId;
    }

    /**
     * After this, isTransferTalkFirst returns false.
     */
    public void transformToNormalCall()
    {
        transferTalkFirstCallId = Call.NO_TRANSFER_ID;
    }
    public String getSecurityLevel()
    {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel)
    {
        this.securityLevel = securityLevel;
    }

    /**
     * Only has value when the Call was created by dialing a number. If you want to get the remote address, use the PAI parameters 
     * @return the number originally dialed
     */
    public String getOriginalDialedNumber()
    {
        return originalDialedNumber;
    }

    public boolean isTestCall()
    {
        return isTestCall;
    }



    /*===============
      Display
      ===============*/

    /* The name and the number shown for the call */
    private String displayName = "";

    private String displayNumber = "";

    /* The name and number from the P-Asserted-Identity header */
    private String paiName = "";

    private String paiNumber = "";

    /**
     * Null is stored as an empty string. setPaiNumber stores null as given, which
     * TextUtils.isEmpty still handles.
     */
    public void setPaiName(String paiName)
    {
        if (paiName == null)
        {
            this.paiName = "";
        }
        else
        {
            this.paiName = paiName;
        }
    }

    public void setPaiNumber(String paiNumber)
    {
        this.paiNumber = paiNumber;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDisplayNumber()
    {
        return displayNumber;
    }

    /**
     * A non-conference call needs at least one remote contact, or get(0) throws.
     */
    public void updateDisplayInformation()
    {
        String name = "";
        String number = "";

        if (isConference)
        {
            StringBuilder nameConf = new StringBuilder("");
            boolean firstContact = true;

            for (ContactInfo currentContact : this.remoteContactInfosList)
            {
                if (!firstContact)
                {
                    nameConf.append(", ");
                }
                else
                {
                    firstContact = false;
                }

                // Contacts without a display name are listed by their default number.
                String cName = currentContact.getDisplayName();
                if (!TextUtils.isEmpty(cName))
                {
                    nameConf.append(cName);
                }
                else
                {
                    nameConf.append(currentContact.getDefaultNumber());
                }
            }

            name = nameConf.toString();

            // Needs the application instance for the conference label, which replaces the number
            // for conferences.
            Context context              = ClientCommonApplication.getInstance();
            String phoneConference = context.getString(R.string.conference);
            number = phoneConference;
        }
        else
        { /*
                 * Calculate displays for non-conference call
                 */
            number = paiNumber;

            if (TextUtils.isEmpty(number))
            {
                number = remoteContactInfosList.get(0).getDefaultNumber();
            }

            name = remoteContactInfosList.get(0).getDisplayName();

            // A contact name that is only the number is replaced by the PAI name.
            if (TextUtils.isEmpty(name) || SipSimpleUtils.partialStripSipUri(name).equals(SipSimpleUtils.partialStripSipUri(number)))
            {
                name = paiName;
            }
        }

        // Can only clear isFAC, never set it. For a conference the label string is what gets
        // checked.
        if (!CallHelper.isFACNumber(SipSimpleUtils.partialStripSipUri(number)))
        {
            isFAC = false;
        }

        // When the name is empty or equals the number, the stripped number becomes the name and
        // displayNumber is left empty, so it is not shown twice.
        if (TextUtils.isEmpty(name) || SipSimpleUtils.partialStripSipUri(name).equals(SipSimpleUtils.partialStripSipUri(number)))
        {
            displayName = SipSimpleUtils.partialStripSipUri(number);
            displayNumber = "";
        }
        else
        {
            displayName = name;
            displayNumber = SipSimpleUtils.partialStripSipUri(number);
        }
    }

    public void transferCompleted()
    {
        isTransferCompleted = true;
    }


    public boolean isTransferCompleted()
    {
        return isTransferCompleted;
    }


}
