/*
 * Replacement of the app's own server, which can't be had here: the places it answers from.
 * They are read from stubs/server/data/places.xml (under the project dir, user.dir) into the
 * client's own classes; each element's attributes name the class's setters.
 */
package stubserver;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.AbstractBase;
import com.solvoria.interface2.tourism.Dealer;
import com.solvoria.interface2.tourism.DealerAbstract;
import com.solvoria.interface2.tourism.GeoPersistentObject;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.Hostel;
import com.solvoria.interface2.tourism.HostelAbstract;
import com.solvoria.interface2.tourism.OtaGuestRoom;
import com.solvoria.interface2.tourism.OtaHotel;
import com.solvoria.interface2.tourism.OtaHotelAbstract;
import com.solvoria.interface2.tourism.SSAbstract;
import com.solvoria.interface2.tourism.SceneryTicket;
import com.solvoria.interface2.tourism.SceneryTicketAbstract;
import com.solvoria.interface2.tourism.ScenicSpot;
import com.solvoria.interface2.tourism.Specialty;
import com.solvoria.interface2.tourism.Ticket;
import com.solvoria.interface2.tourism.TicketAgent;
import com.solvoria.interface2.tourism.TicketAgentAbstract;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Places {
	private static final Map<String, Class<?>> KINDS = Map.of("hostel", Hostel.class,
			"otaHotel", OtaHotel.class, "room", OtaGuestRoom.class, "scenicSpot", ScenicSpot.class,
			"ticketAgent", TicketAgent.class, "sceneryTicket", SceneryTicket.class,
			"ticket", Ticket.class, "specialty", Specialty.class, "dealer", Dealer.class);

	final Map<Long, GeoPersistentObject> byId = new LinkedHashMap<Long, GeoPersistentObject>();
	/** popularity of scenic spots and specialties, by id */
	final Map<Long, Integer> popularity = new HashMap<Long, Integer>();
	/** hostel ids by their owner's logon name (attribute owner) */
	final Map<String, Set<Long>> owned = new HashMap<String, Set<Long>>();

	Places(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getDocumentElement();
		for (Element e : children(root)) {
			GeoPersistentObject o = build(e);
			byId.put(o.getPersistentId(), o);
			for (Element c : children(e)) {
				if (o instanceof SceneryTicket) {
					((SceneryTicket) o).getTickets().add((Ticket) build(c));
				} else {
					((OtaHotel) o).getGuestRooms().add((OtaGuestRoom) build(c));
				}
			}
		}
	}

	private static List<Element> children(Element e) {
		List<Element> out = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				out.add((Element) n);
			}
		}
		return out;
	}

	private GeoPersistentObject build(Element e) throws Exception {
		GeoPersistentObject o = (GeoPersistentObject) KINDS.get(e.getTagName()).getConstructor().newInstance();
		long id = Long.parseLong(e.getAttribute("id"));
		o.setPersistentId(id);
		if (e.hasAttribute("lat")) {
			setter(o.getClass(), "location").invoke(o, new Gps(
					Double.parseDouble(e.getAttribute("lat")), Double.parseDouble(e.getAttribute("lon"))));
		}
		if (e.hasAttribute("popularity")) {
			popularity.put(id, Integer.parseInt(e.getAttribute("popularity")));
		}
		if (e.hasAttribute("owner")) {
			owned.computeIfAbsent(e.getAttribute("owner"), k -> new TreeSet<Long>()).add(id);
		}
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			String value = attrs.item(i).getNodeValue();
			Method m = setter(o.getClass(), name);
			if (m != null) {
				m.invoke(o, convert(m.getParameterTypes()[0], value));
			} else if (!Arrays.asList("id", "lat", "lon", "popularity", "owner", "phone").contains(name)) {
				throw new IllegalArgumentException(e.getTagName() + " " + id + ": no field " + name);
			}
		}
		return o;
	}

	private static Method setter(Class<?> c, String field) {
		String name = "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				return m;
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Class<?> type, String value) {
		if (type == int.class) {
			return Integer.parseInt(value);
		} else if (type == double.class) {
			return Double.parseDouble(value);
		} else if (type == List.class) {
			return Arrays.asList(value.split(","));
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, value);
		}
		return value;
	}

	/** A getter of the place's own class, or null when it has none (a specialty has no location). */
	private static Object prop(Object o, String field) {
		try {
			return o.getClass().getMethod("get" + field).invoke(o);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String city(GeoPersistentObject o) {
		return o instanceof Specialty ? ((Specialty) o).getShi() : (String) prop(o, "City");
	}

	/** 北京 and 北京市, 浙江 and 浙江省 name the same place. */
	static boolean samePlace(String a, String b) {
		return a != null && b != null && a.replaceAll("[省市]$", "").equals(b.replaceAll("[省市]$", ""));
	}

	static int meters(GeoPersistentObject o, Gps from) {
		Gps at = (Gps) prop(o, "Location");
		return from == null || at == null ? 0 : (int) Math.round(from.distanceBetween(at) * 1000);
	}

	<T extends GeoPersistentObject> T get(long id, Class<T> type) {
		GeoPersistentObject o = byId.get(id);
		return type.isInstance(o) ? type.cast(o) : null;
	}

	/** The places of a type in the city (in every city when none is given), nearest first. */
	List<GeoPersistentObject> around(ObjectType type, String city, Gps from) {
		List<GeoPersistentObject> out = new ArrayList<GeoPersistentObject>();
		for (GeoPersistentObject o : byId.values()) {
			if (o.getObjectType() == type && (city == null || city.isEmpty() || samePlace(city, city(o)))) {
				out.add(o);
			}
		}
		out.sort(Comparator.comparingInt(o -> meters(o, from)));
		return out;
	}

	/** Most popular first. */
	void byPopularity(List<GeoPersistentObject> list) {
		list.sort(Comparator.comparingInt(o -> -popularity.getOrDefault(o.getPersistentId(), 0)));
	}

	/** Name match of a search; a dealer also matches by the specialties it sells. */
	static boolean matches(GeoPersistentObject o, String name) {
		String text = (String) prop(o, "Name");
		if (o instanceof Dealer) {
			text += "," + ((Dealer) o).getSpecialtyNames();
		}
		return name == null || text.contains(name);
	}

	/** The list row of a place, with its distance from the point. */
	static AbstractBase abstractOf(GeoPersistentObject o, Gps from) {
		int m = meters(o, from);
		if (o instanceof Hostel) {
			HostelAbstract a = new HostelAbstract();
			((Hostel) o).getAbstract2(a);
			a.setDistanceInMeters(m);
			return a;
		} else if (o instanceof OtaHotel) {
			OtaHotel h = (OtaHotel) o;
			OtaHotelAbstract a = new OtaHotelAbstract();
			a.setObjectId(h.getPersistentId());
			a.setName(h.getName());
			a.setPicUrl(h.getHeadPhotoUrl());
			a.setEvaluatedScore((int) Double.parseDouble(h.getEvaluateScores()));
			a.setPrice(h.getGuestRooms().stream().mapToInt(OtaGuestRoom::getPrice).min().orElse(0));
			a.setDistanceInMeters(m);
			return a;
		} else if (o instanceof ScenicSpot) {
			SSAbstract a = ((ScenicSpot) o).getAbstract2();
			a.setDistanceInMeters(m);
			return a;
		} else if (o instanceof TicketAgent) {
			TicketAgentAbstract a = ((TicketAgent) o).getAbstract2();
			a.setDistanceInMeters(m);
			return a;
		} else if (o instanceof SceneryTicket) {
			SceneryTicketAbstract a = ((SceneryTicket) o).getAbstract2();
			a.setDistanceInMeters(m);
			return a;
		} else if (o instanceof Specialty) {
			return ((Specialty) o).getAbstract2();
		}
		DealerAbstract a = new DealerAbstract();
		((Dealer) o).getAbstract2(a);
		a.setDistanceInMeters(m);
		return a;
	}
}
