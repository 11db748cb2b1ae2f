/*
 * Replacement of the app's own server (MINA, port hostel.server.port, default 30000, on 127.0.0.1),
 * which can't be had here. It uses the project's own codec behind the same CompressionFilter as
 * the phone, keeps users and roles in memory, and answers each request from what it holds and
 * from the places of stubs/server/data/places.xml.
 */
package stubserver;

import com.solvoria.common.ErrorCode;
import com.solvoria.common.MessageBase;
import com.solvoria.common.ObjectType;
import com.solvoria.common.ResponseBase;
import com.solvoria.common.RoleType;
import com.solvoria.interface2.roles.Role;
import com.solvoria.interface2.roles.User;
import com.solvoria.interface2.tourism.AbstractBase;
import com.solvoria.interface2.tourism.Dealer;
import com.solvoria.interface2.tourism.GeoPersistentObject;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.Hostel;
import com.solvoria.interface2.tourism.OtaHotel;
import com.solvoria.interface2.tourism.SSAbstract;
import com.solvoria.interface2.tourism.SceneryTicket;
import com.solvoria.interface2.tourism.ScenicSpot;
import com.solvoria.interface2.tourism.Specialty;
import com.solvoria.interface2.tourism.TicketAgent;
import com.solvoria.message.agent.LocationChangeAck;
import com.solvoria.message.agent.LocationChangeNotify;
import com.solvoria.message.agent.PingResponse;
import com.solvoria.message.agent.TransRequest;
import com.solvoria.message.agent.TransResponse;
import com.solvoria.message.agent.hostel.*;
import com.solvoria.message.agent.user.*;
import com.solvoria.message.codec.CodecBase;
import com.solvoria.message.codec.CodecUtils;
import com.solvoria.message.codec.MessageCodecFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.compression.CompressionFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Requests come in through the compression filter and then the codec, and the one handler unwraps
 * each TransRequest. handle() picks the answer by the request's simple class name, and answer()
 * runs it under LOCK. write() then wraps the result in a TransResponse that carries the request's
 * trans id and, except for registration, its user id. The shared state is three collections: roles
 * keyed by user id, names mapping logon names to ids, and the online set. A caller counts as
 * signed in only while its id is in online; it joins on register or logon and leaves on logoff.
 * start() must run before any request: it reloads the places and clears all three collections, and
 * a second call returns at once while running. stop() unbinds and disposes the acceptor. Lists
 * come back a page at a time: with 12 matches and first 10, page() adds items 10 and 11 and
 * returns 0, meaning nothing more. A request type without a case throws IllegalArgumentException.
 */
public class AppServer {
	private static final Logger logger = Logger.getLogger(AppServer.class);
	/** Lists come a page at a time; the requests carry no count. */
	static final int PAGE_SIZE = 5;

	private static NioSocketAcceptor acceptor;
	private static Places places;
	private static final Map<Long, Role> roles = new HashMap<Long, Role>();
	private static final Map<String, Long> names = new HashMap<String, Long>();
	private static final Set<Long> online = new HashSet<Long>();
	/** Not reset by a restart: a user id is never given twice, as the phone keys roles by it. */
	private static long lastUserId = 10000;
	/** Requests are answered one at a time; not the class lock, which stop() holds while the IO thread ends. */
	private static final Object LOCK = new Object();

	public static synchronized void start() {
		if (acceptor != null) {
			return;
		}
		try {
			places = new Places(new File(System.getProperty("user.dir"), "stubs/server/data/places.xml"));
			roles.clear();
			names.clear();
			online.clear();
			// One IO thread: the codec's charset coders and lazy flag are static and shared with
			// the app when both run in one JVM.
			NioSocketAcceptor a = new NioSocketAcceptor(1);
			a.setReuseAddress(true);
			a.getFilterChain().addLast("compress", new CompressionFilter());
			a.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory()));
			a.setHandler(new IoHandlerAdapter() {
				@Override
				public void messageReceived(IoSession session, Object message) {
					answer(session, ((TransRequest) message).getMessage());
				}
			});
			a.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("hostel.server.port", 30000)));
			acceptor = a;
			logger.debug("app server on " + a.getLocalAddress());
		} catch (Exception e) {
			throw new IllegalStateException("app server can't start", e);
		}
	}

	public static synchronized void stop() {
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose(true);
			acceptor = null;
		}
	}

	private static void answer(IoSession session, MessageBase request) {
		synchronized (LOCK) {
			write(session, request, handle(request));
		}
	}

	private static void write(IoSession session, MessageBase request, MessageBase response) {
		logger.debug("request " + request + " answered " + response);
		response.setTransId(request.getTransId());
		if (!(response instanceof RegisterResponse)) {
			response.setUserId(request.getUserId());
		}
		TransResponse trans = new TransResponse();
		trans.setMessage(response);
		if (request instanceof GetSelfRoleInfoRequest && ((GetSelfRoleInfoRequest) request).isEager()) {
			session.write(eagerFrame(trans));
		} else {
			session.write(trans);
		}
		// ResponseEncoder left the flag lazy; the phone's side keeps it eager (RequestEncoder).
		CodecUtils.getInstance(false);
	}

	/**
	 * The frame ResponseEncoder writes, but with the collections in it (ResponseEncoder always
	 * sends them lazily). An IoBuffer passes the codec filter as it is.
	 */
	private static IoBuffer eagerFrame(TransResponse trans) {
		IoBuffer buf = IoBuffer.allocate(1024).setAutoExpand(true);
		buf.putInt(trans.getMessageCode()).putInt(0).putInt(trans.getCode());
		CodecUtils.getInstance(false);
		CodecUtils.encodeObject(trans.getMessage(), buf, CodecBase.getCharset().newEncoder());
		return buf.putInt(4, buf.position() - 8).flip();
	}

	private static <T extends ResponseBase> T fail(T response, byte result, String indication) {
		response.setResult(result);
		response.setIndication(indication);
		return response;
	}

	private static <T extends ResponseBase> T found(T response, Object object, long id) {
		return object != null ? response : fail(response, ErrorCode.FAIL, "编号 " + id + " 不存在");
	}

	/** One page of abstracts from first on; returns the next record, 0 when none remain. */
	@SuppressWarnings("unchecked")
	private static <T extends AbstractBase> int page(List<GeoPersistentObject> all, int first, Gps from,
			List<T> out) {
		int start = Math.max(first, 0);
		int end = Math.min(start + PAGE_SIZE, all.size());
		for (int i = start; i < end; i++) {
			out.add((T) Places.abstractOf(all.get(i), from));
		}
		return end < all.size() ? end : 0;
	}

	private static MessageBase handle(MessageBase m) {
		Role caller = online.contains(m.getUserId()) ? roles.get(m.getUserId()) : null;
		String signIn = "请先登录";
		switch (m.getClass().getSimpleName()) {
		case "RegisterRequest": {
			RegisterRequest q = (RegisterRequest) m;
			RegisterResponse r = new RegisterResponse();
			if (names.containsKey(q.getLogonUserName())) {
				return fail(r, ErrorCode.DUPLICATED, "手机号 " + q.getLogonUserName() + " 已经注册");
			}
			User u = new User();
			u.setLogonUserName(q.getLogonUserName());
			u.setPassword(q.getPassword());
			u.setPersonName(q.getPersonName());
			u.setRoleType(q.getRole() != null ? q.getRole() : RoleType.E_Role_Tourist);
			u.setGender(q.getGender());
			u.setEmail(q.getEmail());
			u.setSoftVersion(q.getSoftversion());
			u.setSoftVerCode(q.getSoftVerCode());
			u.setIndividualMessage("");
			Role role = new Role();
			role.setPersistentId(++lastUserId);
			role.setUser(u);
			role.setXiaoyaos(places.owned.get(u.getLogonUserName()));
			roles.put(role.getUserId(), role);
			names.put(u.getLogonUserName(), role.getUserId());
			online.add(role.getUserId());
			r.setUserId(role.getUserId());
			return r;
		}
		case "LogonRequest": {
			LogonRequest q = (LogonRequest) m;
			LogonResponse r = new LogonResponse();
			Role role = roles.get(names.get(q.getUsername()));
			if (role == null) {
				return fail(r, ErrorCode.USER_NOT_EXIST, "用户 " + q.getUsername() + " 不存在，请先注册");
			}
			if (!Objects.equals(role.getUser().getPassword(), q.getPassword())) {
				return fail(r, ErrorCode.USER_PASSWORD_ERROR, "密码错误");
			}
			online.add(role.getUserId());
			r.setUserId(role.getUserId());
			r.setRoleVersion(role.getVersion());
			r.setUser(role.getUser());
			return r;
		}
		case "GetSelfRoleInfoRequest": {
			GetSelfRoleInfoResponse r = new GetSelfRoleInfoResponse();
			r.setRole(caller);
			return caller != null ? r : fail(r, ErrorCode.USER_NOT_EXIST, signIn);
		}
		case "SaveUserDataRequest": {
			SaveUserDataResponse r = new SaveUserDataResponse();
			if (caller == null) {
				return fail(r, ErrorCode.USER_NOT_EXIST, signIn);
			}
			caller.getUser().copy(((SaveUserDataRequest) m).getUser());
			caller.setVersion(caller.getVersion() + 1);
			return r;
		}
		case "ChangePasswordRequest": {
			ChangePasswordRequest q = (ChangePasswordRequest) m;
			ChangePasswordResponse r = new ChangePasswordResponse();
			if (caller == null) {
				return fail(r, ErrorCode.USER_NOT_EXIST, signIn);
			}
			if (!Objects.equals(caller.getUser().getPassword(), q.getOldPassword())) {
				return fail(r, ErrorCode.USER_PASSWORD_AUTH_FAIL, "原密码错误");
			}
			if (q.getNewPassword() == null || q.getNewPassword().isEmpty()) {
				return fail(r, ErrorCode.USER_PASSWORD_LENGTH_ERR, "新密码长度不对");
			}
			caller.getUser().setPassword(q.getNewPassword());
			return r;
		}
		case "LogoffRequest":
			online.remove(m.getUserId());
			return new LogoffResponse();
		case "LocationChangeNotify": {
			LocationChangeNotify q = (LocationChangeNotify) m;
			LocationChangeAck r = new LocationChangeAck();
			if (caller != null) {
				caller.setCurrentLocation(q.getLocation());
				caller.setCurrentCity(q.getCityName());
				caller.setVersion(caller.getVersion() + 1);
				r.setSuccess(true);
			}
			return r;
		}
		case "PingRequest":
			return new PingResponse();

		case "GetHostelAroundRequest": {
			GetHostelAroundRequest q = (GetHostelAroundRequest) m;
			GetHostelAroundResponse r = new GetHostelAroundResponse();
			r.setNextRecord(page(places.around(ObjectType.E_Hostel, q.getCityName(), q.getLocation()),
					q.getFirst(), q.getLocation(), r.getObjects()));
			return r;
		}
		case "GetOtaHotelAroundRequest": {
			GetOtaHotelAroundRequest q = (GetOtaHotelAroundRequest) m;
			GetOtaHotelAroundResponse r = new GetOtaHotelAroundResponse();
			r.setNextRecord(page(places.around(ObjectType.E_OTA_Hotel, q.getCityName(), q.getLocation()),
					q.getFirst(), q.getLocation(), r.getObjects()));
			return r;
		}
		case "GetSSAroundRequest": {
			GetSSAroundRequest q = (GetSSAroundRequest) m;
			GetSSAroundResponse r = new GetSSAroundResponse();
			r.setNextRecord(page(places.around(ObjectType.E_ScenicSpot, q.getCityName(), q.getLocation()),
					q.getFirst(), q.getLocation(), r.getBasicInfo()));
			return r;
		}
		case "GetTAAroundRequest": {
			GetTAAroundRequest q = (GetTAAroundRequest) m;
			GetTAAroundResponse r = new GetTAAroundResponse();
			r.setNextRecord(page(places.around(ObjectType.E_TicketAgent, q.getCityName(), q.getLocation()),
					q.getFirst(), q.getLocation(), r.getBasicInfo()));
			return r;
		}
		case "GetSceneryTicketAroundRequest": {
			GetSceneryTicketAroundRequest q = (GetSceneryTicketAroundRequest) m;
			GetSceneryTicketAroundResponse r = new GetSceneryTicketAroundResponse();
			r.setNextRecord(page(places.around(ObjectType.E_SceneryTicket, q.getCityName(), q.getLocation()),
					q.getFirst(), q.getLocation(), r.getBasicInfo()));
			return r;
		}
		case "GetLocalSpecialtyRequest": {
			GetLocalSpecialtyRequest q = (GetLocalSpecialtyRequest) m;
			GetLocalSpecialtyResponse r = new GetLocalSpecialtyResponse();
			List<GeoPersistentObject> all = places.around(ObjectType.E_Specialty, q.getCityName(), null);
			all.removeIf(o -> !((Specialty) o).match(q.getType()) || q.getProvince() != null
					&& !q.getProvince().isEmpty() && !Places.samePlace(q.getProvince(), ((Specialty) o).getProvince()));
			places.byPopularity(all);
			r.setNextRecord(page(all, q.getFirst(), null, r.getObjects()));
			return r;
		}
		case "GetHotSceneriesRequest": {
			GetHotSceneriesRequest q = (GetHotSceneriesRequest) m;
			GetHotSceneriesResponse r = new GetHotSceneriesResponse();
			List<GeoPersistentObject> all = places.around(ObjectType.E_ScenicSpot, q.getCityName(), q.getLocation());
			places.byPopularity(all);
			for (GeoPersistentObject o : all) {
				r.getBasicInfo().add((SSAbstract) Places.abstractOf(o, q.getLocation()));
			}
			return r;
		}
		case "SearchXiaoYaoRequest": {
			SearchXiaoYaoRequest q = (SearchXiaoYaoRequest) m;
			SearchXiaoYaoResponse r = new SearchXiaoYaoResponse();
			for (GeoPersistentObject o : places.around(q.getObjectType(), q.getCity(), q.getLocation())) {
				if (Places.matches(o, q.getName())) {
					r.getObjects().add(Places.abstractOf(o, q.getLocation()));
				}
			}
			return r;
		}
		case "GetHostelRequest": {
			long id = ((GetHostelRequest) m).getObjectId();
			GetHostelResponse r = new GetHostelResponse();
			r.setHostel(places.get(id, Hostel.class));
			return found(r, r.getHostel(), id);
		}
		case "GetOtaHotelRequest": {
			long id = ((GetOtaHotelRequest) m).getObjectId();
			GetOtaHotelResponse r = new GetOtaHotelResponse();
			r.setHotel(places.get(id, OtaHotel.class));
			return found(r, r.getHotel(), id);
		}
		case "GetSSRequest": {
			long id = ((GetSSRequest) m).getSpotId();
			GetSSResponse r = new GetSSResponse();
			r.setSpot(places.get(id, ScenicSpot.class));
			return found(r, r.getSpot(), id);
		}
		case "GetTARequest": {
			long id = ((GetTARequest) m).getId();
			GetTAResponse r = new GetTAResponse();
			r.setTA(places.get(id, TicketAgent.class));
			return found(r, r.getTA(), id);
		}
		case "GetSceneryTicketRequest": {
			long id = ((GetSceneryTicketRequest) m).getId();
			GetSceneryTicketResponse r = new GetSceneryTicketResponse();
			r.setTA(places.get(id, SceneryTicket.class));
			return found(r, r.getTA(), id);
		}
		case "GetSpecialtyRequest": {
			long id = ((GetSpecialtyRequest) m).getId();
			GetSpecialtyResponse r = new GetSpecialtyResponse();
			r.setSpecialty(places.get(id, Specialty.class));
			return found(r, r.getSpecialty(), id);
		}
		case "GetDealerRequest": {
			long id = ((GetDealerRequest) m).getObjectId();
			GetDealerResponse r = new GetDealerResponse();
			r.setDealer(places.get(id, Dealer.class));
			return found(r, r.getDealer(), id);
		}
		default:
			throw new IllegalArgumentException("not served: " + m);
		}
	}
}
