package com.solvoria.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Calls of the OTA web service: the time stamp and signature that go into each request
 * document, and the SOAP 1.1 call that sends a document and returns the answer document.
 */
public class CSoapUtils {
	private static final Logger logger = Logger.getLogger(CSoapUtils.class);

	/**
	 * host:port that replaces the scheme and authority of the service urls, e.g. 127.0.0.1:8091.
	 * Unset, the urls are used as given.
	 */
	public static final String HOST_PROPERTY = "hostel.ota.host";

	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String OPERATION = "Request";

	/**
	 * Seconds since the epoch.
	 */
	public long GetTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Upper-case hex MD5 of timestamp + allianceId + MD5(apiKey) + sid + requestType, so the same
	 * values always sign the same.
	 */
	public String CalculationSignature(String timestamp, String allianceId, String apiKey,
			String sid, String requestType) throws Exception {
		return md5(timestamp + allianceId + md5(apiKey) + sid + requestType);
	}

	/**
	 * Posts requestXml as the string parameter paramName of the service at url (any "?wsdl"
	 * dropped) and returns the result string, unescaped. Throws IOException when the answer is
	 * not HTTP 200.
	 */
	public String SendRequestToUrl(String requestXml, String url, String paramName) throws Exception {
		String endpoint = url;
		int wsdl = endpoint.toLowerCase().indexOf("?wsdl");
		if (wsdl >= 0) {
			endpoint = endpoint.substring(0, wsdl);
		}
		String host = System.getProperty(HOST_PROPERTY);
		if (host != null && host.length() > 0) {
			URL u = new URL(endpoint);
			endpoint = "http://" + host + u.getFile();
		}
		logger.debug("SendRequestToUrl " + endpoint);

		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><" + OPERATION + " xmlns=\"" + NAMESPACE + "\">"
				+ "<" + paramName + ">" + escape(requestXml) + "</" + paramName + ">"
				+ "</" + OPERATION + "></soap:Body></soap:Envelope>";
		byte[] body = envelope.getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + NAMESPACE + OPERATION + "\"");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + endpoint);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			return resultOf(buf.toByteArray());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The text of the result element: Body / <operation>Response / <operation>Result.
	 */
	private static String resultOf(byte[] answer) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(answer));
		NodeList bodies = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
		if (bodies.getLength() == 0) {
			throw new IOException("no SOAP body");
		}
		Element result = firstChildElement(bodies.item(0));
		if (result == null) {
			throw new IOException("empty SOAP body");
		}
		Element inner = firstChildElement(result);
		return (inner != null ? inner : result).getTextContent();
	}

	private static Element firstChildElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 64);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
