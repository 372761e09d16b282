// Stand-in for the VoIP provider's SIP side (see VoipProvider): a registrar that challenges REGISTER
// with digest authentication and knows the provider's accounts, and the far end of calls, which
// rings, answers after a moment, takes BYE, CANCEL, re-INVITE and INFO, records what it got, and can
// call a registered user.
package standin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipSide implements SipListener {
    static final String REALM = "voip-provider.example";
    private final VoipProvider provider;
    private final SipProvider sipProvider;
    private final AddressFactory addressFactory;
    private final HeaderFactory headerFactory;
    private final MessageFactory messageFactory;
    private final Set<String> nonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Registered users (normalized numbers) and their contacts. */
    public final Map<String, Address> registrations = new ConcurrentHashMap<String, Address>();
    private volatile String lastRegistered;
    /** What the far end got, one line each: "INVITE <number> <codecs>", "ACK", "BYE", "CANCEL", "INFO <body>", "REINVITE <direction>", "ANSWERED", "REFUSED <status>". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public volatile long answerDelayMillis = 1000;
    private final Timer timer = new Timer(true);
    private Dialog dialog;
    private ServerTransaction ringingInvite;
    private ClientTransaction callingUser;
    private TimerTask answerTask;

    SipSide(VoipProvider provider) throws Exception {
        this.provider = provider;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "voip-provider-standin");
        SipStack stack = factory.createSipStack(properties);
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
        ListeningPoint point = stack.createListeningPoint("127.0.0.1", ListeningPoint.PORT_5060, ListeningPoint.UDP);
        sipProvider = stack.createSipProvider(point);
        sipProvider.addSipListener(this);
    }

    public String lastRegistered() {
        return lastRegistered;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (method.equals(Request.ACK)) {
                received.add("ACK");
                return;
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null)
                transaction = sipProvider.getNewServerTransaction(request);
            if (method.equals(Request.REGISTER))
                register(request, transaction);
            else if (method.equals(Request.INVITE))
                invite(request, transaction);
            else if (method.equals(Request.CANCEL))
                cancel(request, transaction);
            else if (method.equals(Request.BYE)) {
                received.add("BYE");
                synchronized (this) {
                    dialog = null;
                }
                respond(transaction, request, Response.OK, null, null);
            } else if (method.equals(Request.INFO)) {
                received.add("INFO " + new String(request.getRawContent() == null ? new byte[0] : request.getRawContent()).trim());
                respond(transaction, request, Response.OK, null, null);
            } else {
                respond(transaction, request, Response.OK, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register(Request request, ServerTransaction transaction) throws Exception {
        AuthorizationHeader authorization = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (authorization == null || !nonces.contains(authorization.getNonce())) {
            Response challenge = messageFactory.createResponse(Response.UNAUTHORIZED, request);
            WWWAuthenticateHeader authenticate = headerFactory.createWWWAuthenticateHeader("Digest");
            String nonce = UUID.randomUUID().toString();
            nonces.add(nonce);
            authenticate.setRealm(REALM);
            authenticate.setNonce(nonce);
            authenticate.setAlgorithm("MD5");
            challenge.addHeader(authenticate);
            transaction.sendResponse(challenge);
            return;
        }
        String user = VoipProvider.normalize(authorization.getUsername());
        VoipProvider.Account account = provider.accounts.get(user);
        // Only the digest form without qop is checked, which matches the challenge, since it
        // offers no qop; the realm and URI in the header are hashed as sent and not compared with
        // anything.
        String expected = account == null ? null : md5(md5(authorization.getUsername() + ":" + REALM + ":" + account.password)
                + ":" + authorization.getNonce() + ":" + md5(Request.REGISTER + ":" + authorization.getURI()));
        if (expected == null || !expected.equals(authorization.getResponse())) {
            transaction.sendResponse(messageFactory.createResponse(Response.FORBIDDEN, request));
            return;
        }
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        ExpiresHeader expiresHeader = request.getExpires();
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires()
                : expiresHeader != null ? expiresHeader.getExpires() : 3600;
        Response ok = messageFactory.createResponse(Response.OK, request);
        if (expires == 0 || contact == null) {
            registrations.remove(user);
        } else {
            registrations.put(user, contact.getAddress());
            lastRegistered = user;
            ok.addHeader(contact);
            ok.addHeader(headerFactory.createExpiresHeader(expires));
        }
        transaction.sendResponse(ok);
    }

    private synchronized void invite(Request request, final ServerTransaction transaction) throws Exception {
        String sdp = new String(request.getRawContent() == null ? new byte[0] : request.getRawContent());
        if (dialog != null && transaction.getDialog() == dialog && dialog.getState() == DialogState.CONFIRMED) {
            received.add("REINVITE " + direction(sdp));
            respond(transaction, request, Response.OK, ((ToHeader) request.getHeader(ToHeader.NAME)).getTag(), answer(sdp));
            return;
        }
        // Unlike a phone that can hold calls, it takes one call at a time: any new INVITE while a
        // call rings or is up gets 486 Busy Here.
        if (dialog != null || ringingInvite != null) {
            respond(transaction, request, Response.BUSY_HERE, null, null);
            return;
        }
        final String callee = ((SipURI) request.getRequestURI()).getUser();
        received.add("INVITE " + callee + " " + codecs(sdp));
        final String tag = Long.toHexString(System.nanoTime());
        ringingInvite = transaction;
        dialog = transaction.getDialog();
        respond(transaction, request, Response.RINGING, tag, null);
        final String answer = answer(sdp);
        answerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (SipSide.this) {
                    if (ringingInvite != transaction)
                        return;
                    ringingInvite = null;
                    try {
                        respond(transaction, transaction.getRequest(), Response.OK, tag, answer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        timer.schedule(answerTask, answerDelayMillis);
    }

    private synchronized void cancel(Request request, ServerTransaction transaction) throws Exception {
        received.add("CANCEL");
        respond(transaction, request, Response.OK, null, null);
        if (ringingInvite != null) {
            answerTask.cancel();
            respond(ringingInvite, ringingInvite.getRequest(), Response.REQUEST_TERMINATED, null, null);
            ringingInvite = null;
            dialog = null;
        }
    }

    /**
     * Calls a registered user from the given number; false when the user is not registered.
     */
    public synchronized boolean callUser(String user, String from) throws Exception {
        Address contact = user == null ? null : registrations.get(user);
        if (contact == null || dialog != null || ringingInvite != null)
            return false;
        Address fromAddress = addressFactory.createAddress(addressFactory.createSipURI(from, VoipProvider.SIP_HOST));
        Address toAddress = addressFactory.createAddress(addressFactory.createSipURI(user, VoipProvider.SIP_HOST));
        ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
        vias.add(headerFactory.createViaHeader("127.0.0.1", ListeningPoint.PORT_5060, ListeningPoint.UDP, null));
        Request invite = messageFactory.createRequest(contact.getURI(), Request.INVITE, sipProvider.getNewCallId(),
                headerFactory.createCSeqHeader(1L, Request.INVITE),
                headerFactory.createFromHeader(fromAddress, Long.toHexString(System.nanoTime())),
                headerFactory.createToHeader(toAddress, null), vias, headerFactory.createMaxForwardsHeader(70));
        invite.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(
                addressFactory.createSipURI(from, "127.0.0.1:5060"))));
        invite.setContent(sdp("sendrecv", "18 0 8"), headerFactory.createContentTypeHeader("application", "sdp"));
        callingUser = sipProvider.getNewClientTransaction(invite);
        dialog = callingUser.getDialog();
        callingUser.sendRequest();
        return true;
    }

    /**
     * Ends the current call: BYE once answered, CANCEL while the user's phone rings, a decline
     * while the user's own call rings here. False when there is no call.
     */
    public synchronized boolean hangUp() throws Exception {
        if (ringingInvite != null) {
            answerTask.cancel();
            respond(ringingInvite, ringingInvite.getRequest(), Response.DECLINE, null, null);
            ringingInvite = null;
            dialog = null;
            return true;
        }
        if (callingUser != null) {
            sipProvider.getNewClientTransaction(callingUser.createCancel()).sendRequest();
            return true;
        }
        if (dialog != null && dialog.getState() == DialogState.CONFIRMED) {
            Request bye = dialog.createRequest(Request.BYE);
            dialog.sendRequest(sipProvider.getNewClientTransaction(bye));
            dialog = null;
            return true;
        }
        return false;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (!cseq.getMethod().equals(Request.INVITE) || response.getStatusCode() < 200)
            return;
        try {
            synchronized (this) {
                callingUser = null;
                if (response.getStatusCode() == Response.OK) {
                    received.add("ANSWERED");
                    event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
                } else {
                    received.add("REFUSED " + response.getStatusCode());
                    dialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void respond(ServerTransaction transaction, Request request, int status, String tag, String sdp) throws Exception {
        Response response = messageFactory.createResponse(status, request);
        if (tag != null)
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
        if (request.getMethod().equals(Request.INVITE) && status < 300) {
            String user = ((SipURI) request.getRequestURI()).getUser();
            response.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(
                    addressFactory.createSipURI(user, "127.0.0.1:5060"))));
        }
        if (sdp != null)
            response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
        transaction.sendResponse(response);
    }

    /** The offer's codec numbers, in its order. */
    private static String codecs(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=audio")) {
                String[] fields = line.trim().split(" ", 4);
                return fields.length > 3 ? fields[3] : "";
            }
        }
        return "";
    }

    private static String direction(String sdp) {
        for (String direction : new String[]{"sendonly", "recvonly", "inactive"})
            if (sdp.contains("a=" + direction))
                return direction;
        return "sendrecv";
    }

    /** An answer taking the offer's first codec, its direction mirrored. */
    private static String answer(String offer) {
        String direction = direction(offer);
        String mirrored = direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction;
        String codecs = codecs(offer);
        return sdp(mirrored, codecs.isEmpty() ? "0" : codecs.split(" ")[0]);
    }

    private static String sdp(String direction, String codecs) {
        return "v=0\r\no=standin 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 40000 RTP/AVP " + codecs + "\r\na=" + direction + "\r\n";
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * These four handlers have empty bodies, so timeouts and ended dialogs clear nothing. A call
     * that times out keeps dialog set, and later INVITEs then get 486 Busy Here while callUser
     * returns false.
     */
    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
