/*
 * Talks to the card backup and sync web service. Each public call builds a request URL from the
 * base address, a script name and a query string. That query string carries a transcoded device id
 * and an MD5 signature over all parameters. The call then reads an XML reply, and the first child
 * of <response> decides the outcome. openConnection and openPostConnection share the TLS context
 * made in the constructor and attach an X-CardStar-id header built from identityStore and
 * settings; updateUser writes the header the server returns back into identityStore, so later
 * requests carry it. register makes up to three attempts, uploadCards and downloadCards retry with
 * randomized exponential backoff, and the rest make one attempt; transcode and md5Hex turn pins,
 * device ids and card numbers into the values the requests carry.
 */
package com.oblavo.android.service.cards;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.oblavo.android.CardStarApplication;
import com.oblavo.android.R;
import com.oblavo.android.util.CodecException;
import com.oblavo.android.util.StringUtils;
import com.oblavo.android.service.DealsDownloader;
import com.oblavo.android.service.IdentityStore;
import com.oblavo.android.service.InstallationIdProvider;
import com.oblavo.android.service.PreferenceService;
import com.melvevex.dates.IsoDateUtils;
import com.google.inject.Inject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

/**
 * All fields are injected or set once in the constructor, so calls share only sslContext, the
 * injected services and the static tables; every outcome goes back to the caller through the
 * returned result object.
 */
public class CardStarClient implements CardSyncService {

	/**
	 * Every request URL is this prefix followed directly by a script name such as "sync.php" and
	 * then the query string, so it must end with a slash.
	 */
	private static final String baseUrl;
	
	static {
		baseUrl = "https://b.loyalty.example/";
	}
	
	/**
	 * User-facing messages copied into result objects: readingCardsError for unparsable XML,
	 * networkError for connection failures, and unregisterError, which is also the fallback for
	 * upgradeAccount.
	 */
	@InjectResource(R.string.reading_cards_error) private String readingCardsError;
	@InjectResource(R.string.network_error) private String networkError;
	@InjectResource(R.string.unregister_error) private String unregisterError;

	/**
	 * The installation id is used as the transcoded secure_device query value and as the default
	 * udid, deviceid and backupid in the X-CardStar-id header.
	 */
	@Inject private InstallationIdProvider deviceIdProvider;
	@Inject private PreferenceService settings;
	/**
	 * Read on every request to build the X-CardStar-id header, and written by updateUser from the
	 * header the server returns.
	 */
	@Inject private IdentityStore identityStore; 
	@Inject private ConnectivityManager connectivityManager;

	/**
	 * Shared by every HTTPS connection; its socket factory replaces the default one in
	 * openConnection and openPostConnection.
	 */
	private SSLContext sslContext;
	
	@SuppressWarnings("unused")
	@Inject
	private CardStarClient(Context context) {
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, DealsDownloader.trustManagers,	null);

		} catch (GeneralSecurityException ex) {
			// A failure is only logged at debug level; construction still completes.
			Ln.d(ex);
		}
		
	}

	/**
	 * Registers the device and returns on the first <success>. Only an <error> reply, unreadable
	 * XML or an I/O error while reading the reply leads to the next attempt, and there is no delay
	 * between attempts.
	 */
	@Override
	public ServiceResult register(String email, String pin) {
		ServiceResult loginResult;

		// Only register checks connectivity first; the other calls go straight to the network.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null
				&& networkInfo.isConnectedOrConnecting()) {

			try {
				// Keeps the text of the latest <error> reply so the final failure can report it.
				// It stays empty if no attempt got an <error>, and an older message survives a
				// later parse or I/O failure.
				String failureMsg = "";
				// Try up to 3 times to register the device.
				for (int attempt = 0; attempt < 3; attempt++) {
					// Re-read on each attempt. When no stored id exists, a fresh one is generated
					// per attempt and is not saved here, so attempts may send different user_id
					// values; the one that succeeds is returned in account.
					String userAccount = settings.getConnectUserId();

					if (TextUtils.isEmpty(userAccount)) {
						userAccount = generateAccountId();
					}
					// signRequest keys the pin by the account in base 10. A pin that is empty or
					// holds anything but decimal digits gives null, and buildQueryString then
					// leaves secure_pin out.
					String secureAccount = signRequest(userAccount, pin);
					
					String urlStr = buildSignedUrl("register.php", userAccount, email, secureAccount);
					
					// buildQueryString always starts with '?', so indexOf never returns -1 here;
					// only the script URL is logged, without its signed parameters.
					Ln.d("Register: " + urlStr.substring(0, urlStr.indexOf('?')));
					HttpURLConnection connection = openConnection(urlStr);
					Ln.v("Response Header: " + connection.getHeaderFields());
					XmlPullParser xpp = XmlPullParserFactory.newInstance()
							.newPullParser();
					// Relaxed mode lets the Android parser accept replies that are not strictly
					// well-formed.
					xpp.setFeature(Xml.FEATURE_RELAXED, true);
					try {

						InputStream is = connection.getInputStream();
						// Accept-Encoding is sent as identity, but a reply marked gzip is still
						// unwrapped before parsing.
						if ("gzip".equals(connection.getContentEncoding())) {
							is = new GZIPInputStream(is);

						}
						// InputStreamReader without a charset decodes the reply with the platform
						// default charset.
						xpp.setInput(new InputStreamReader(new BufferedInputStream(is)));

						// Process the first tag inside the response element
						xpp.nextTag();
						// require throws XmlPullParserException unless the root element is
						// <response>, which sends this attempt to the retry path.
						xpp.require(XmlPullParser.START_TAG, null, "response");
						// Moves to the first child, whose name alone decides the outcome; a child
						// other than error or success lets the loop go on to the next attempt.
						xpp.nextTag();

						if ("error".equalsIgnoreCase(xpp.getName())) { 
							failureMsg = xpp.nextText();
							Ln.w("Failed to register device (Attempt #" + (attempt+1) + ") : " + failureMsg);
						}
						else if ("success".equalsIgnoreCase(xpp.getName())) { 
							Ln.d("User id registered: " + userAccount);
							String msg = xpp.nextText();
							Ln.d("Success: " + msg);
							// account starts as the id this device sent and is replaced below if
							// the server names a user.
							loginResult = ServiceResult.success(msg);
							loginResult.detail = email;
							loginResult.account = userAccount;
							// The <user> element is optional: if the next tag is anything else or
							// parsing throws, the success already built is returned unchanged.
							try {
								xpp.nextTag();

								if ("user".equalsIgnoreCase(xpp.getName())) {
									loginResult.account = xpp.nextText();
								}
							} catch (Throwable t) {
							}
							return loginResult;
						}
					} catch (XmlPullParserException e) {
						// Unreadable response; try again
					} catch (IOException e) {
						// Failed to read the response; try again
					} finally {
						// Runs on every path, including the return on success.
						connection.disconnect();
					}
				}
				// Reached after three attempts with no <success>.
				Ln.e("Failed to register device in 3 attempts");
				loginResult = ServiceResult.failure(failureMsg);
			}
			catch (Throwable e) {
				// Catches anything thrown outside the per-attempt read, such as while building the
				// URL or creating the parser, and reports the exception message.
				Ln.e(e, "Call to register with Acme failed.");
				loginResult = ServiceResult.failure(e.getMessage());
			}

		}
		else {
			// No active or connecting network, so the call fails at once without contacting the
			// server.
			loginResult = new ServiceResult(false, networkError);
		}

		return loginResult;
	}

	/**
	 * Sends pin unchanged as secure_pin, whereas register first passes it through signRequest.
	 * Returns the server text for <error> or <success>; any other child, unreadable XML or an I/O
	 * error while reading falls through to unregisterError.
	 */
	@Override
	public ServiceResult unregister(String userId, String pin) {
		try{
			
			String urlStr = buildSignedUrl("unregister.php", userId, null, pin);

			Ln.d("Unregister: " + urlStr.substring(0, urlStr.indexOf('?')));
			HttpURLConnection connection = openConnection(urlStr);
			Ln.v("Response Header: " + connection.getHeaderFields());
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setFeature(Xml.FEATURE_RELAXED, true);
			
			try {

				 InputStream is = connection.getInputStream();
                 if ("gzip".equals(connection.getContentEncoding())) {
                         is = new GZIPInputStream(is);

                 }
                 xpp.setInput(new InputStreamReader(new BufferedInputStream(is)));
	
	            // Process the first tag inside the response element
	            xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "response");
	            xpp.nextTag();
	            	
	            if ("error".equalsIgnoreCase(xpp.getName())) {
	            	String errMsg = xpp.nextText();
	                Ln.w("Failed to unregister device: " + errMsg);
	                return ServiceResult.failure(errMsg);
	            }
	            else if ("success".equalsIgnoreCase(xpp.getName())) { 
	            	String msg = xpp.nextText();
	    			Ln.d("Success: " + msg);
	    			return ServiceResult.success(msg);
	            }
				
			} catch (XmlPullParserException e) {
				Ln.e(e);
			} catch (IOException e) {
				Ln.e(e);
			}
			finally {
				// Disconnect now that we are done with the response
				connection.disconnect();
			}
		}
		catch (UnknownHostException e) {
			Ln.e(e);
			return ServiceResult.failure(networkError);
		}
		catch (Throwable t) {
			Ln.e(t);
		}
		return ServiceResult.failure(unregisterError);
	}
	
	/**
	 * Same request and reply handling as unregister, against upgrade.php with the email added;
	 * every outcome other than an explicit <error> or <success> also ends in unregisterError.
	 */
	@Override
	public ServiceResult upgradeAccount(String userId, String email, String pin) {
		try{
			
        	String urlStr = buildSignedUrl("upgrade.php", userId, email, pin);

			Ln.d("Upgrade: " + urlStr.substring(0, urlStr.indexOf('?')));
			HttpURLConnection connection = openConnection(urlStr);
			Ln.v("Response Header: " + connection.getHeaderFields());
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setFeature(Xml.FEATURE_RELAXED, true);
			
			try {

                InputStream is = connection.getInputStream();
                if ("gzip".equals(connection.getContentEncoding())) {
                        is = new GZIPInputStream(is);
                }
                xpp.setInput(new InputStreamReader(new BufferedInputStream(is)));
	
	            // Process the first tag inside the response element
	            xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "response");
	            xpp.nextTag();
	            	
	            if ("error".equalsIgnoreCase(xpp.getName())) {
	            	String errMsg = xpp.nextText();
	                Ln.w("Failed to unregister device: " + errMsg);
	                return ServiceResult.failure(errMsg);
	            }
	            else if ("success".equalsIgnoreCase(xpp.getName())) { 
	            	String msg = xpp.nextText();
	    			Ln.d("Success: " + msg);
	    			return ServiceResult.success(msg);
	            }
				
			} catch (XmlPullParserException e) {
				Ln.e(e);
			} catch (IOException e) {
				Ln.e(e);
			}
			finally {
				// Disconnect now that we are done with the response
				connection.disconnect();
			}			
		}
		catch (UnknownHostException e) {
			Ln.e(e);
			return ServiceResult.failure(networkError);
		}
		catch (Throwable t) {
			Ln.e(t);
		}
		return ServiceResult.failure(unregisterError);
	}

	/**
	 * Posts the card data to the backup server, retrying on server errors and I/O failures.
	 * @return The outcome of the backup
	 */
	@Override
	public ServiceResult uploadCards(String userId, String email, String pin, String plist) {

		// Filled in place across attempts; a later attempt overwrites message, so the final value
		// comes from the last attempt that set one.
		ServiceResult result = new ServiceResult();				

		// retryCount counts failed attempts. After the nth failure, waitBeforeRetry(n-1) sleeps,
		// and the loop continues only while retryCount < 5, so at most five requests are sent; the
		// fifth failure still sleeps before the loop ends.
		int retryCount = 0;
		boolean retry = true;

		try {

			// Built once, before the loop, so every attempt sends the identical signed query.
			String urlStr = buildSignedUrl("backup.php", userId, email, pin);

			Ln.d("Backup: " + urlStr.substring(0, urlStr.indexOf('?')));
			
			do {
				try {
					// The form body is written while the connection is opened; getResponseCode
					// then completes the request.
					HttpURLConnection connection = openPostConnection(urlStr, plist);				
					int response = connection.getResponseCode();
					Ln.d("Response code: " + response);
					
					// Check for internal server error
					if (response == 500 || response == 503) {
						// Retry with exponential backoff
						retry = waitBeforeRetry(retryCount++) && retryCount < 5;
					}
					else {
						// Any status other than 500 or 503 ends the loop here. A status of 400 or
						// above still makes getInputStream throw IOException, which the catch
						// below turns back into a retry.
						retry = false;				

						Ln.v("Response Header: " + connection.getHeaderFields());
						XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
						xpp.setFeature(Xml.FEATURE_RELAXED, true);
						try {

							// The whole body is buffered into a string so it can be logged before
							// the parser reads it.
							StringBuilderWriter buffer = new StringBuilderWriter();
							InputStream is = connection.getInputStream();
							if ("gzip".equals(connection.getContentEncoding())) {
								is = new GZIPInputStream(is);
							}

							IOUtils.copy(new BufferedInputStream(is), buffer);
							Ln.d("Backup Response: " + buffer.toString());						
							xpp.setInput(new StringReader(buffer.toString()));

							// Process the first tag inside the response element
							xpp.nextTag();
							xpp.require(XmlPullParser.START_TAG, null, "response");
							xpp.nextTag();

							// An <error> reply ends the loop with the server text; it is not
							// retried.
							if ("error".equalsIgnoreCase(xpp.getName())) {
								String msg = xpp.nextText();
								Ln.w("Failed to backup: " + msg);
								result.succeeded = false;
								result.message = msg;
							}
							else if ("success".equalsIgnoreCase(xpp.getName())) { 
								String msg = xpp.nextText();
								Ln.d("Success sending backup data: " + msg);
								result.succeeded = true;
								result.message = msg;
								// On success the caller's own userId and email are echoed back,
								// not values taken from the reply.
								result.account = userId;
								result.detail = email;
							}
						} finally {
							connection.disconnect();
						}
					}

				} catch (IOException e) {
					// Covers failures both while connecting and while reading; networkError stays
					// as the message unless a later attempt replaces it.
					Ln.e(e);
					result.message = networkError;

					// Retry with exponential backoff
					retry = waitBeforeRetry(retryCount++) && retryCount < 5;
				}
			} while (retry);
		}
		catch (XmlPullParserException e) {
			// XML errors are not retried: they leave the loop at once with readingCardsError.
			Ln.e(e);
			result.message = readingCardsError;
		} catch (UnsupportedEncodingException e) {
			// Only buildSignedUrl, which runs before the loop, can land here; inside the loop the
			// same exception is an IOException and is retried.
			Ln.e(e);
			result.message = networkError;
		}

		return result;
	}

	/**
	 * Downloads the card data stored on the server, retrying on server errors and I/O failures.
	 * @return The outcome of the download, with the card data on success
	 */
	@Override
	public DownloadResult downloadCards(String userId, String pin) {

		// Same retry loop as uploadCards, but this is a GET to sync.php without email, and the
		// reply carries the card data.
		DownloadResult result = new DownloadResult();				

		int retryCount = 0;
		boolean retry = true;

		try {

			String urlStr = buildSignedUrl("sync.php", userId, null, pin);

			Ln.d("Sync: " + urlStr.substring(0, urlStr.indexOf('?')));

			do {			

				try {				
					HttpURLConnection connection = openConnection(urlStr);
					int response = connection.getResponseCode();
					Ln.d("Response code: " + response);
					// Check for internal server error

					if (response == 500 || response == 503) {
						// Retry with exponential backoff
						retry = waitBeforeRetry(retryCount++) && retryCount < 5;
					}
					else {
						retry = false;				

						Ln.v("Response Header: " + connection.getHeaderFields());
						XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();					
						xpp.setFeature(Xml.FEATURE_RELAXED, true);
						try {

							StringBuilderWriter buffer = new StringBuilderWriter();
							InputStream is = connection.getInputStream();
							if ("gzip".equals(connection.getContentEncoding())) {
								is = new GZIPInputStream(is);
							}

							IOUtils.copy(new BufferedInputStream(is), buffer);
							Ln.d("Sync Response: " + buffer.toString());						
							xpp.setInput(new StringReader(buffer.toString()));

							// Process the first tag inside the response element
							xpp.nextTag();
							xpp.require(XmlPullParser.START_TAG, null, "response");
							xpp.nextTag();

							if ("error".equalsIgnoreCase(xpp.getName())) {
								result.message = xpp.nextText();
								Ln.w("Failed to sync: " + result.message);
							}
							else if ("success".equalsIgnoreCase(xpp.getName())) { 
								Ln.d("Received sync data");
				            	// Spaces are turned back into '+' before decoding, so a base64 '+'
				            	// that arrived as a space decodes to the right bytes; a reply text
				            	// "ab c" is decoded as "ab+c".
				            	String data = xpp.nextText().replace(' ', '+');
				            	// Base64.decode throws IllegalArgumentException on malformed data;
				            	// none of the catches here handle it, so it leaves the method
				            	// after the finally runs.
				            	result.payload = new String(Base64.decode(data, Base64.DEFAULT), "utf-8");
								Ln.d(result.payload);
								result.succeeded = true;
								
								// Parse the optional email string
								try {
									// After nextText the parser sits on </success>, and nextTag
									// moves to the next element; an optional <email> there sets
									// detail. A closing </response> is passed over, and an
									// exception from nextTag is ignored because the payload is
									// already stored.
									xpp.nextTag();
									if (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
								        if (xpp.getEventType() == XmlPullParser.START_TAG && "email".equalsIgnoreCase(xpp.getName())){
											result.detail = xpp.nextText();
								        }
								    }
								} catch (XmlPullParserException ignore) {
								}					            
							}

						} finally {
							connection.disconnect();
						}				
					}

				} catch (IOException e) {
					Ln.e(e);
					result.message = networkError;

					// Retry with exponential backoff
					retry = waitBeforeRetry(retryCount++) && retryCount < 5;
				}
			} while (retry);
		}		
		catch (XmlPullParserException e) {
			Ln.e(e);
			result.message = readingCardsError;
		} catch (UnsupportedEncodingException e) {
			Ln.e(e);
			result.message = networkError;
		}


		return result;
	}	

	/**
	 * @return The card data retrieved from the backup server
	 */
	@Override
	public DownloadResult downloadBackup(String userId, String email, String pin) {

		// Single attempt with no retry; each failure is mapped to a message by the catches below,
		// and the partly filled result is returned.
		DownloadResult result = new DownloadResult();

		try{
        	String urlStr = buildSignedUrl("restore.php", userId, email, pin);

			Ln.d("Restore: " + urlStr.substring(0, urlStr.indexOf('?')));
			HttpURLConnection connection = openConnection(urlStr);
			Ln.v("Response Header: " + connection.getHeaderFields());
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();

			xpp.setFeature(Xml.FEATURE_RELAXED, true);

			InputStream is = connection.getInputStream();
			if ("gzip".equals(connection.getContentEncoding())) {
				is = new GZIPInputStream(is);

			}
			xpp.setInput(new InputStreamReader(new BufferedInputStream(is)));

			try {
	            // Process the first tag inside the response element
	            xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "response");
	            xpp.nextTag();
	            	
	            if ("error".equalsIgnoreCase(xpp.getName())) {
	                result.message = xpp.nextText();
	                Ln.w("Failed to restore: " + result.message);
	            }
	            else if ("success".equalsIgnoreCase(xpp.getName())) { 
	            	// account and detail default to the caller's values; a following <user>
	            	// element replaces account.
	            	result.account = userId;
	            	result.detail = email;
	                Ln.d("Received restore data");
	            	// Same '+' restoration before decoding as in downloadCards.
	            	String data = xpp.nextText().replace(' ', '+');
	            	result.payload = new String(Base64.decode(data, Base64.DEFAULT), "utf-8");
	                result.succeeded = true;
	            	
	                // Parse the optional user string
	                try {
	                	xpp.nextTag();
	                	if (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
		            		if (xpp.getEventType() == XmlPullParser.START_TAG && "user".equalsIgnoreCase(xpp.getName())) {
		            			result.account = xpp.nextText();
		            		}
		            	}
	                } catch (XmlPullParserException ignore) {
	                	
	                }
	            }
			} finally {
				connection.disconnect();
			}
		}
		catch (UnknownHostException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (HttpHostConnectException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (IllegalArgumentException e) {
			// Base64.decode throws this on malformed card data, before succeeded is set to true;
			// no message is stored.
			Ln.e(e);
		}
		catch (UnsupportedEncodingException e) {
			Ln.e(e);
		}
		catch (ClientProtocolException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (IOException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (XmlPullParserException e) {
			Ln.e(e);
			result.message = readingCardsError;
		}

		return result;
	}
	
	/**
	 * Looks up cards by pin alone. The user_id sent is getSessionKey(pin), and the pin goes out as
	 * plain pin rather than secure_pin. <success> is tested first, and its optional children are
	 * read only in the order user, then email.
	 */
	@Override
	public FetchResult fetchCards(String pin) {

		FetchResult result = new FetchResult();

		try{
        	String urlStr = buildUrl("rescue.php", getSessionKey(pin), null, pin, false);

			Ln.d("Rescue: " + urlStr.substring(0, urlStr.indexOf('?')));
			HttpURLConnection connection = openConnection(urlStr);
			Ln.v("Response Header: " + connection.getHeaderFields());
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			
			 xpp.setFeature(Xml.FEATURE_RELAXED, true);
			 
			 InputStream is = connection.getInputStream();
             if ("gzip".equals(connection.getContentEncoding())) {
                     is = new GZIPInputStream(is);

             }
             xpp.setInput(new InputStreamReader(new BufferedInputStream(is)));
			
			try {
	            // Process the first tag inside the response element
	            xpp.nextTag();
	            xpp.require(XmlPullParser.START_TAG, null, "response");
	            xpp.nextTag();
	            	
	            if ("success".equalsIgnoreCase(xpp.getName())) { 
	                Ln.d("Received restore data");
	            	String data = xpp.nextText();
	            	result.payload = new String(Base64.decode(data, Base64.DEFAULT), "utf-8");
	                result.succeeded = true;
	            	
	                // Parse the optional user string
	                xpp.nextTag();
	            	// Each optional element is consumed with nextTag so the next check sees the
	            	// following element; an <email> that comes before <user> leaves the user
	            	// unread.
	            	if ("user".equalsIgnoreCase(xpp.getName())) {
	            		result.account = xpp.nextText();
		                xpp.nextTag();
	            	}
	                // Parse the optional email string
	            	if ("email".equalsIgnoreCase(xpp.getName())) {
	            		result.detail = xpp.nextText();
		                xpp.nextTag();
	            	}
	            }
	            else if ("error".equalsIgnoreCase(xpp.getName())) { 
	                result.message = xpp.nextText();
	                Ln.w("Failed to restore: " + result.message);
	            }
			} finally {
				connection.disconnect();
			}
		} catch (UnknownHostException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (HttpHostConnectException e) {
			Ln.e(e);
			result.message = networkError;
		} catch (UnsupportedEncodingException e) {
			Ln.e(e);
		}
		catch (ClientProtocolException e) {
			Ln.e(e);
		}
		catch (IOException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (XmlPullParserException e) {
			Ln.e(e);
			result.message = readingCardsError;
		}
		catch (IllegalArgumentException e) {
			Ln.e(e);
		}

		return result;
	}

	/**
	 * Sends no pin and no email. Success means only that the first child of <response> is
	 * <status>, whose contents are never read.
	 */
	@Override
	public ServiceResult updateUser(String userId) {
		ServiceResult result = new ServiceResult();

		try{

            if(userId == null) userId = "0";
			String urlStr = buildUrl("user.php", userId, null, null, false);


			// Unlike the other calls, this logs the full URL, query included.
			Ln.d("User: " + urlStr.toString());
			HttpURLConnection connection = openConnection(urlStr);
			Ln.v("Response Header: " + connection.getHeaderFields());
			// getHeaderField sends the request if it has not gone out yet. The returned identities
			// are stored before the body is read, so they appear in the header of the next
			// request.
			applyReturnedHeader(connection.getHeaderField("X-CardStar-id"));

			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			
			xpp.setFeature(Xml.FEATURE_RELAXED, true);

			InputStream is = connection.getInputStream();
            if ("gzip".equals(connection.getContentEncoding())) {
                    is = new GZIPInputStream(is);
            }
            xpp.setInput(new InputStreamReader(new BufferedInputStream(is)));
			
			try {

				// Process the first tag inside the response element
				xpp.nextTag();
				Ln.v("Tag:" + xpp.getEventType() + " name:" + xpp.getName());
				xpp.require(XmlPullParser.START_TAG, null, "response");

				xpp.nextTag();

				if ("status".equalsIgnoreCase(xpp.getName())) { 
					result.succeeded = true;
				}
			} finally {
				connection.disconnect();
			}
		} catch (UnknownHostException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (HttpHostConnectException e) {
			Ln.e(e);
			result.message = networkError;
		} catch (UnsupportedEncodingException e) {
			Ln.e(e);
		}
		catch (ClientProtocolException e) {
			Ln.e(e);
		}
		catch (IOException e) {
			Ln.e(e);
			result.message = networkError;
		}
		catch (XmlPullParserException e) {
			Ln.e(e);
		}
		catch (IllegalArgumentException e) {
			Ln.e(e);
		}

		return result;
	}

	
	/**
	 * A difference of 123456789 ms gives "000123456789". %012d only pads, so a difference with
	 * more than 12 digits makes a longer id. Returns null if the reference string fails to parse.
	 */
	public String generateAccountId() {
		String userAccount = null;
		
		try {
			// Generate an identifier from the number of milliseconds since Jul. 1, 2010,
			// zero-padded to a total of 12 digits.
			Date create = new Date();
			long createTime = IsoDateUtils.parseMillis("2010-07-01T00:00:00-0400");
			userAccount = String.format(Locale.US, "%012d", create.getTime() - createTime);
		} catch (ParseException e) {
			Ln.e(e);
		}
		return userAccount;
	}
		

	@Override
	public String getSessionKey(String secret) {		
		
		// Deterministic: the same secret always gives the same 32 lowercase hex characters, which
		// fetchCards sends as user_id.
		String sessionKey = md5Hex("SESSION_SALT_PREFIX" + secret + "SESSION_SALT_SUFFIX");
		return sessionKey;
	}
	
	@Override
	public String signRequest(String userAccount, String pin) {		
		
		// Base 10 with the account as key: the pin must be decimal digits only, or the result is
		// null; the output has the pin's length.
		String secrets = transcode(pin, userAccount, 10, false);
		return secrets;
	}
	
	@Override
	public String encryptSecureNumber(String merchant, String number) {

		// The number's bytes in the platform charset are turned into hex digits first, because
		// transcode in base 16 accepts only 0-9 and a-f.
		String encoded = new String(StringUtils.toHex(number.getBytes()));		
		String encrypted = transcode(encoded, merchant, 16, false);
		
		return encrypted;
	}

	@Override
	public String decryptSecureNumber(String merchant, String encrypted) {

		String decoded = "";
		try {
			// Reverses encryptSecureNumber with the B tables and the same merchant key. A non-hex
			// character gives null digits and an empty result, as does a CodecException from
			// fromHex; a null encrypted string still throws IllegalArgumentException from
			// transcode.
			String digits = transcode(encrypted, merchant, 16, true);
			if (digits != null) {
				decoded = new String(StringUtils.fromHex(digits.toCharArray()));
			}
		} catch (CodecException e) {		
		}
		return decoded;
	}
	
	/**
	 * Sleeps a random time in [0, 100·4^retryCount) ms: up to 100 ms for 0, 400 for 1, 1600 for 2,
	 * 6400 for 3 and 25600 for 4. At 5 or more it returns true at once without sleeping. It
	 * returns false only when the sleep is interrupted, which stops the caller's loop.
	 */
	private boolean waitBeforeRetry(int retryCount) {
		// Retry with exponential backoff
		if (retryCount < 5) {
			long i = (long)(Math.random() * (Math.pow(4.0, retryCount) * 100.0));
			
			Ln.d("Retrying in " + i + "ms");
			
			try {
				Thread.sleep(i);
			} catch (InterruptedException e1) {
				Ln.e("Fallback delay interrupted");
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a request URL with query parameters required to authenticate the user against the server
	 * @param command
	 * @param userAccount
	 * @param email
	 * @param pin Sent as the secure_pin parameter
	 * @return String representation of the URL
	 * @throws UnsupportedEncodingException 
	 */
	private String buildSignedUrl(final String command, final String userAccount,
			final String email, final String pin) throws UnsupportedEncodingException {
		return buildUrl(command, userAccount, email, pin, true);
	}
	
	/**
	 * Concatenates baseUrl, the command name and the query string. The last flag picks the
	 * parameter name for the pin: true gives secure_pin and false gives pin. The builder capacity
	 * is only a starting size.
	 */
	private String buildUrl(final String command, final String userAccount,
			final String email, final String pin, boolean truePasswordFalsePinString) throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder(baseUrl.length() + 40);
		url.append(baseUrl)
				.append(command)
				.append(buildQueryString(userAccount, email, pin, deviceIdProvider.getInstallationId(), truePasswordFalsePinString));

		return url.toString();
	}

	/**
	 * Only configures the request; nothing is sent until the caller asks for headers, a status or
	 * the stream. Both timeouts are 2000 ms.
	 */
	private HttpURLConnection openConnection(String sUrl) throws IOException {		
		configureKeepAlive();
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(2000);
		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		// Asks for an uncompressed body; callers still unwrap gzip if the server sends it anyway.
		conn.setRequestProperty("Accept-Encoding", "identity");
		String clientIdentity = buildClientHeader();
		// Rebuilt for each request from identityStore and settings, so identities saved by
		// updateUser apply to the next call.
		conn.setRequestProperty("X-CardStar-id", clientIdentity);
		
		return conn;
	}

	/**
	 * Unlike openConnection, this writes the request body before returning, so the request is
	 * already under way when the caller reads the status.
	 */
	private HttpURLConnection openPostConnection(String sUrl, String postData) throws IOException {
		configureKeepAlive();
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(2000);
		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		conn.setDoOutput(true);
		// A chunk length of 0 selects the default chunk size, so the body is streamed rather than
		// buffered to compute Content-Length.
		conn.setChunkedStreamingMode(0);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Accept-Encoding", "identity");
		String clientIdentity = buildClientHeader();
		conn.setRequestProperty("X-CardStar-id", clientIdentity);
		
		// Send the plist as a URL-encoded base64 form field
		StringBuilder sb = new StringBuilder(postData.length() * 2);
		// Body is "&plist=" plus the URL-encoded base64 of the UTF-8 plist. Base64.DEFAULT wraps
		// lines, and URLEncoder turns those newlines into %0A and '+' and '/' into %2B and %2F.
		sb.append("&").append("plist").append("=");
		sb.append(URLEncoder.encode(Base64.encodeToString(postData.getBytes("utf-8"), Base64.DEFAULT), "utf-8"));
		// Writing through getOutputStream is the step that connects and sends the form.
		IOUtils.copy(new StringReader(sb.toString()), conn.getOutputStream());

		return conn;
	}
	
	/**
	 * Produces "key value" pairs joined by commas, in the iteration order of the map identityStore
	 * returns. Missing udid, deviceid and backupid all default to the installation id, and ccid
	 * and email are added only when settings hold them. The defaults are put into that same
	 * returned map.
	 */
	private String buildClientHeader() {
		StringBuilder idString = new StringBuilder();
		Map<String, Object> id = identityStore.getIdentities();
		if (!id.containsKey("udid")) {
			id.put("udid", deviceIdProvider.getInstallationId());
		}
		if (!id.containsKey("deviceid")) {
			id.put("deviceid", deviceIdProvider.getInstallationId());
		}
		if (!id.containsKey("backupid")) {
			id.put("backupid", deviceIdProvider.getInstallationId());
		}
		if (!id.containsKey("ccid") && settings.hasConnectUserId()) {
			String userId = settings.getConnectUserId();
			id.put("ccid", userId);
		}
		if (!id.containsKey("email") && settings.hasConnectUserEmail()) {
			String email = settings.getConnectUserEmail();
			id.put("email", email);
		}
		
		Iterator<String> it = id.keySet().iterator();
		
		while (it.hasNext()) {
			if (idString.length() > 0) {
				idString.append(",");
			}
			String key = it.next();
			idString.append(key);
			idString.append(' ');
			// Values are not escaped, so the format reads back correctly in applyReturnedHeader
			// only when no key or value contains a comma or a space.
			idString.append(id.get(key));
		}
		String clientIdentity = idString.toString();
		Ln.d("Created header: " + clientIdentity);
		
		return clientIdentity;
	}
	
	/**
	 * Parses the "key value,key value" format and stores each pair with putIdentity. Every field
	 * must contain a space, or keyValuePair[1] throws ArrayIndexOutOfBoundsException; a value with
	 * a further space keeps only its first word. Empty or null input stores nothing.
	 */
	private void applyReturnedHeader(String clientIdentity) {
		if (!TextUtils.isEmpty(clientIdentity)) {
			Ln.d("Returned header: " + clientIdentity);
			
			String[] identityFields = clientIdentity.split(",");
			for (int i=0; i<identityFields.length; i++) {
				String[] keyValuePair = identityFields[i].split(" ");
				String key = keyValuePair[0];
				identityStore.putIdentity(key, keyValuePair[1]);
			}
		}
	}

	/**
	 * Before Froyo, turns off HTTP keep-alive through a process-wide system property, which then
	 * holds for every later connection in the app; newer versions leave the property alone.
	 */
	private void configureKeepAlive() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	

	/**
	 * The TreeMap orders keys alphabetically for both the signature and the URL: auth, client,
	 * email, pin, platform, secure_device, secure_pin, user_id, v.
	 */
	private String buildQueryString(String userAccount, String email,
			String secrets, String deviceId, boolean truePasswordFalsePinString) throws UnsupportedEncodingException {
		TreeMap<String, String> params = new TreeMap<String, String>();

		// The starting auth value only feeds the hash computed by signParams and is then replaced,
		// so it never appears in the URL.
		String secretKey = transcode("AUTH_SEED", "YOUR_AUTH_KEY", 16, true);
		params.put("auth", secretKey);
		params.put("client", "YOUR_CLIENT_ID");
		params.put("platform", "android");

		// The installation id is transcoded in base 16 with an MD5 hex string as key; it must
		// consist of 0-9 and a-f, or secure_device becomes null.
		String secureDevice = transcode(deviceId,
				md5Hex("DEVICE_SALT"), 16,
				false);
		
		params.put("secure_device", secureDevice);
		
		if (secrets != null) {
			if (truePasswordFalsePinString) {
				params.put("secure_pin", secrets);
			}
			else {
				params.put("pin", secrets);
			}
		}
		params.put("v", CardStarApplication.getShortVersion());
		
		// An empty or null account is sent as user_id 0.
		if (TextUtils.isEmpty(userAccount)) {
			params.put("user_id", "0");
		}
		else {
			params.put("user_id", userAccount);
		}

		if (!TextUtils.isEmpty(email)) {
			// Email is carried as URL-safe base64 with no line wraps.
			params.put("email", Base64.encodeToString(email.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP));
		}
		
		// Replace the auth parameter with a hash of every parameter_name=parameter_value pair
		// in alphabetical order, including the initial auth value.
		String authHash = signParams(params);
		params.put("auth", authHash);

		// Only the URL copy of email is percent-encoded, and only after signing: the hash covers
		// the raw base64 text, so padding '=' is hashed as '=' but sent as %3D.
		if (!TextUtils.isEmpty(email)) {
			params.put("email", Uri.encode(Base64.encodeToString(email.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP)));
		}
		
		StringBuilder url = new StringBuilder();
		
		url.append('?');
		
		// Values other than email are appended without URL encoding.
		for (String key : params.keySet()) {
			if (url.length() > 1) {
				url.append('&');
			}
			url.append(key);
			url.append('=');
			url.append(params.get(key));
		}		
		return url.toString();
	}
	
	/**
	 * Concatenates key=value for every entry in key order, with no separator between pairs, and
	 * returns its MD5 hex; {a=1, b=2} is hashed as "a=1b=2".
	 */
	private String signParams(TreeMap<String, String> params) {
		StringBuilder url = new StringBuilder();
		
		for (String key : params.keySet()) {
			url.append(key);
			url.append('=');
			url.append(params.get(key));
		}
		String md5Hash = md5Hex(url.toString());
		return md5Hash;
	}


	/**
	 * Obfuscation by table lookup.  
	 * Two table sets are provided, A and B; B reverses A.
	 * @param inString A string of digits in the given base (lowercase letters for hex)
	 * @param keyString Any non-null non-empty string
	 * @param base The number base, either 16 or 10.
	 * @param toUnicode If true, the B tables are used instead of the A tables
	 * @return numeric string of decimal or hexadecimal digits, or null if the input can't be transcoded
	 */
	private String transcode(String inString, String keyString, int base, boolean toUnicode) {
		
	    if (inString == null) 
	        throw new IllegalArgumentException("parameter 1 is null");
	    
	    if (keyString == null)  
	        throw new IllegalArgumentException("parameter 2 is null");
	    
	    String ret = null;
	    // Empty input, an empty key or a non-positive base gives null rather than an empty string.
	    if ((base > 0) && (inString.length() > 0) && (keyString.length() > 0)) {
	    	StringBuffer retBuffer = new StringBuffer(inString.length());
	    	// The starting row is the sum of the key's char codes modulo base; for the key "ab"
	    	// that is 97 + 98 = 195, giving row 5 in base 10 and row 3 in base 16.
	    	int key = 0;
	    	for (int i = 0; i < keyString.length(); i++) {
	    		key += keyString.charAt(i);
	    	}
	    	key = key % base;
	    	for (int i = 0; i < inString.length(); i++) {
	    		int c = inString.charAt(i);
	    		// Maps '0'-'9' to 0-9 and 'a'-'f' to 10-15; uppercase letters give 17 and above
	    		// ('A' gives 17), so they fail the range check in both bases.
	    		if (c >= 'a') {
	    			c -= 97;
	    			c += 10;
	    		}
	    		else {
	    			c -= 48;
	    		}
	    		// Any character outside the base, such as 'a' in base 10, makes the whole call
	    		// return null.
	    		if ((c < 0) || (c >= base)) {
	    			return null;
	    		}
	    		
	    		// Both directions step through the rows with the same key sequence, so
	    		// decryptSecureNumber recovers the input only with the same merchant key.
	    		if (toUnicode) {
	    			if (base == 10) {
	    				retBuffer.append(digitTablesB[key].charAt(c));
	    			}
	    			else if (base == 16) {
	    				retBuffer.append(hexTablesB[key].charAt(c));
	    			}
	    		}
	    		else {
	    			if (base == 10) {
	    				retBuffer.append(digitTablesA[key].charAt(c));
	    			}
	    			else if (base == 16) {
	    				retBuffer.append(hexTablesA[key].charAt(c));
	    			}
	    		}
	    		// The row advances by one per character and wraps at base: starting at row 5 in
	    		// base 10, five characters use rows 5 to 9 and the sixth wraps to row 0.
	    		key++;
	    		if (key == base) {
	    			key = 0;
	    		}
	    	}
	    	// For base 10 or 16 the output has exactly one character per input character.
	    	ret = retBuffer.toString();
	    }
	    return ret;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, two per byte; the byte 0x0a gives "a" from toHexString and is padded to "0a". If
	 * MD5 is unavailable the result is an empty string.
	 */
	private static String md5Hex (String message) {	    
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest md =
				MessageDigest.getInstance("MD5");
			md.reset();
			md.update(message.getBytes());
			byte[] digest = md.digest();

			for (int i = 0; i < digest.length; i++) {

				String s = Integer.toHexString(digest[i] & 0xFF);
				if (s.length() == 1) {
					hexString.append("0").append(s);
				}
				else {
					hexString.append(s);
				}
			}


		} catch (NoSuchAlgorithmException nsae) {
		}
		return hexString.toString();
	}

	/**
	 * Indexed by the rolling row from transcode, so it needs one row for each possible row value
	 * (10), each with one output character per digit value.
	 */
	private static final String[] digitTablesA = {
		"0123456789", "0123456789", "0123456789", "0123456789", 
		"0123456789", "0123456789", "0123456789", "0123456789", "0123456789", "0123456789"
	};

	/**
	 * Row i must invert digitTablesA row i, so an edit to one table needs the matching edit to the
	 * other.
	 */
	private static final String[] digitTablesB = {
		"0123456789", "0123456789", "0123456789", "0123456789", "0123456789", "0123456789", "0123456789", "0123456789",
		"0123456789", "0123456789"
	};

	/**
	 * Sixteen rows of sixteen characters, indexed like digitTablesA but for base 16. Outputs must
	 * stay within 0-9 and a-f so decryptSecureNumber can transcode them back.
	 */
	private static final String[] hexTablesA = {
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
	};

	/**
	 * Must invert hexTablesA row by row for decryptSecureNumber to recover the hex it started
	 * from.
	 */
	private static final String[] hexTablesB = {
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
		"0123456789abcdef", "0123456789abcdef", "0123456789abcdef", "0123456789abcdef",
	};
}
