/*
 * Drives one SIP account and its calls over UDP with the JAIN SIP stack, the manager being its own
 * listener. register builds the stack once through init, then sends REGISTER and blocks on
 * registerResponses, which processResponse fills with the final answers; unregister sends REGISTER
 * the same way. Calls live in the calls map under ids that only grow. makeCall and incoming
 * INVITEs add entries. CANCEL, BYE, failure responses and timeouts remove them before the
 * CallListener hears of it. makeCall needs register to have run first: before that the factories
 * are null and the call ends in onCallFailed(-1, 0).
 */
package com.evvotec.controller;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.evvotec.view.BlaBlaApplication;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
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
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP side of the app on the JAIN SIP stack: the account's registration, reported to
 * UserController, and the calls, reported to CallController as its CallListener with the call ids
 * handed out here.
 */
public class SipManager implements SipListener {
	public static final String ExceptionTag = "SipManager , Exception==> ";
	/**
	 * Set true by init once the stack and provider exist.
	 */
	public static boolean sipInitiated = false;
	public static final int ACCOUNT_ID = 0;
	/**
	 * Seconds asked for in each REGISTER; the renewal is scheduled 30 s earlier, at 270 s.
	 */
	static final int REGISTER_EXPIRES = 300;
	/**
	 * Shared across instances so each stack gets a distinct STACK_NAME ending in 1, 2 and so on.
	 */
	private static int stackCount = 0;
	UserController userController;
	CallListener callListener;
	private SipProvider sipProvider;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private String localIp;
	private int localPort;
	private String user, password, server;
	/**
	 * Kept across REGISTERs so renewals and the unregister reach the server as the same
	 * registration; register resets it when the user or server changes.
	 */
	private String registerCallId;
	/**
	 * Grows by one for each REGISTER, the authenticated retry included, so the server sees each
	 * request as newer than the last.
	 */
	private long registerCSeq = 0;
	/**
	 * Final REGISTER answers handed from processResponse, on the stack's thread, to the thread
	 * waiting in sendAndWait.
	 */
	private final LinkedBlockingQueue<Response> registerResponses = new LinkedBlockingQueue<Response>();
	private final Timer timer = new Timer(true);
	private TimerTask reRegisterTask;
	/**
	 * Codec name to its RTP payload type, rtpmap and offer priority (255 first, 0 left out).
	 */
	private final Map<String, Object[]> codecs = new LinkedHashMap<String, Object[]>();
	private final Map<Integer, SipCall> calls = new HashMap<Integer, SipCall>();
	/**
	 * Ids start at 0 and rise with each add; a removed id is never handed out again.
	 */
	private int nextCallId = 0;

	/**
	 * Per call: dialog carries in-dialog requests; invite is an outgoing call's INVITE; incoming
	 * is an incoming INVITE until its ACK; localTag is the To tag of every response to that
	 * INVITE; answered is set once either side accepted.
	 */
	private static class SipCall {
		Dialog dialog;
		ClientTransaction invite;
		ServerTransaction incoming;
		String localTag;
		boolean answered;
	}

	public SipManager(UserController userController, CallListener callListener) {
		this.userController = userController;
		this.callListener = callListener;
		codecs.put("opus", new Object[]{111, "opus/48000/2", 128});
		codecs.put("g729", new Object[]{18, "G729/8000", 128});
		codecs.put("PCMU", new Object[]{0, "PCMU/8000", 128});
		codecs.put("PCMA", new Object[]{8, "PCMA/8000", 128});
	}

	/**
	 * Creates the stack on first use, listening on the local address that leads to the server.
	 */
	private void init(String server) throws Exception {
		// Only the first call builds the stack; later calls, even with another server, keep its
		// local address and port.
		if (sipProvider != null)
			return;
		// Connecting a UDP socket sends nothing, but it makes the system choose the local
		// interface that routes to the server on port 5060; that interface's address becomes
		// localIp.
		DatagramSocket probe = new DatagramSocket();
		probe.connect(InetAddress.getByName(server), ListeningPoint.PORT_5060);
		localIp = probe.getLocalAddress().getHostAddress();
		probe.close();
		// Binding port 0 on that address lets the system pick a free port, which is released here
		// and then given to the listening point.
		DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(localIp));
		localPort = free.getLocalPort();
		free.close();
		SipFactory factory = SipFactory.getInstance();
		// gov.nist selects the NIST implementation of the JAIN SIP interfaces.
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "velsaria-" + (++stackCount));
		SipStack stack = factory.createSipStack(properties);
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
		ListeningPoint point = stack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
		sipProvider = stack.createSipProvider(point);
		sipProvider.addSipListener(this);
		sipInitiated = true;
	}

	/**
	 * Registers the account and keeps it registered; blocks until the server answers, then
	 * reports the final status to UserController.
	 */
	public synchronized void register(String user, String password, String server) {
		// Stays 0 if init or sending throws, and 0 is then what UserController receives.
		int status = 0;
		try {
			init(server);
			if (!server.equals(this.server) || !user.equals(this.user))
				registerCallId = null;
			this.user = user;
			this.password = password;
			this.server = server;
			status = sendRegister(REGISTER_EXPIRES);
			// Any earlier renewal is dropped whatever the outcome, so only a 200 leaves a renewal
			// pending.
			if (reRegisterTask != null)
				reRegisterTask.cancel();
			if (status == Response.OK) {
				reRegisterTask = new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's daemon thread and goes through register again, so
						// each renewal also reports its status to UserController.
						register(SipManager.this.user, SipManager.this.password, SipManager.this.server);
					}
				};
				// (300 - 30) * 1000 = 270000 ms, so renewal comes 30 s before the 300 s expiry.
				timer.schedule(reRegisterTask, (REGISTER_EXPIRES - 30) * 1000L);
			}
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
		userController.onRegistrationState(status);
	}

	/**
	 * Removes the registration from the server.
	 */
	public synchronized void unregister() {
		if (reRegisterTask != null)
			reRegisterTask.cancel();
		reRegisterTask = null;
		try {
			// Expires 0 removes the binding. Nothing is sent if the stack was never built or no
			// user was ever registered.
			if (sipProvider != null && user != null)
				sendRegister(0);
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	/**
	 * Tries once without credentials. A 401 challenge gets one retry carrying the digest. Any
	 * other answer, a second 401 included, is returned as it is, and no answer gives 408.
	 */
	private int sendRegister(int expires) throws Exception {
		Request request = registerRequest(expires, null);
		Response response = sendAndWait(request);
		if (response != null && response.getStatusCode() == Response.UNAUTHORIZED)
			response = sendAndWait(registerRequest(expires, authorization(request, response)));
		return response == null ? Response.REQUEST_TIMEOUT : response.getStatusCode();
	}

	private Response sendAndWait(Request request) throws Exception {
		// Drops answers left from an earlier exchange so the poll only sees this request's; poll
		// returns null after 8 s without one.
		registerResponses.clear();
		sipProvider.getNewClientTransaction(request).sendRequest();
		return registerResponses.poll(8, TimeUnit.SECONDS);
	}

	private Request registerRequest(int expires, AuthorizationHeader authorization) throws Exception {
		Address aor = addressFactory.createAddress(addressFactory.createSipURI(user, server));
		if (registerCallId == null)
			registerCallId = sipProvider.getNewCallId().getCallId();
		Request request = newRequest(addressFactory.createSipURI(null, server), Request.REGISTER, aor,
				headerFactory.createCallIdHeader(registerCallId), ++registerCSeq);
		request.addHeader(headerFactory.createExpiresHeader(expires));
		if (authorization != null)
			request.addHeader(authorization);
		return request;
	}

	private Request newRequest(URI requestUri, String method, Address to, javax.sip.header.CallIdHeader callId, long cseq) throws Exception {
		Address from = addressFactory.createAddress(addressFactory.createSipURI(user, server));
		List<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(headerFactory.createViaHeader(localIp, localPort, ListeningPoint.UDP, null));
		// The From tag is the nanosecond clock in hex, fresh per request; the To tag stays empty
		// because these requests start outside any dialog.
		Request request = messageFactory.createRequest(requestUri, method, callId,
				headerFactory.createCSeqHeader(cseq, method),
				headerFactory.createFromHeader(from, Long.toHexString(System.nanoTime())),
				headerFactory.createToHeader(to, null), vias, headerFactory.createMaxForwardsHeader(70));
		// Contact names the user at localIp:localPort, the address where this stack listens.
		request.addHeader(contact());
		return request;
	}

	private javax.sip.header.ContactHeader contact() throws Exception {
		return headerFactory.createContactHeader(addressFactory.createAddress(
				addressFactory.createSipURI(user, localIp + ":" + localPort)));
	}

	/**
	 * The digest answer to the server's challenge (RFC 2617, no qop).
	 */
	private AuthorizationHeader authorization(Request request, Response challenge) throws Exception {
		WWWAuthenticateHeader authenticate = (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
		String uri = request.getRequestURI().toString();
		// The chain is HA1 = MD5(user:realm:password), then HA2 = MD5(method:request-URI), for
		// example REGISTER:sip:server, and the response is MD5(HA1:nonce:HA2).
		String ha1 = md5(user + ":" + authenticate.getRealm() + ":" + password);
		String ha2 = md5(request.getMethod() + ":" + uri);
		AuthorizationHeader authorization = headerFactory.createAuthorizationHeader("Digest");
		authorization.setUsername(user);
		authorization.setRealm(authenticate.getRealm());
		authorization.setNonce(authenticate.getNonce());
		authorization.setURI(request.getRequestURI());
		authorization.setAlgorithm("MD5");
		authorization.setResponse(md5(ha1 + ":" + authenticate.getNonce() + ":" + ha2));
		return authorization;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// Signum 1 reads the digest as positive, and %032x keeps leading zeros, so every hash is
		// 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/**
	 * Sends an INVITE whose offer lists the codecs by priority; onCallInitiated comes as soon as
	 * the call has its id.
	 */
	public void makeCall(int accountId, String uri) {
		// Stays -1 if the failure comes before the call got its id, and onCallFailed then gets -1.
		int callId = -1;
		try {
			SipCall call = new SipCall();
			Address to = addressFactory.createAddress(uri);
			// A fresh Call-ID and CSeq 1 start a new dialog, which the client transaction creates
			// and call.dialog keeps.
			Request invite = newRequest(to.getURI(), Request.INVITE, to, sipProvider.getNewCallId(), 1L);
			setOffer(invite, "sendrecv");
			call.invite = sipProvider.getNewClientTransaction(invite);
			call.dialog = call.invite.getDialog();
			callId = add(call);
			// The listener learns the id before the INVITE leaves, so responses handled on the
			// stack's thread already belong to a known call.
			callListener.onCallInitiated(callId);
			call.invite.sendRequest();
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
			callListener.onCallFailed(callId, 0);
		}
	}

	/**
	 * CANCEL before the answer, BYE after it, and a decline for an incoming call not yet answered.
	 */
	public void endCall(int callId) {
		SipCall call = get(callId);
		if (call == null)
			return;
		try {
			if (call.incoming != null && !call.answered) {
				// Removed before the 603 so nothing arriving later for this call reaches the
				// listener.
				remove(callId);
				respond(call.incoming, Response.DECLINE, call.localTag, null);
			} else if (!call.answered) {
				// The call stays in the map. The far end's 487 to the INVITE reaches
				// processResponse, which removes the call and reports onCallCanceled.
				sipProvider.getNewClientTransaction(call.invite.createCancel()).sendRequest();
			} else {
				remove(callId);
				call.dialog.sendRequest(sipProvider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
			}
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	public void answerCall(int callId) {
		SipCall call = get(callId);
		if (call == null || call.incoming == null || call.answered)
			return;
		try {
			// Marked answered before the 200 goes out. incoming stays set until the ACK arrives in
			// processRequest, which reports the start.
			call.answered = true;
			respond(call.incoming, Response.OK, call.localTag, offer("sendrecv"));
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	public void holdCall(int callId) {
		reInvite(callId, "sendonly");
	}

	public void unHoldCall(int callId) {
		reInvite(callId, "sendrecv");
	}

	private void reInvite(int callId, String direction) {
		SipCall call = get(callId);
		if (call == null || !call.answered)
			return;
		try {
			// An in-dialog INVITE with a new offer. Its 200 is ACKed in processResponse but
			// reports nothing, because the call is already answered.
			Request invite = call.dialog.createRequest(Request.INVITE);
			invite.setHeader(contact());
			setOffer(invite, direction);
			call.dialog.sendRequest(sipProvider.getNewClientTransaction(invite));
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	/**
	 * Each digit goes as an INFO in the application/dtmf-relay form.
	 */
	public void sendDTMFToCallId(int callId, String digits) {
		SipCall call = get(callId);
		if (call == null || !call.answered)
			return;
		try {
			// One INFO per character, in order: "12" sends Signal=1 and then Signal=2. An
			// exception stops the digits still to come.
			for (char digit : digits.toCharArray()) {
				Request info = call.dialog.createRequest(Request.INFO);
				info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
						headerFactory.createContentTypeHeader("application", "dtmf-relay"));
				call.dialog.sendRequest(sipProvider.getNewClientTransaction(info));
			}
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	/**
	 * 255 puts the codec first in the offers, 0 leaves it out.
	 */
	public synchronized void setCodecPeriorety(String codec, int periorety) {
		// Unknown names are ignored. The new value counts from the next offer, which reads the
		// table under the same lock.
		if (codecs.containsKey(codec))
			codecs.get(codec)[2] = periorety;
	}

	public void muteMic() {
		audioManager().setMicrophoneMute(true);
	}

	public void unMuteMic() {
		audioManager().setMicrophoneMute(false);
	}

	public void activateLoudSpeakers() {
		audioManager().setSpeakerphoneOn(true);
	}

	public void deactivateLoudSpeakers() {
		audioManager().setSpeakerphoneOn(false);
	}

	private static AudioManager audioManager() {
		return (AudioManager) BlaBlaApplication.context.getSystemService(Context.AUDIO_SERVICE);
	}

	private synchronized int add(SipCall call) {
		calls.put(nextCallId, call);
		return nextCallId++;
	}

	private synchronized SipCall get(int callId) {
		return calls.get(callId);
	}

	private synchronized void remove(int callId) {
		calls.remove(callId);
	}

	/**
	 * The id of the call that a message of this dialog or transaction belongs to, or -1.
	 */
	private synchronized int find(Dialog dialog, Object transaction) {
		for (Map.Entry<Integer, SipCall> entry : calls.entrySet()) {
			SipCall call = entry.getValue();
			// A call matches on either its transaction or its dialog; a null argument never
			// matches.
			if ((transaction != null && (transaction == call.invite || transaction == call.incoming))
					|| (dialog != null && dialog == call.dialog))
				return entry.getKey();
		}
		return -1;
	}

	/**
	 * The incoming call, not yet answered, whose INVITE a CANCEL with this branch ends, or -1.
	 */
	private synchronized int findRinging(String branch) {
		for (Map.Entry<Integer, SipCall> entry : calls.entrySet()) {
			SipCall call = entry.getValue();
			// A CANCEL carries the same Via branch as the INVITE it cancels, as SIP requires, so
			// equal branch ids identify the ringing call.
			if (call.incoming != null && !call.answered && call.incoming.getBranchId().equals(branch))
				return entry.getKey();
		}
		return -1;
	}

	private void setOffer(Request request, String direction) throws Exception {
		request.setContent(offer(direction), headerFactory.createContentTypeHeader("application", "sdp"));
	}

	/**
	 * An audio offer with the codecs in priority order and the given direction.
	 */
	private synchronized String offer(String direction) {
		// Sorting a copy keeps the table's insertion order among ties, since Collections.sort is
		// stable. With every codec at 128 the formats are 111 18 0 8; raising PCMA to 255 makes
		// them 8 111 18 0.
		List<Object[]> order = new ArrayList<Object[]>(codecs.values());
		Collections.sort(order, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				// Descending by priority; the subtraction stays exact for priorities in 0..255.
				return (Integer) b[2] - (Integer) a[2];
			}
		});
		StringBuilder formats = new StringBuilder();
		StringBuilder attributes = new StringBuilder();
		for (Object[] codec : order) {
			// Priority 0 drops both the payload type and its rtpmap line; with all codecs at 0 the
			// m= line lists no format.
			if ((Integer) codec[2] > 0) {
				formats.append(' ').append(codec[0]);
				attributes.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
			}
		}
		// The session id is the current time in ms, and the audio port is announced as the SIP
		// port plus 2, for example 5072 for 5070.
		return "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 " + localIp + "\r\ns=call\r\nc=IN IP4 " + localIp
				+ "\r\nt=0 0\r\nm=audio " + (localPort + 2) + " RTP/AVP" + formats + "\r\n" + attributes + "a=" + direction + "\r\n";
	}

	private void respond(ServerTransaction transaction, int status, String tag, String sdp) throws Exception {
		// Every response to one INVITE carries the call's localTag as To tag, whether 180, 200,
		// 487 or 603; only a 200 gets a Contact.
		Response response = messageFactory.createResponse(status, transaction.getRequest());
		((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
		if (status == Response.OK)
			response.addHeader(contact());
		if (sdp != null)
			response.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
		transaction.sendResponse(response);
	}

	/**
	 * An INVITE from the far end rings (180) and reaches onIncomingCall with the caller's URI; its
	 * CANCEL before the answer reaches onCallCanceled, a BYE onCallEnded.
	 */
	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			// An ACK has no transaction to answer. The ACK for a 200 sent by answerCall clears
			// incoming and starts the call; other ACKs are ignored.
			if (method.equals(Request.ACK)) {
				int callId = find(event.getDialog(), null);
				SipCall call = get(callId);
				if (call != null && call.incoming != null && call.answered) {
					call.incoming = null;
					callListener.onCallStarted(callId);
				}
				return;
			}
			ServerTransaction transaction = event.getServerTransaction();
			// When the stack handed no transaction, one is created so the request can be answered.
			if (transaction == null)
				transaction = sipProvider.getNewServerTransaction(request);
			int callId = find(event.getDialog(), null);
			// Only an INVITE outside every known dialog opens a call; an INVITE inside one is a
			// re-INVITE and falls to the last branch.
			if (method.equals(Request.INVITE) && callId == -1) {
				SipCall call = new SipCall();
				call.incoming = transaction;
				call.dialog = transaction.getDialog();
				call.localTag = Long.toHexString(System.nanoTime());
				callId = add(call);
				// The 180 goes out with the new To tag before the listener hears of the call.
				respond(transaction, Response.RINGING, call.localTag, null);
				callListener.onIncomingCall(callId, ((javax.sip.header.FromHeader) request.getHeader(
						javax.sip.header.FromHeader.NAME)).getAddress().getURI().toString());
			} else if (method.equals(Request.CANCEL)) {
				// The CANCEL itself always gets 200, even when no ringing call matches it. A
				// matching INVITE then ends with 487.
				transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
				callId = findRinging(transaction.getBranchId());
				SipCall call = get(callId);
				if (call != null) {
					remove(callId);
					respond(call.incoming, Response.REQUEST_TERMINATED, call.localTag, null);
					callListener.onCallCanceled(callId);
				}
			} else if (method.equals(Request.BYE)) {
				// A BYE gets 200 whether or not it belongs to a known call.
				transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
				if (callId != -1) {
					remove(callId);
					callListener.onCallEnded(callId);
				}
			} else {
				// Any other request, such as INFO or a re-INVITE, gets 200; for an INVITE it
				// carries a fresh sendrecv offer and a Contact.
				Response response = messageFactory.createResponse(Response.OK, request);
				if (method.equals(Request.INVITE)) {
					response.addHeader(contact());
					response.setContent(offer("sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
				}
				transaction.sendResponse(response);
			}
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	/**
	 * 180/183 ringing, 200 (then ACK) started, 486 and 600 busy, 603 declined, 408 and 480 not
	 * available, 487 canceled, any other failure failed.
	 */
	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		int status = response.getStatusCode();
		if (cseq.getMethod().equals(Request.REGISTER)) {
			// Only final REGISTER answers reach the waiting thread; 1xx ones are dropped.
			if (status >= 200)
				registerResponses.offer(response);
			return;
		}
		// Answers to BYE, CANCEL and INFO stop here.
		if (!cseq.getMethod().equals(Request.INVITE))
			return;
		int callId = find(event.getDialog(), event.getClientTransaction());
		SipCall call = get(callId);
		if (call == null)
			return;
		try {
			if (status == Response.OK) {
				// The dialog of the 200 replaces the one kept so far, and the ACK reuses the
				// INVITE's CSeq number. A 200 to a re-INVITE is ACKed too, but reports nothing
				// again.
				call.dialog = event.getDialog();
				call.dialog.sendAck(call.dialog.createAck(cseq.getSeqNumber()));
				if (!call.answered) {
					call.answered = true;
					callListener.onCallStarted(callId);
				}
			} else if (call.answered) {
				return;
			} else if (status == Response.RINGING || status == Response.SESSION_PROGRESS) {
				callListener.onCallRinging(callId);
			} else if (status >= 300) {
				remove(callId);
				if (status == Response.BUSY_HERE || status == Response.BUSY_EVERYWHERE)
					callListener.onCallBusy(callId);
				else if (status == Response.DECLINE)
					callListener.onCallDeclined(callId);
				else if (status == Response.REQUEST_TIMEOUT || status == Response.TEMPORARILY_UNAVAILABLE)
					callListener.onParticpantNotAvailable(callId, status);
				else if (status == Response.REQUEST_TERMINATED)
					callListener.onCallCanceled(callId);
				else
					callListener.onCallFailed(callId, status);
			}
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	/**
	 * An INVITE that the far end never answers: not available.
	 */
	@Override
	public void processTimeout(TimeoutEvent event) {
		// Server-side timeouts and timeouts of non-INVITE requests, such as a BYE, are ignored.
		if (event.isServerTransaction() || !event.getClientTransaction().getRequest().getMethod().equals(Request.INVITE))
			return;
		int callId = find(null, event.getClientTransaction());
		if (callId != -1) {
			remove(callId);
			callListener.onParticpantNotAvailable(callId, Response.REQUEST_TIMEOUT);
		}
	}

	/**
	 * IO errors and ended transactions or dialogs change no call state here.
	 */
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
