/*
 * Calls a pass web service over HttpURLConnection to register and unregister a device for a pass,
 * fetch a pass's latest version and list serial numbers changed since a time. Each request method
 * first tests that webServiceUrl contains domain as a substring. It then builds the URL with
 * Uri.Builder, appending apiVersion and resource segments, and confirms the host through
 * isServiceHost before opening a connection. Where a token is given, it goes in the Authorization
 * header. Errors are only logged through Ln: the two lookups report through a result object, and
 * the rest return nothing.
 */
package com.melvevex.passes.pass;

import android.net.Uri;

import com.melvevex.dates.IsoDateUtils;
import com.google.gson.stream.JsonReader;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class PassWebService implements PassWriter {

	/**
	 * Matched as a plain substring by each request method's first test, and against the
	 * second-to-last host label by isServiceHost.
	 */
	private final String domain = "melvevex";
	private final String apiVersion = "v1";

	public PassWebService() {
		super();
	}

	/**
	 * True only when the second-to-last host label equals domain, ignoring case.
	 * "api.melvevex.com" passes, while "melvevex.example.org" and a bare
	 * "melvevex" do not.
	 */
	private boolean isServiceHost(URL url) {
		String host = url.getHost();
		if (host == null)
			return false;
		String[] labels = host.toLowerCase(Locale.US).split("\\.");
		return labels.length >= 2 && domain.equals(labels[labels.length - 2]);
	}

	@Override
	public void registerDevice(String pushToken, String deviceId,
			String webServiceUrl, String authToken, String typeIdentifier,
			String serialNumber) {

		// Only talk to urls that contain the expected domain
		if (!webServiceUrl.contains(domain))
			return;

		Uri.Builder builder = Uri.parse(webServiceUrl).buildUpon();

		builder.appendPath(apiVersion);
		builder.appendPath("devices");
		builder.appendPath(deviceId);
		builder.appendPath("registrations");
		builder.appendPath(typeIdentifier);
		builder.appendPath(serialNumber);

		try {

			URL url = new URL(builder.build().toString());
			// The contains test above matches the domain anywhere in the string, including path or
			// query. This host check on the built URL is what decides where the request and token
			// go.
			if (!isServiceHost(url))
				return;
			Ln.d("Registering for push notification: " + url);
			// The token is sent as the Authorization credential, so only a placeholder is logged.
			Ln.d("Authorization: ApplePass <hidden>");
			
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestProperty("Authorization", "ApplePass "
					+ authToken);
			// setDoOutput must be on before getOutputStream is called, and chunked mode with 0
			// uses the default chunk size, so the body length need not be set first.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setChunkedStreamingMode(0);

			// Request body carrying the push token
			JSONObject body = new JSONObject();
			body.put("pushToken", pushToken);
			body.put("device_os", "android");
			
			Ln.d("Request body: " + body.toString());

			// The body is streamed into the open request; getResponseCode below completes it and
			// waits for the server's status.
			IOUtils.copy(new StringReader(body.toString()),
					connection.getOutputStream());

			// The connection is only disconnected when the request was not rejected
			int code = connection.getResponseCode();
			Ln.d("Response code: " + code);
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED
					|| code == HttpURLConnection.HTTP_NOT_FOUND) {
			} else {
				connection.disconnect();
			}

		} catch (MalformedURLException e) {
			// Every failure kind only logs and the method returns normally, so callers cannot tell
			// a failed registration from a successful one.
			Ln.e(e);
		} catch (IOException e) {
			Ln.e(e);
		} catch (JSONException e) {
			Ln.e(e);
		}
	}

	@Override
	public void registerPass(String pushToken, String deviceId,
			PassInstance pass) {
		// Unpacks the pass's service URL, token, type and serial into registerDevice, so the same
		// domain and host checks apply.
		registerDevice(pushToken, deviceId, pass.getWebServiceUrl(),
				pass.getAuthenticationToken(), pass.getTypeIdentifier(),
				pass.getSerialNumber());
	}

	/**
	 * Sends DELETE to the same registration path that registerDevice posts to.
	 */
	@Override
	public void unregisterDevice(String deviceId, String webServiceUrl, String authToken,
			String typeIdentifier, String serialNumber) {

		if (!webServiceUrl.contains(domain))
			return;

		Uri.Builder builder = Uri.parse(webServiceUrl).buildUpon();

		builder.appendPath(apiVersion);
		builder.appendPath("devices");
		builder.appendPath(deviceId);
		builder.appendPath("registrations");
		builder.appendPath(typeIdentifier);
		builder.appendPath(serialNumber);

		try {
			URL url = new URL(builder.build().toString());
			if (!isServiceHost(url))
				return;
			Ln.d("Unregistering push notifications: " + url);
			Ln.d("Authorization: ApplePass <hidden>");
			
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestProperty("Authorization", "ApplePass "
					+ authToken);
			connection.setRequestMethod("DELETE");

			// HttpURLConnection connects lazily; reading the response code is what sends the
			// DELETE, and the code itself is discarded.
			connection.getResponseCode();

		} catch (MalformedURLException e) {
			Ln.e(e);
		} catch (IOException e) {
			Ln.e(e);
		}

	}

	@Override
	public void unregisterPass(String deviceId, PassInstance pass) {
		unregisterDevice(deviceId, pass.getWebServiceUrl(), pass.getAuthenticationToken(),
				pass.getTypeIdentifier(), pass.getSerialNumber());
	}

	@Override
	public StreamResult getLatestPass(String webServiceUrl, String authToken,
			String typeIdentifier, String serialNumber) {

		// Starts unsuccessful, so a failed domain or host check, a non-200 status or any exception
		// returns it with success false.
		StreamResult result = new StreamResult();

		if (webServiceUrl.contains(domain)) {

			Uri.Builder builder = Uri.parse(webServiceUrl).buildUpon();

			builder.appendPath(apiVersion);
			builder.appendPath("passes");
			builder.appendPath(typeIdentifier);
			builder.appendPath(serialNumber);

			try {

				URL url = new URL(builder.build().toString());
				if (!isServiceHost(url))
					return result;
				Ln.d("Getting latest version of pass: " + url);
				Ln.d("Authorization: ApplePass <hidden>");

				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestProperty("Authorization", "ApplePass "
						+ authToken);

				int code = connection.getResponseCode();

				if (code == HttpURLConnection.HTTP_OK) {
					// The caller receives this open stream and must read and close it; the
					// connection is not disconnected here.
					result.stream = new BufferedInputStream(
							connection.getInputStream());
					result.success = true;
				} else {
					Ln.d("Response code: " + code + " Message: " + connection.getResponseMessage());
				}

			} catch (MalformedURLException e) {
				Ln.e(e);
			} catch (IOException e) {
				Ln.e(e);
			}
		}

		return result;
	}

	@Override
	public StreamResult getLatestPass(PassDefinition description) {
		return getLatestPass(description.getWebServiceUrl(), description.getAuthenticationToken(),
				description.getTypeIdentifier(), description.getSerialNumber());
	}

	@Override
	public ListResult getUpdatedSerialNumbers(String webServiceUrl, String deviceId,
			String typeIdentifier, long asOf) {

		// Starts unsuccessful; success is set only after a 200 response has been parsed to the end
		// of its object.
		ListResult result = new ListResult();

		if (webServiceUrl.contains(domain)) {

			Uri.Builder builder = Uri.parse(webServiceUrl).buildUpon();

			builder.appendPath(apiVersion);
			builder.appendPath("devices");
			builder.appendPath(deviceId);
			builder.appendPath("registrations");
			builder.appendPath(typeIdentifier);

			// An asOf of zero or less asks for every registered serial number; a positive value is
			// formatted by IsoDateUtils and sent as passesUpdatedSince.
			if (asOf > 0) {
				builder.appendQueryParameter("passesUpdatedSince",
						IsoDateUtils.formatMillis(asOf));
			}

			try {

				URL url = new URL(builder.build().toString());
				if (!isServiceHost(url))
					return result;
				Ln.d("Getting latest version of pass: " + url);

				// Unlike the other requests, this one carries no Authorization header.
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();

				int code = connection.getResponseCode();

				if (code == HttpURLConnection.HTTP_OK) {
					String lastUpdated = "";
					ArrayList<String> serialNumbers = new ArrayList<String>();

					BufferedReader response = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));

					// Expects an object such as {"lastUpdated": "...", "serialNumbers": ["a",
					// "b"]}; malformed JSON surfaces as an IOException from JsonReader and reaches
					// the catch below.
					JsonReader reader = new JsonReader(response);

					// Read the last update time and the changed serial numbers
					reader.beginObject();

					// The two keys may appear in either order; any other key is skipped.
					while (reader.hasNext()) {
						String name = reader.nextName();
						if ("lastUpdated".equals(name)) {
							lastUpdated = reader.nextString();
						} else if ("serialNumbers".equals(name)) {
							reader.beginArray();

							while (reader.hasNext()) {
								serialNumbers.add(reader.nextString());
							}

							reader.endArray();
						} else {
							reader.skipValue();
						}
					}

					reader.endObject();
					IOUtils.closeQuietly(reader);

					// success is set before the timestamp is parsed, so an unparsable lastUpdated
					// is logged, timestamp is left unchanged, and success and items are still
					// returned.
					result.success = true;

					try {
						result.timestamp = IsoDateUtils.parseMillis(lastUpdated);
					} catch (ParseException e) {
						Ln.e(e, "Failed to parse lastUpdated value: "
								+ lastUpdated);
					}

					// A missing or empty serialNumbers key yields a zero-length array.
					result.items = serialNumbers
							.toArray(new String[serialNumbers.size()]);

				}

			} catch (MalformedURLException e) {
				Ln.e(e);
			} catch (IOException e) {
				Ln.e(e);

				// Only I/O failures, including malformed JSON, fill errorMessage; a malformed URL
				// leaves it unset.
				result.errorMessage = e.getLocalizedMessage();
			}
		}

		return result;
	}
}
