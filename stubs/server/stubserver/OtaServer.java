/*
 * Replacement of the OTA web service (hotel rates, booking, orders, vacation packages), which can't
 * be had here: the JDK's HTTP server on the address of hostel.ota.host (default 127.0.0.1:8091).
 * Every service url takes a SOAP 1.1 POST of one string parameter (the request document, see
 * CSoapUtils) and answers with the response document; no signature is checked.
 * It keeps:
 * - the hotels of stubs/server/data/places.xml by otaHotel@hotelCode, each room's rate plan
 *   (RatePlanCode = room@roomTypeCode) at its nightly room@price (list price room@retailPrice),
 *   and the hotel's otaHotel@phone for order details;
 * - the orders it books, in memory, with ids from 6000001 on;
 * - vacation packages, made for each scenic spot of the data from the six themes of THEMES, so a
 *   city has six packages per spot (Beijing: 24, two pages of 20); a package of d days costs
 *   d x 120 plus d-1 nights at the city's cheapest room, and shows the spot's pictures. Cities
 *   are numbered in the order the data first names them.
 * Rules: a night is for sale when it lies within the next OPEN_DAYS (60) days and its room type
 * has a room left; each type has ROOMS_A_NIGHT (3) rooms a night, booked orders take theirs and
 * cancelled ones give them back. A rate plan marks a night without room Status="Close"; an
 * availability check or booking asking more rooms than some night has left gets Error Type=3
 * Code=427.
 * Totals are rooms x nights x nightly price.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each HTTP exchange parses the SOAP envelope, takes the text of its Body as a second XML
 * document, and passes that document's root to answer. answer picks a handler by
 * Header@RequestType while holding the class lock, so the handlers share the static hotel, city,
 * spot and order collections without further locking. Handlers build their replies as escaped
 * strings, and answer wraps each in a Response with a Success header. Any exception, such as an
 * unknown type or an element that first cannot find, gives a Fail header instead, still with HTTP
 * 200. start loads the data and resets the orders and the id counter, so stop followed by start
 * begins with no orders.
 */
public class OtaServer {
	private static final Logger logger = Logger.getLogger(OtaServer.class);
	static final int ROOMS_A_NIGHT = 3;
	static final int OPEN_DAYS = 60;
	static final int PAGE = 20;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	/** Package themes: name, days. Packages with a night are paid online (PaymentType D). */
	private static final Object[][] THEMES = { { "一日游", 1 }, { "亲子一日游", 1 }, { "二日游", 2 },
			{ "摄影二日游", 2 }, { "三日游", 3 }, { "深度四日游", 4 } };

	private static HttpServer server;
	private static final Map<String, Element> hotels = new LinkedHashMap<String, Element>();
	private static final List<String> cities = new ArrayList<String>();
	private static final List<Element> spots = new ArrayList<Element>();
	private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private static long lastOrderId;

	private static class Order {
		String id, user, hotel, room, contact, phone, requests;
		int units, total;
		LocalDate start, end;
		LocalDateTime created;
		List<String> guests = new ArrayList<String>();
		String status = "S";
	}

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(System.getProperty("user.dir"), "stubs/server/data/places.xml"))
					.getDocumentElement();
			hotels.clear();
			cities.clear();
			spots.clear();
			orders.clear();
			lastOrderId = 6000000;
			for (Element e : children(root)) {
				if (!cities.contains(e.getAttribute("city"))) {
					cities.add(e.getAttribute("city"));
				}
				if ("otaHotel".equals(e.getTagName())) {
					hotels.put(e.getAttribute("hotelCode"), e);
				} else if ("scenicSpot".equals(e.getTagName())) {
					spots.add(e);
				}
			}
			spots.sort(Comparator.comparing((Element e) -> -Integer.parseInt(e.getAttribute("popularity"))));
			String[] hostPort = System.getProperty("hostel.ota.host", "127.0.0.1:8091").split(":");
			HttpServer s = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
			s.createContext("/", OtaServer::exchange);
			s.start();
			server = s;
			logger.debug("OTA server on " + s.getAddress());
		} catch (Exception e) {
			throw new IllegalStateException("OTA server can't start", e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void exchange(HttpExchange ex) throws IOException {
		String answer;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document envelope = f.newDocumentBuilder().parse(ex.getRequestBody());
			// Body / Request / requestXML holds the request document as text
			String xml = envelope.getElementsByTagNameNS("*", "Body").item(0).getTextContent().trim();
			Document req = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			synchronized (OtaServer.class) {
				answer = answer(req.getDocumentElement());
			}
		} catch (Exception e) {
			logger.error("OTA request failed", e);
			answer = "<Response><Header ResultCode=\"Fail\" ResultMsg=\"" + esc(String.valueOf(e)) + "\"/></Response>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><RequestResponse xmlns="
				+ "\"http://tempuri.org/\"><RequestResult>" + esc(answer)
				+ "</RequestResult></RequestResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		ex.close();
	}

	private static String answer(Element req) {
		String type = first(req, "Header").getAttribute("RequestType");
		logger.debug("OTA " + type);
		String body;
		switch (type) {
		case "OTA_UserUniqueID":
			body = user(req);
			break;
		case "OTA_HotelRatePlan":
			body = ratePlans(req);
			break;
		case "OTA_HotelAvail":
		case "OTA_HotelRes":
			body = book(req, "OTA_HotelRes".equals(type));
			break;
		case "OTA_Read":
			body = read(req);
			break;
		case "OTA_Cancel":
			body = cancel(req);
			break;
		case "OTA_VacationCity":
			body = vacationCity(req);
			break;
		case "OTA_VacationAddressSelector":
			body = addressSelector(req);
			break;
		case "OTA_VacationPackageList":
			body = packageList(req);
			break;
		case "OTA_VacationPackageInfo":
			body = packageInfo(req);
			break;
		default:
			throw new IllegalArgumentException("no request type " + type);
		}
		return "<Response><Header ResultCode=\"Success\" Timestamp=\"" + TIME.format(LocalDateTime.now())
				+ "\"/>" + body + "</Response>";
	}

	private static String error(String type, String code, String text) {
		return "<Errors><Error Type=\"" + type + "\" Code=\"" + code + "\" ShortText=\"" + esc(text) + "\"/></Errors>";
	}

	// ---- users, rates, bookings, orders

	/** The same key always gets the same id. */
	private static String user(Element req) {
		String key = text(req, "UidKey");
		if (key.isEmpty()) {
			return "<UserResponse><RetCode>1</RetCode>" + error("1", "100", "no UidKey") + "</UserResponse>";
		}
		return "<UserResponse><RetCode>0</RetCode><UniqueUID>"
				+ UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + "</UniqueUID></UserResponse>";
	}

	/** Rooms of this type still for sale on that night. */
	private static int left(String hotel, String room, LocalDate night) {
		LocalDate today = LocalDate.now();
		if (night.isBefore(today) || !night.isBefore(today.plusDays(OPEN_DAYS))) {
			return 0;
		}
		int taken = 0;
		for (Order o : orders.values()) {
			if ("S".equals(o.status) && o.hotel.equals(hotel) && o.room.equals(room)
					&& !night.isBefore(o.start) && night.isBefore(o.end)) {
				taken += o.units;
			}
		}
		return ROOMS_A_NIGHT - taken;
	}

	private static String ratePlans(Element req) {
		Element range = first(req, "DateRange");
		LocalDate start = date(range.getAttribute("Start")), end = date(range.getAttribute("End"));
		StringBuilder sb = new StringBuilder("<HotelResponse><OTA_HotelRatePlanRS>");
		NodeList refs = req.getElementsByTagNameNS("*", "HotelRef");
		for (int i = 0; i < refs.getLength(); i++) {
			String code = ((Element) refs.item(i)).getAttribute("HotelCode");
			Element hotel = hotels.get(code);
			if (hotel == null) {
				continue;
			}
			sb.append("<RatePlans HotelCode=\"").append(esc(code)).append("\">");
			for (Element room : children(hotel)) {
				String type = room.getAttribute("roomTypeCode");
				sb.append("<RatePlan RatePlanCode=\"").append(esc(type)).append("\"><Rates>");
				for (LocalDate night = start; night.isBefore(end); night = night.plusDays(1)) {
					sb.append("<Rate Start=\"").append(night).append("\" End=\"").append(night)
							.append("\" Status=\"").append(left(code, type, night) > 0 ? "Open" : "Close")
							.append("\"><BaseByGuestAmts><BaseByGuestAmt AmountBeforeTax=\"")
							.append(room.getAttribute("price")).append("\" ListPrice=\"")
							.append(room.getAttribute("retailPrice"))
							.append("\" CurrencyCode=\"CNY\"/></BaseByGuestAmts></Rate>");
				}
				sb.append("</Rates></RatePlan>");
			}
			sb.append("</RatePlans>");
		}
		return sb.append("</OTA_HotelRatePlanRS></HotelResponse>").toString();
	}

	/** OTA_HotelAvail checks a stay; OTA_HotelRes also books it. */
	private static String book(Element req, boolean reserve) {
		String rs = reserve ? "OTA_HotelResRS" : "OTA_HotelAvailRS";
		String code = (reserve ? first(req, "BasicPropertyInfo") : first(req, "HotelRef")).getAttribute("HotelCode");
		String type = (reserve ? first(req, "RatePlan") : first(req, "RatePlanCandidate")).getAttribute("RatePlanCode");
		Element span = reserve ? first(req, "TimeSpan") : first(req, "StayDateRange");
		LocalDate start = date(span.getAttribute("Start")), end = date(span.getAttribute("End"));
		int units = Integer.parseInt(reserve ? first(req, "RoomType").getAttribute("NumberOfUnits")
				: first(req, "RoomStayCandidate").getAttribute("Quantity"));
		Element room = null;
		for (Element r : hotels.containsKey(code) ? children(hotels.get(code)) : new ArrayList<Element>()) {
			room = type.equals(r.getAttribute("roomTypeCode")) ? r : room;
		}
		String head = "<HotelResponse><" + rs + ">";
		String tail = "</" + rs + "></HotelResponse>";
		if (room == null || units < 1 || !start.isBefore(end)) {
			return head + error("1", "321", "no such hotel, room or stay") + tail;
		}
		for (LocalDate night = start; night.isBefore(end); night = night.plusDays(1)) {
			if (left(code, type, night) < units) {
				return head + error("3", "427", "no room on " + night) + tail;
			}
		}
		int total = units * (int) (end.toEpochDay() - start.toEpochDay()) * Integer.parseInt(room.getAttribute("price"));
		if (!reserve) {
			return head + "<Success/><RoomStays><RoomStay AvailabilityStatus=\"AvailableForSale\"><RatePlans>"
					+ "<RatePlan RatePlanCode=\"" + esc(type) + "\" PrepaidIndicator=\"false\"/></RatePlans>"
					+ "<Total AmountBeforeTax=\"" + total + "\" CurrencyCode=\"CNY\"/></RoomStay></RoomStays>" + tail;
		}
		Order o = new Order();
		o.id = String.valueOf(++lastOrderId);
		o.user = uniqueId(req, "1");
		o.hotel = code;
		o.room = type;
		o.units = units;
		o.start = start;
		o.end = end;
		o.total = total;
		o.created = LocalDateTime.now();
		Element contact = first(req, "ContactPerson");
		o.contact = text(contact, "Surname");
		o.phone = first(contact, "Telephone").getAttribute("PhoneNumber");
		NodeList names = first(req, "Customer").getElementsByTagNameNS("*", "Surname");
		for (int i = 0; i < names.getLength(); i++) {
			if (!contact.isSameNode(names.item(i).getParentNode().getParentNode())) {
				o.guests.add(names.item(i).getTextContent());
			}
		}
		o.requests = text(req, "Text");
		orders.put(o.id, o);
		logger.debug("OTA order " + o.id + " total " + total);
		return head + "<Success/><HotelReservations><HotelReservation ResStatus=\"" + o.status + "\">"
				+ "<ResGlobalInfo><HotelReservationIDs><HotelReservationID ResID_Type=\"501\" ResID_Value=\""
				+ o.id + "\"/></HotelReservationIDs><Total AmountAfterTax=\"" + total + "\" CurrencyCode=\"CNY\"/>"
				+ "</ResGlobalInfo></HotelReservation></HotelReservations>" + tail;
	}

	private static String read(Element req) {
		Order o = orders.get(uniqueId(req, "501"));
		if (o == null) {
			return "<HotelResponse><OTA_ResRetrieveRS>" + error("1", "400", "no such order") + "</OTA_ResRetrieveRS></HotelResponse>";
		}
		Element h = hotels.get(o.hotel);
		String city = h.getAttribute("city") + "市";
		String address = h.getAttribute("address");
		StringBuilder guests = new StringBuilder();
		for (String g : o.guests) {
			guests.append("<PersonName><Surname>").append(esc(g)).append("</Surname></PersonName>");
		}
		return "<HotelResponse><OTA_ResRetrieveRS><Success/><ReservationsList><HotelReservation CreateDateTime=\""
				+ TIME.format(o.created) + "\" ResStatus=\"" + o.status + "\" OrderStatus=\"" + o.status + "\">"
				+ "<UniqueID Type=\"501\" ID=\"" + o.id + "\"/><RoomStays><RoomStay><RoomTypes><RoomType NumberOfUnits=\""
				+ o.units + "\" RoomTypeCode=\"" + esc(o.room) + "\"/></RoomTypes><BasicPropertyInfo HotelCode=\""
				+ esc(o.hotel) + "\" HotelName=\"" + esc(h.getAttribute("name")) + "\"><Address><AddressLine>"
				+ esc(address.startsWith(city) ? address.substring(city.length()) : address) + "</AddressLine><CityName>"
				+ esc(city) + "</CityName></Address><ContactNumbers><ContactNumber PhoneTechType=\"Data\" PhoneNumber=\""
				+ esc(h.getAttribute("phone")) + "\"/></ContactNumbers></BasicPropertyInfo></RoomStay></RoomStays>"
				+ "<BillingInstructionCode BillingCode=\"FG\"/><ResGuests><ResGuest><Profiles><ProfileInfo><Profile>"
				+ "<Customer>" + guests + "<ContactPerson><PersonName><Surname>" + esc(o.contact)
				+ "</Surname></PersonName><Telephone PhoneTechType=\"Data\" PhoneNumber=\"" + esc(o.phone)
				+ "\"/></ContactPerson></Customer></Profile></ProfileInfo></Profiles></ResGuest></ResGuests>"
				+ "<ResGlobalInfo><TimeSpan Start=\"" + o.start + "\" End=\"" + o.end + "\"/><SpecialRequests>"
				+ "<SpecialRequest><Text>" + esc(o.requests) + "</Text></SpecialRequest></SpecialRequests><Total AmountBeforeTax=\""
				+ o.total + "\" CurrencyCode=\"CNY\"/></ResGlobalInfo></HotelReservation></ReservationsList>"
				+ "</OTA_ResRetrieveRS></HotelResponse>";
	}

	private static String cancel(Element req) {
		Order o = orders.get(uniqueId(req, "501"));
		String rs = "<HotelResponse><OTA_CancelRS>";
		if (o == null || !"S".equals(o.status)) {
			return rs + error("1", "401", "order can't be cancelled") + "</OTA_CancelRS></HotelResponse>";
		}
		o.status = "C";
		logger.debug("OTA order " + o.id + " cancelled, reason " + first(req, "Reason").getAttribute("Type"));
		return rs + "<Success/><UniqueID Type=\"501\" ID=\"" + o.id + "\"/></OTA_CancelRS></HotelResponse>";
	}

	// ---- vacation packages

	private static String cityId(String name) {
		int i = cities.indexOf(name == null ? "" : name.trim());
		return i < 0 ? null : String.valueOf(i + 1);
	}

	private static String vacationCity(Element req) {
		String id = cityId(text(req, "CityName"));
		return "<VacationCityResponse>" + (id == null ? "" : "<City>" + id + "</City>") + "</VacationCityResponse>";
	}

	private static String addressSelector(Element req) {
		String city = text(req, "SearchValue").trim();
		String id = cityId(city);
		return "<VacationAddressSelectorResponse>" + (id == null ? "" : "<AddressSelector><SearchID>" + id
				+ "</SearchID><SearchType>D</SearchType><SearchValue>" + esc(city) + "</SearchValue></AddressSelector>")
				+ "</VacationAddressSelectorResponse>";
	}

	/** The packages of a city: each spot (most popular first) with each theme. */
	private static List<String[]> packages(String city) {
		List<String[]> out = new ArrayList<String[]>();
		int night = Integer.MAX_VALUE;
		String hotel = "";
		for (Element h : hotels.values()) {
			for (Element r : children(h)) {
				if (h.getAttribute("city").equals(city) && Integer.parseInt(r.getAttribute("price")) < night) {
					night = Integer.parseInt(r.getAttribute("price"));
					hotel = h.getAttribute("name");
				}
			}
		}
		for (Element s : spots) {
			if (!s.getAttribute("city").equals(city)) {
				continue;
			}
			for (int t = 0; t < THEMES.length; t++) {
				int days = (Integer) THEMES[t][1];
				int price = days * 120 + (days - 1) * night;
				out.add(new String[] { s.getAttribute("id") + t, s.getAttribute("name") + THEMES[t][0],
						String.valueOf(price), String.valueOf(days), s.getAttribute("id"), hotel });
			}
		}
		return out;
	}

	private static Element spot(String id) {
		for (Element s : spots) {
			if (s.getAttribute("id").equals(id)) {
				return s;
			}
		}
		return null;
	}

	/** The spot's pictures as urls of the picture server. */
	private static List<String> pictures(Element spot) {
		List<String> out = new ArrayList<String>();
		for (String p : spot.getAttribute("pictureURLs").split(",")) {
			out.add(p.startsWith("http") ? p : "http://127.0.0.1:8090/E_ScenicSpot/" + spot.getAttribute("id") + "/" + p);
		}
		return out;
	}

	private static String packageList(Element req) {
		String city = text(req, "SearchValue").trim();
		int page = Integer.parseInt(text(req, "PageNumber").trim());
		List<String[]> all = packages(city);
		StringBuilder sb = new StringBuilder("<VacationListResponse><PagingRowCount>" + all.size()
				+ "</PagingRowCount><VacationBaseInfos>");
		for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(all.size(), page * PAGE); i++) {
			String[] p = all.get(i);
			Element s = spot(p[4]);
			sb.append("<VacationBaseInfo><Pkg>").append(p[0]).append("</Pkg><PkgName>").append(esc(p[1]))
					.append("</PkgName><CharacteristicDesc>").append(esc("<b>" + s.getAttribute("name") + "</b> "
							+ s.getAttribute("introduction"))).append("</CharacteristicDesc><MinPrice>").append(p[2])
					.append("</MinPrice><Img>").append(esc(pictures(s).get(0))).append("</Img></VacationBaseInfo>");
		}
		return sb.append("</VacationBaseInfos></VacationListResponse>").toString();
	}

	private static String packageInfo(Element req) {
		String pkg = text(req, "PkgID").trim();
		String[] p = null;
		for (String city : cities) {
			for (String[] c : packages(city)) {
				p = c[0].equals(pkg) ? c : p;
			}
		}
		if (p == null) {
			return "<VacationInfoResponse>" + error("1", "404", "no package " + pkg) + "</VacationInfoResponse>";
		}
		Element s = spot(p[4]);
		int days = Integer.parseInt(p[3]), price = Integer.parseInt(p[2]);
		StringBuilder images = new StringBuilder();
		for (String url : pictures(s)) {
			images.append("<ImgURL>").append(esc(url)).append("</ImgURL>");
		}
		StringBuilder plan = new StringBuilder();
		for (int d = 1; d <= days; d++) {
			plan.append("<Detail>").append(esc("第" + d + "天：" + (d == 1 ? "游览" + s.getAttribute("name") : "自由活动")
					+ (d < days ? "，入住" + p[5] : ""))).append("</Detail>");
		}
		return "<VacationInfoResponse><VacationInfo><Pkg>" + p[0] + "</Pkg><PkgName>" + esc(p[1]) + "</PkgName><MinPrice>"
				+ price + "</MinPrice><PkgCharacteristic>" + esc(esc("<b>" + s.getAttribute("name") + "</b> "
						+ s.getAttribute("introduction"))) + "</PkgCharacteristic><ChdPriceAdjust>" + (price / 2)
				+ "</ChdPriceAdjust><PaymentType>" + (days > 1 ? "D" : "S") + "</PaymentType><ExpireDate>"
				+ LocalDate.now().plusDays(90) + "T00:00:00</ExpireDate><ImageList>" + images + "</ImageList>"
				+ "<VacationDescInfos><VacationDescInfo><Desc>行程安排</Desc><VacationDescDetail>" + plan
				+ "</VacationDescDetail></VacationDescInfo><VacationDescInfo><Desc>费用说明</Desc><VacationDescDetail>"
				+ "<Detail>成人￥" + price + "</Detail><Detail>儿童￥" + (price / 2) + "</Detail><Detail>"
				+ esc("集合地点：" + s.getAttribute("address")) + "</Detail></VacationDescDetail></VacationDescInfo>"
				+ "</VacationDescInfos></VacationInfo></VacationInfoResponse>";
	}

	// ---- XML

	private static List<Element> children(Element e) {
		List<Element> out = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element) {
				out.add((Element) nl.item(i));
			}
		}
		return out;
	}

	/** The first element of that local name under e; throws when there is none. */
	private static Element first(Element e, String name) {
		Element found = (Element) e.getElementsByTagNameNS("*", name).item(0);
		if (found == null) {
			throw new IllegalArgumentException("no " + name);
		}
		return found;
	}

	private static String text(Element e, String name) {
		Element found = (Element) e.getElementsByTagNameNS("*", name).item(0);
		return found == null ? "" : found.getTextContent();
	}

	private static String uniqueId(Element req, String type) {
		NodeList ids = req.getElementsByTagNameNS("*", "UniqueID");
		for (int i = 0; i < ids.getLength(); i++) {
			if (type.equals(((Element) ids.item(i)).getAttribute("Type"))) {
				return ((Element) ids.item(i)).getAttribute("ID");
			}
		}
		return "";
	}

	/** The date part of yyyy-MM-dd[T...]. */
	private static LocalDate date(String s) {
		return LocalDate.parse(s.trim().substring(0, 10), DateTimeFormatter.ISO_LOCAL_DATE);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
