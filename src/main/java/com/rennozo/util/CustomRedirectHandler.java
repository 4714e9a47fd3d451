package com.rennozo.util;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Turns automatic redirects off for the html client: a 3xx response comes back to the caller,
 * which reads its Location header itself (VideoUrlResolver).
 */
@SuppressWarnings("deprecation")
class CustomRedirectHandler implements RedirectHandler {

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return false;
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		return null;
	}

}
