/*
 * Drives the client side of a handshake and of the packets that follow it on one connection.
 * createRequest builds the opening request: it either resumes a stored, unexpired session with its
 * AES key, or generates a new AES key to send RSA-encrypted, and it picks a random starting send
 * sequence. handleInput buffers incoming bytes, decodes every complete packet and dispatches it.
 * Data packets become messages through decodeMessage; control packets go to the SessionListener,
 * and responses reach it through handleResponse, which adopts the server's version and sequence
 * and stores any new session. createRequest must run first, because handleResponse reads the AES
 * key held by the cipher that createRequest sets up.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.auth.PacketAttributes.AttributeType;

import java.nio.ByteBuffer;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

public class ClientChannel extends AbstractPacketProcessor {

	private final String sni;
	private final byte[] pubKey;
	private final String userAgent;
	private Session session;

	public ClientChannel(String sni, byte[] pubKey, String userAgent,
			Session session) {
		this.sni = sni;
		this.pubKey = pubKey;
		this.userAgent = userAgent;
		// The stored session is copied, and the copy's expiry clock restarts now, since Session
		// computes its expiry time from the current time.
		if (session != null && session.getId() != null) {
			this.session = new Session(session.getId(), session.getAesKey(),
					session.getExpire(), session.getVersion());
		}
	}

	public RequestPacket createRequest() throws ProtocolException {
		// A non-empty sni is what triggers a new cipher built from pubKey.
		if (!ByteUtils.isEmpty(this.sni)) {
			this.cipher = new PacketCipher();
			try {
				cipher.initRsaFromCertificate(this.pubKey);
			} catch (Exception e) {
				throw new ProtocolException(e);
			}
		}
		final RequestPacket request = PacketFactory.createRequest(cipher,
				this.version);
		// Resuming needs a session id, a session version above 0 and an expiry that has not
		// passed; otherwise a fresh key exchange runs when sni is set.
		if (this.session != null && this.session.getId() != null
				&& this.session.getVersion() > 0 && !this.session.isExpired()) {
			// resume the existing session with its stored AES key
			request.setSessionId(this.session.getId());
			request.setUserAgent(this.userAgent);
			try {
				this.cipher.initAes(this.session.getAesKey());
			} catch (Exception e) {
				throw new ProtocolException(e);
			}
		} else if (!ByteUtils.isEmpty(this.sni)) {
			try {
				this.cipher.generateAesKey();
			} catch (Exception e) {
				throw new ProtocolException(e);
			}
			request.setKey(this.cipher.getAesKey());
			request.setSni(this.sni);
			request.setUserAgent(this.userAgent);
		}
		if (this.version > 0) {
			// The random start goes into the request as its sequence, with checksum 0.
			this.sendSequence = ByteUtils.randomShort();
			request.setSeqAndCheckSum(this.sendSequence, 0);
		}
		return request;
	}

	public ControlPacket createPing() {
		final ControlPacket control = new ControlPacket(this.cipher,
				this.version);
		control.markPing();
		return control;
	}

	public ControlPacket createPong() {
		final ControlPacket control = new ControlPacket(this.cipher,
				this.version);
		control.markPong();
		return control;
	}

	public void handleResponse(ResponsePacket response, SessionListener listener) {
		final int responseCode = response.getResult();
		// Code 410 drops the session and falls back to version 1, so the next request starts a
		// fresh key exchange, then tells the listener to refresh.
		if (responseCode == 410) {
			this.session = null;
			this.version = 1;
			listener.refreshSession();
			return;
		}
		if (responseCode == 200 || responseCode == 411) {
			// Only a response to a fresh key exchange is checked: the decrypted SIGN value must
			// verify against the AES key this channel generated.
			if (this.session == null || this.session.getId() == null) {
				try {
					if (!this.cipher.verifySignature(this.cipher.getAesKey(),
							response.sign())) {
						listener.onFailed("handShake failed, aeskey verify failed");
						return;
					}
				} catch (SignatureException e) {
					listener.onFailed("handShake failed, aeskey verify failed");
					return;
				}
			}
			this.version = response.version;
			// decodeMessage later requires each data packet's sequence to be exactly one above
			// this value.
			this.receiveSequence = response.getSequence();
			if (response.buffer.hasValue(AttributeType.SESSION_ID)) {
				final byte[] sid = response.getSessionId();
				// Without an EXPIRE attribute expire stays 0, which Session treats as never
				// expiring.
				int expire = 0;
				if (response.buffer.hasValue(AttributeType.EXPIRE)) {
					expire = response.getExpire();
				}
				if (sid != null) {
					this.session = new Session(sid, this.cipher.getAesKey(),
							expire, this.version);
				}
			}
			// Codes 200 and 411 both complete the steps above; 411 then asks the listener to
			// authenticate again.
			if (411 == responseCode) {
				listener.reAuth();
			} else {
				listener.onHandshakeDone();
			}
		} else {
			listener.onFailed("handShake failed, return code: " + responseCode);
		}
	}

	public void handleInput(ByteBuffer buffer, List<byte[]> outs,
			SessionListener listener) {
		// put throws BufferOverflowException when leftover bytes plus the new ones exceed the
		// 8192-byte read buffer.
		this.readBuffer.put(buffer);
		this.readBuffer.flip();
		final List<Packet> packets = new ArrayList<Packet>();
		// decode consumes only complete packets; compact below moves any trailing partial packet
		// to the front for the next call.
		PacketCodec.decode(this.cipher, this.readBuffer, packets);
		for (final Packet packet : packets) {
			if (packet instanceof DataPacket) {
				final DataPacket data = (DataPacket) packet;
				// Data packets with an empty payload are skipped.
				if (data.getPayload() != null && data.getPayload().length > 0) {
					byte[] message;
					try {
						message = this.decodeMessage(data);
					} catch (ProtocolException e) {
						listener.onFailed("read data packet error");
						return;
					}
					// null means a chunk arrived but its message is not complete yet.
					if (message != null) {
						outs.add(message);
					}
				}
			} else if (packet instanceof ControlPacket) {
				final ControlPacket controlRequest = (ControlPacket) packet;
				final byte[] extraData = controlRequest.getExtraData();
				// Extra data takes precedence, so a control packet carrying it is not reported as
				// ping or pong.
				if (extraData != null) {
					listener.onControl(extraData);
				} else if (controlRequest.isPing()) {
					listener.onPing();
				} else if (controlRequest.isPong()) {
					listener.onPong();
				}
			} else if (packet instanceof ResponsePacket) {
				this.handleResponse((ResponsePacket) packet, listener);
			} else {
				listener.onFailed("read package error");
				return;
			}
		}
		this.readBuffer.compact();
	}

	public PacketCipher getCipher() {
		return cipher;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}
}
