package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.utils.PhoneNumberFormatter;

import java.io.Serializable;
import java.util.Date;

/**
 * A call log entry, ordered newest first. Name, id and number compare equal when both are null or
 * empty.
 */
public class CallLogInfo implements Serializable, Comparable<CallLogInfo> {

	/**
	 * Changing this value makes previously serialized entries fail to deserialize.
	 */
	private static final long serialVersionUID = -5367813610606410330L;

	/**
	 * Type values are single bits from 5 to 10, but the is* checks compare with ==, so type holds
	 * exactly one of them and never a combination.
	 */
	public static final int MISSED          = 1 << 5;
	public static final int RECEIVED        = 1 << 6;
	public static final int PLACED          = 1 << 7;

	public static final int MESSAGE_AUDIO   = 1 << 8;
	public static final int MESSAGE_VIDEO   = 1 << 9;
	public static final int MESSAGE_IMAGE   = 1 << 10;

	private String id;
	private String name;
	private String number;
	/**
	 * A new entry counts as missed until setType is called.
	 */
	private int type = MISSED;

	private boolean read = false;

	private Date time;

	//Enhanced Calllogs 
	private String subscriberType;
	private String dialedNumber;
	private String calledNumber;
	private String calledDirectoryName;
	private String calledGroupId;
	private String connectedNumber;
	private String connectedName;
	private String basicCallType;
	private String securityClassification;
	private String redirectingNumber;
	private String redirectingName;
	private String redirectingReason;
	/**
	 * The start, answer and release times are in milliseconds, since getCallDuration divides their
	 * difference by 1000. Zero means not set.
	 */
	private long	startTime;
	private long	answerTime;
	private long	releaseTime;

	private boolean isEnhanced = false;

	public CallLogInfo() {

	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isMissed() {
		return (type == MISSED);
	}

	public boolean isReceived() {
		return (type == RECEIVED);
	}

	public boolean isPlaced() {
		return (type == PLACED);
	}

	public boolean isMessage() {
		return (type == MESSAGE_AUDIO || type == MESSAGE_IMAGE || type == MESSAGE_VIDEO);
	}

	public boolean isAudio() {
		return (type == MESSAGE_AUDIO);
	}

	public boolean isVideo() {
		return (type == MESSAGE_VIDEO);
	}

	public boolean isImage() {
		return (type == MESSAGE_IMAGE);
	}

	public boolean isRead() {
		return read;
	}

	public String getId() {
		return this.id;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Two entries are equal when name, id, number, time and type all match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof CallLogInfo)) {
			return false;
		}

		CallLogInfo other = (CallLogInfo) o;

		return ( isFieldEqual(name, other.name) &&
				isFieldEqual(id, other.id) &&
				isFieldEqual(number, other.number) &&
				( (time.equals(other.time)) &&
						(type == other.type) ) );
	}

	/**
	 * Null and "" count as the same value, so an entry with no name equals one with an empty name.
	 */
	private boolean isFieldEqual(String thisField, String otherField) {
		return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)) ||
		(!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
	}

	/**
	 * This must stay consistent with equals. fieldHash maps null and "" to 0 for the same reason
	 * isFieldEqual treats them alike.
	 */
	@Override
	public int hashCode() {
		int result = 17;

		result = 37 * result + fieldHash(name);
		result = 37 * result + fieldHash(number);
		result = 37 * result + (time == null ? 0 : time.hashCode());
		result = 37 * result + fieldHash(id);
		result = 37 * result + type;

		return result;
	}

	private static int fieldHash(String field) {
		return TextUtils.isEmpty(field) ? 0 : field.hashCode();
	}

	/**
	 * Returns "" rather than null so callers can display the value directly.
	 */
	public String getName() {
		return TextUtils.isEmpty(name) ? "" : name;
	}

	/**
	 * A stored number is passed through PhoneNumberFormatter; an empty one is returned as ""
	 * without formatting.
	 */
	public String getNumber() {
		return TextUtils.isEmpty(number) ? "" : PhoneNumberFormatter.formatNumber(number);
	}

	public Date getTime() {
		return time;
	}

	/**
	 * @return the subscriberType
	 */
	public String getSubscriberType() {
		return subscriberType;
	}

	/**
	 * @param subscriberType the subscriberType to set
	 */
	public void setSubscriberType(String subscriberType) {
		this.subscriberType = subscriberType;
	}

	/**
	 * @return the dialedNumber
	 */
	public String getDialedNumber() {
		return dialedNumber;
	}

	/**
	 * @param dialedNumber the dialedNumber to set
	 */
	public void setDialedNumber(String dialedNumber) {
		this.dialedNumber = dialedNumber;
	}

	/**
	 * @return the calledNumber
	 */
	public String getCalledNumber() {
		return calledNumber;
	}

	/**
	 * @param calledNumber the calledNumber to set
	 */
	public void setCalledNumber(String calledNumber) {
		this.calledNumber = calledNumber;
	}

	/**
	 * @return the calledDirectoryName
	 */
	public String getCalledDirectoryName() {
		return calledDirectoryName;
	}

	/**
	 * @param calledDirectoryName the calledDirectoryName to set
	 */
	public void setCalledDirectoryName(String calledDirectoryName) {
		this.calledDirectoryName = calledDirectoryName;
	}
	
	/**
	 * @return the calledGroupId
	 */
	public String getCalledGroupId() {
		return calledGroupId;
	}

	/**
	 * @param calledGroupId the calledGroupId to set
	 */
	public void setCalledGroupId(String calledGroupId) {
		this.calledGroupId = calledGroupId;
	}

	/**
	 * @return the connectedNumber
	 */
	public String getConnectedNumber() {
		return connectedNumber;
	}

	/**
	 * @param connectedNumber the connectedNumber to set
	 */
	public void setConnectedNumber(String connectedNumber) {
		this.connectedNumber = connectedNumber;
	}

	/**
	 * @return the connectedName
	 */
	public String getConnectedName() {
		return connectedName;
	}

	/**
	 * @param connectedName the connectedName to set
	 */
	public void setConnectedName(String connectedName) {
		this.connectedName = connectedName;
	}

	/**
	 * @return the basicCallType
	 */
	public String getBasicCallType() {
		return basicCallType;
	}

	/**
	 * @param basicCallType the basicCallType to set
	 */
	public void setBasicCallType(String basicCallType) {
		this.basicCallType = basicCallType;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the answerTime
	 */
	public long getAnswerTime() {
		return answerTime;
	}

	/**
	 * @param answerTime the answerTime to set
	 */
	public void setAnswerTime(long answerTime) {
		this.answerTime = answerTime;
	}

	/**
	 * @return the releaseTime
	 */
	public long getReleaseTime() {
		return releaseTime;
	}

	/**
	 * @param releaseTime the releaseTime to set
	 */
	public void setReleaseTime(long releaseTime) {
		this.releaseTime = releaseTime;
	}

	/**
	 * @return format the elapsed time between releaseTime and answerTime to a string
	 */
	public String getCallDuration() {
		// A call that was never answered or never released has no duration and yields "".
		if (answerTime == 0 || releaseTime == 0) {
			return "";
		}
		else {			
			// For example, answerTime 1000 and releaseTime 66000 give 65 seconds, which formats as
			// "01:05".
			long duration = (releaseTime - answerTime) / 1000;	// in seconds
			return DateUtils.formatElapsedTime(duration);
		}
	}

	/**
	 * @return the securityClassification
	 */
	public String getSecurityClassification() {
		return securityClassification;
	}

	/**
	 * @param securityClassification the securityClassification to set
	 */
	public void setSecurityClassification(String securityClassification) {
		this.securityClassification = securityClassification;
	}

	/**
	 * @return the redirectingNumber
	 */
	public String getRedirectingNumber() {
		return redirectingNumber;
	}

	/**
	 * @param redirectingNumber the redirectingNumber to set
	 */
	public void setRedirectingNumber(String redirectingNumber) {
		this.redirectingNumber = redirectingNumber;
	}

	/**
	 * @return the redirectingName
	 */
	public String getRedirectingName() {
		return redirectingName;
	}

	/**
	 * @param redirectingName the redirectingName to set
	 */
	public void setRedirectingName(String redirectingName) {
		this.redirectingName = redirectingName;
	}

	/**
	 * @return the redirectingReason
	 */
	public String getRedirectingReason() {
		return redirectingReason;
	}

	/**
	 * @param redirectingReason the redirectingReason to set
	 */
	public void setRedirectingReason(String redirectingReason) {
		this.redirectingReason = redirectingReason;
	}

	/**
	 * @return the isEnhanced
	 */
	public boolean isEnhanced() {
		return isEnhanced;
	}

	/**
	 * @param isEnhanced the isEnhanced to set
	 */
	public void setEnhanced(boolean isEnhanced) {
		this.isEnhanced = isEnhanced;
	}
	
	/**
	 * An entry is a hunt-group call only when redirectingReason is exactly "hunt-group".
	 */
	public boolean isHuntGroup(){
		return "hunt-group".equals(redirectingReason);
	}

	/**
	 * For placed calls in an enhanced log, the directory name of the called party replaces the
	 * plain name.
	 */
	public String getEnhancedName(){
		return isEnhanced() && isPlaced() ? getCalledDirectoryName() : getName();	
	}

	/**
	 * For placed calls in an enhanced log, the dialed number replaces the plain number.
	 */
	public String getEnhancedNumber(){
		return isEnhanced() && isPlaced() ? getDialedNumber() : getNumber();
	}

	/**
	 * Later times sort first, because the other date is compared against this one.
	 */
	@Override
	public int compareTo(CallLogInfo another) {
		Date thisDate = time;
		Date otherDate = another.time;

		if (otherDate != null) {
			return otherDate.compareTo(thisDate);
		} else {
			return -1;
		}
	}
}
