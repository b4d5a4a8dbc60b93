/*
 * OkHttp calls authenticate or authenticateProxy after a 401 or 407, and both share one answer
 * routine. It tries the challenges in header order, parses each one's parameters and builds a
 * Digest or Basic header on a copy of the request. Returning null tells OkHttp to stop retrying.
 * nonceCount and the random source are shared across all calls, so digest() is synchronized.
 */
package com.belrito.android.xsilibrary.http;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the server's HTTP authentication challenge (RFC 2617) with the given
 * credentials: Digest (MD5, qop "auth" or none) or, when the server asks for it, Basic.
 * A challenge that follows an answer with the same credentials is given up.
 */
public class DigestAuthenticator implements Authenticator {

    /**
     * Matches name=value pairs where the value is either quoted (group 2, commas allowed inside)
     * or a bare token (group 3). For example, realm="xsi, a", qop=auth gives realm -> "xsi, a" and
     * qop -> "auth".
     */
    private static final Pattern PARAMETER =
            Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    private final String username;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter for the whole authenticator, not reset per nonce. Each qop=auth answer
     * increments it.
     */
    private int nonceCount;

    public DigestAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Request authenticate(Proxy proxy, Response response) throws IOException {
        return answer(response, "WWW-Authenticate", "Authorization");
    }

    @Override
    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
        return answer(response, "Proxy-Authenticate", "Proxy-Authorization");
    }

    private Request answer(Response response, String challengeHeader, String answerHeader) {
        Request request = response.request();
        // If our header was already sent and was challenged again, we give up, unless a challenge
        // says stale=true: that marks only the nonce as expired, so we answer again with the fresh
        // one.
        if (request.header(answerHeader) != null && !isStale(response.headers(challengeHeader))) {
            // Our answer was refused: the credentials are wrong
            return null;
        }
        for (String challenge : response.headers(challengeHeader)) {
            // The scheme is the first whitespace-separated token, lowercased. A Digest challenge
            // this code cannot answer falls through to the next header.
            String scheme = challenge.trim().split("\\s+", 2)[0].toLowerCase(Locale.US);
            if ("digest".equals(scheme)) {
                String authorization = digest(request, parameters(challenge));
                if (authorization != null) {
                    return request.newBuilder().header(answerHeader, authorization).build();
                }
            } else if ("basic".equals(scheme)) {
                return request.newBuilder()
                        .header(answerHeader, Credentials.basic(username, password)).build();
            }
        }
        return null;
    }

    private static boolean isStale(Iterable<String> challenges) {
        for (String challenge : challenges) {
            if ("true".equalsIgnoreCase(parameters(challenge).get("stale"))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parameters(String challenge) {
        Map<String, String> parameters = new HashMap<String, String>();
        int space = challenge.indexOf(' ');
        // With no space there are no parameters, so the map is empty and digest() returns null.
        // Keys are lowercased; values are kept as sent.
        Matcher m = PARAMETER.matcher(space < 0 ? "" : challenge.substring(space + 1));
        while (m.find()) {
            parameters.put(m.group(1).toLowerCase(Locale.US),
                    m.group(2) != null ? m.group(2) : m.group(3));
        }
        return parameters;
    }

    private synchronized String digest(Request request, Map<String, String> challenge) {
        String realm = challenge.get("realm");
        String nonce = challenge.get("nonce");
        String algorithm = challenge.get("algorithm");
        // A missing algorithm means MD5. Any other algorithm, or a missing realm or nonce, returns
        // null so the next challenge is tried.
        if (realm == null || nonce == null
                || (algorithm != null && !"MD5".equalsIgnoreCase(algorithm))) {
            return null;
        }
        String qop = challenge.get("qop");
        boolean qopAuth = false;
        // The qop list "auth,auth-int" selects auth; "auth-int" alone returns null.
        if (qop != null) {
            for (String option : qop.split(",")) {
                qopAuth |= "auth".equals(option.trim());
            }
            if (!qopAuth) {
                return null;
            }
        }
        // The digest covers the encoded path plus query, for example "/a/b?c=d", matching what is
        // sent on the request line.
        String uri = request.httpUrl().encodedPath();
        if (request.httpUrl().encodedQuery() != null) {
            uri += "?" + request.httpUrl().encodedQuery();
        }
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(request.method() + ":" + uri);
        StringBuilder answer = new StringBuilder("Digest username=\"").append(username)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        if (qopAuth) {
            // Eight lowercase hex digits: the first answer sends "00000001".
            String nc = String.format(Locale.US, "%08x", ++nonceCount);
            String cnonce = Long.toHexString(random.nextLong());
            answer.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"")
                    .append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2))
                    .append('"');
        } else {
            // Without qop, the response is MD5(HA1:nonce:HA2), the form that predates qop.
            answer.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        if (algorithm != null) {
            answer.append(", algorithm=").append(algorithm);
        }
        if (challenge.get("opaque") != null) {
            answer.append(", opaque=\"").append(challenge.get("opaque")).append('"');
        }
        return answer.toString();
    }

    private static String md5(String s) {
        try {
            // Hashes ISO-8859-1 bytes. The mask 0xff turns negative bytes into two hex digits,
            // giving 32 characters.
            byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("ISO-8859-1")));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
