package com.calvelio.osa.commons.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageUtils;

/**
 * One-line summaries of CXF messages for info logging: the HTTP method (requests) or response code
 * (responses), the address and the headers. A non-empty include list names the only headers shown;
 * otherwise all headers except the excluded ones are shown. Names are compared ignoring case.
 */
public final class LogMessageFormatter {

	private LogMessageFormatter() {
	}

	/**
	 * Summary of an inbound message: a request on the server side, a response on the client side.
	 */
	public static String getLoggingInMessage(Message message, String[] includeHeaders, String[] excludeHeaders) {
		return format(message, includeHeaders, excludeHeaders);
	}

	/**
	 * Summary of an outbound message: a response on the server side, a request on the client side.
	 */
	public static String getLoggingOutMessage(Message message, String[] includeHeaders, String[] excludeHeaders) {
		return format(message, includeHeaders, excludeHeaders);
	}

	private static String format(Message message, String[] includeHeaders, String[] excludeHeaders) {
		StringBuilder sb = new StringBuilder();
		// a request goes out of a client or into a server
		boolean request = MessageUtils.isOutbound(message) == MessageUtils.isRequestor(message);
		if (request) {
			sb.append("HttpMethod: ").append(message.get(Message.HTTP_REQUEST_METHOD));
		} else {
			Object code = message.get(Message.RESPONSE_CODE);
			if (code == null && message.getExchange() != null && message.getExchange().getOutMessage() != null) {
				code = message.getExchange().getOutMessage().get(Message.RESPONSE_CODE);
			}
			sb.append("ResponseCode: ").append(code);
		}
		sb.append(", Address: ").append(getAddress(message));
		sb.append(", Headers: ").append(headersToString(message, includeHeaders, excludeHeaders));
		return sb.toString();
	}

	/**
	 * The request's URL with its query string; for a response, that of the request it answers.
	 */
	private static String getAddress(Message message) {
		Message request = message;
		boolean isRequest = MessageUtils.isOutbound(message) == MessageUtils.isRequestor(message);
		Exchange exchange = message.getExchange();
		if (!isRequest && exchange != null) {
			request = MessageUtils.isRequestor(message) ? exchange.getOutMessage() : exchange.getInMessage();
			if (request == null) {
				request = message;
			}
		}
		Object address = request.get(Message.REQUEST_URL);
		if (address == null) {
			address = request.get(Message.ENDPOINT_ADDRESS);
		}
		Object query = request.get(Message.QUERY_STRING);
		return query != null && address != null && !address.toString().contains("?") ? address + "?" + query
				: String.valueOf(address);
	}

	private static String headersToString(Message message, String[] includeHeaders, String[] excludeHeaders) {
		Map<String, Object> filtered = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Object protocolHeaders = message.get(Message.PROTOCOL_HEADERS);
		if (protocolHeaders instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) protocolHeaders).entrySet()) {
				filtered.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		if (includeHeaders != null && includeHeaders.length > 0) {
			List<String> include = Arrays.asList(includeHeaders);
			filtered.keySet().removeIf(name -> include.stream().noneMatch(name::equalsIgnoreCase));
		} else if (excludeHeaders != null) {
			for (String name : excludeHeaders) {
				filtered.remove(name);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map.Entry<String, Object>> it = filtered.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			Object value = entry.getValue();
			sb.append(entry.getKey()).append('=').append(value instanceof List ? value : "[" + value + "]");
			sb.append(it.hasNext() ? "; " : "");
		}
		return sb.toString();
	}
}
