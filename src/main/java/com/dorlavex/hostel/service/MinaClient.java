package com.dorlavex.hostel.service;

import com.solvoria.common.MessageBase;
import com.solvoria.message.agent.TransRequest;
import com.solvoria.message.codec.MessageCodecFactory;
import com.solvoria.message.codec.RequestEncoder;
import com.solvoria.message.codec.ResponseDecoder;
import com.dorlavex.hostel.error.MinaException;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.compression.CompressionFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Wraps a MINA NIO connector. Messages are wrapped in TransRequest, then encoded and compressed by
 * the filter chain.
 */
class MinaClient {
	private final Logger logger = Logger.getLogger(MinaClient.class);
	private volatile IoSession session;
	private MessageCodecFactory factory;
	private IoConnector connector;
	private volatile boolean connected;
	private volatile ConnectFuture connecting;
	
	public MinaClient(IoHandlerAdapter minaHandler) {
		
		connected = false;
		factory = new MessageCodecFactory();
		factory.addMessageDecoder(ResponseDecoder.class);
		factory.addMessageEncoder(TransRequest.class, RequestEncoder.class);
		// Sessions report idle to minaHandler after 60 seconds without reads or writes in either
		// direction.
		connector = new NioSocketConnector();
		((NioSocketConnector) connector).getSessionConfig()
			.setIdleTime(IdleStatus.BOTH_IDLE, 60);
		
		// Outgoing writes pass through the chain from its tail, so they are encoded first and then
		// compressed. Incoming data is decompressed before decoding.
		connector.getFilterChain().addLast("compress",
				new CompressionFilter());
		connector.getFilterChain().addLast("codec",			
				new ProtocolCodecFilter(factory));
		
		connector.setHandler(minaHandler);
	}

	public synchronized void close() {
		logger.debug("close()");
		if (connected) {
			CloseFuture closeFuture = session.getCloseFuture();
			// close(false) lets pending writes flush, and the wait blocks until the session is
			// closed.
			closeFuture.getSession().close(false);
			closeFuture.awaitUninterruptibly();
		}
		// Cleared even when no session was open, so repeated close() calls are harmless.
		connected = false;
		
		logger.debug("Mina client closed.");
	}

	public synchronized boolean send(MessageBase message) throws MinaException {
		logger.debug("Mina client send.");
		boolean out = true;

		// Returns false instead of throwing when there is no connection, and the caller then
		// buffers the message.
		if (!connected) {
			logger.error("@ERROR#Mina is not connected to server.");
			out = connected;
		} else {
			TransRequest request = new TransRequest();
			request.setMessage(message);
			
			logger.debug(message.toString());
			WriteFuture future = session.write(request);
			logger.debug("Mina write message success on session " + session.getId());
			
			// The write is asynchronous. True only means the write was queued, not that it was
			// delivered.
			out = (future != null && true);
		}
		return out;
	}
	

	// True from connect2 until its attempt has ended, opened or failed.
	public boolean isConnecting() {
		return connecting != null && !connecting.isDone();
	}

	public synchronized boolean connect2(final String server, int port) {
		logger.debug("connect2 " + server + ",port " + port);
		
		// The server and port arguments are used only in log messages. The address is a setting
		// (system properties hostel.server.host and hostel.server.port) with the named server as
		// its default.
		ConnectFuture future = connecting = connector.connect(new InetSocketAddress(
				System.getProperty("hostel.server.host", "203.0.113.56"),
				Integer.getInteger("hostel.server.port", 30000)), new IoSessionInitializer<ConnectFuture>() {

			// MINA completes the future only after the handler's sessionOpened, which already
			// resends the buffered message: the session is taken here, before the handler hears of it.
			@Override
			public void initializeSession(IoSession s, ConnectFuture f) {
				session = s;
				connected = true;
			}
		});
			
		// The connection completes asynchronously; this listener hears how it ended.
		future.addListener(new IoFutureListener<ConnectFuture>() {
			
			@Override
			public void operationComplete(ConnectFuture cf) {
				
				if (!cf.isConnected()) {
					logger.debug("Connect to Server " + server + " failed.");
					connected = false;
					try {
						// The handler hears of a refused connection as of an exception without a session.
						connector.getHandler().exceptionCaught(null, cf.getException());
					} catch (Exception e) {
						logger.error("@ERROR#unexpected error " + e.getMessage());
					}
				} else {
					session = cf.getSession();
					logger.debug("Connect to Server " + server + " SUCCESS.");
					connected = true;
				}
			}
		});
		
		// Usually reports the state from before this attempt, because the listener may not have
		// run yet.
		return connected;
	}
}
