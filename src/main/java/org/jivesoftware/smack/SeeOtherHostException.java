package org.jivesoftware.smack;

/**
 * An XMPPException indicates 'see-other-host'.
 * 
 */
public class SeeOtherHostException extends XMPPException {

    private static final long serialVersionUID = 9037370903259949311L;
    
    private String otherHost;
    
    /**
     * Creates a new XMPPException using the content of the given message. The
     * message content is supposed to be in the format "see-other-host:
     * &lt;otherHost&gt;" and is used to retrieve otherHost.
     * 
     * @param message the exception message carrying the other host
     */
    public SeeOtherHostException(String message) {
        super(message);
        // Assumes the message begins with "see-other-host: " and drops its first 16 characters
        // unchecked, so "see-other-host: example.net" yields "example.net"; shorter messages
        // throw.
        otherHost = message.substring("see-other-host: ".length());
    }
    
    public String getOtherHost() {
        return otherHost;
    }

}
