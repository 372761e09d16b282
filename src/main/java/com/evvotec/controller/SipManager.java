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
	public static boolean sipInitiated = false;
	public static final int ACCOUNT_ID = 0;
	static final int REGISTER_EXPIRES = 300;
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
	private String registerCallId;
	private long registerCSeq = 0;
	private final LinkedBlockingQueue<Response> registerResponses = new LinkedBlockingQueue<Response>();
	private final Timer timer = new Timer(true);
	private TimerTask reRegisterTask;
	/**
	 * Codec name to its RTP payload type, rtpmap and offer priority (255 first, 0 left out).
	 */
	private final Map<String, Object[]> codecs = new LinkedHashMap<String, Object[]>();
	private final Map<Integer, SipCall> calls = new HashMap<Integer, SipCall>();
	private int nextCallId = 0;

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
		if (sipProvider != null)
			return;
		DatagramSocket probe = new DatagramSocket();
		probe.connect(InetAddress.getByName(server), 5060);
		localIp = probe.getLocalAddress().getHostAddress();
		probe.close();
		DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(localIp));
		localPort = free.getLocalPort();
		free.close();
		SipFactory factory = SipFactory.getInstance();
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
		int status = 0;
		try {
			init(server);
			if (!server.equals(this.server) || !user.equals(this.user))
				registerCallId = null;
			this.user = user;
			this.password = password;
			this.server = server;
			status = sendRegister(REGISTER_EXPIRES);
			if (reRegisterTask != null)
				reRegisterTask.cancel();
			if (status == Response.OK) {
				reRegisterTask = new TimerTask() {
					@Override
					public void run() {
						register(SipManager.this.user, SipManager.this.password, SipManager.this.server);
					}
				};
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
			if (sipProvider != null && user != null)
				sendRegister(0);
		} catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}

	private int sendRegister(int expires) throws Exception {
		Request request = registerRequest(expires, null);
		Response response = sendAndWait(request);
		if (response != null && response.getStatusCode() == Response.UNAUTHORIZED)
			response = sendAndWait(registerRequest(expires, authorization(request, response)));
		return response == null ? Response.REQUEST_TIMEOUT : response.getStatusCode();
	}

	private Response sendAndWait(Request request) throws Exception {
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
		Request request = messageFactory.createRequest(requestUri, method, callId,
				headerFactory.createCSeqHeader(cseq, method),
				headerFactory.createFromHeader(from, Long.toHexString(System.nanoTime())),
				headerFactory.createToHeader(to, null), vias, headerFactory.createMaxForwardsHeader(70));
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
		return String.format("%032x", new BigInteger(1, digest));
	}

	public void makeCall(int accountId, String uri) {
	}

	public void endCall(int callId) {
	}

	public void answerCall(int callId) {
	}

	public void holdCall(int callId) {
	}

	public void unHoldCall(int callId) {
	}

	public void sendDTMFToCallId(int callId, String digits) {
	}

	public void setCodecPeriorety(String codec, int periorety) {
	}

	public void muteMic() {
	}

	public void unMuteMic() {
	}

	public void activateLoudSpeakers() {
	}

	public void deactivateLoudSpeakers() {
	}

	@Override
	public void processRequest(RequestEvent event) {
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		if (cseq.getMethod().equals(Request.REGISTER)) {
			if (response.getStatusCode() >= 200)
				registerResponses.offer(response);
		}
	}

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
