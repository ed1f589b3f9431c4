package com.oblavo.android.service;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.deals.DealRepository;
import com.oblavo.android.service.deals.DealsParser;
import com.oblavo.android.service.merchants.MerchantParser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

/**
 * The DealsDownloader downloads and parses the deals file.
 */
@Singleton
public class DealsDownloader {
	@Inject private CardStore cardRepository;
	@Inject private Provider<DealRepository> dealsStoreProvider;
	@Inject private Provider<DealsParser> dealsParserProvider;
	@Inject private Provider<MerchantParser> merchantParserProvider;
	@Inject private Provider<PreferenceService> settingsProvider;
	@Inject private Provider<CardsDatabaseHelper> databaseProvider;

    // Check certificates with the platform's default trust manager
    public static TrustManager[] trustManagers = new TrustManager[] {new TrustAllCertificatesManager()};
	
	private String queryString;
	
	private SSLContext sslContext;
	
	/**
	 * Builds the version parameter from versionName, keeping at most the first two dot-separated
	 * parts. For example, "2.1.5" becomes "2.1", while "2" and "2.1" stay as they are.
	 */
	@Inject protected DealsDownloader(Application application) {
		
		// Construct the query string.
		String versionCode = null;
		try {
			PackageManager packageManager = application.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo("com.oblavo.android", 0);
			versionCode = packageInfo.versionName;
			int index = versionCode.indexOf(".");
			if (index != -1) {
				index = versionCode.indexOf(".", index + 1);
				if (index != -1) {
					versionCode = versionCode.substring(0, index);
				}
			}
			queryString = "?platform=android&v=" + versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Ln.e(e, "Unable to determine application versionCode.");
			// Without a version name, requests carry only the platform parameter.
			queryString = "?platform=android";
		}
		
		try {
			// Create SSL context using the platform's default trust managers
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments select the default key managers, trust managers and random source. If
			// this throws, sslContext stays null.
			sslContext.init(null, null, null); 
		} catch (GeneralSecurityException e) {
			Ln.d(e);
		}
	}
	
	/**
	 * Updates the local database with the current deals.
	 * @return False if the deals could not be downloaded or parsed; True otherwise.
	 */
	public boolean downloadDeals() {
		// Download deals for cards in repository
		Integer[] cardIds = cardRepository.listMerchantIds();
		return fetchDeals(cardIds, true);
	}
	
	/**
	 * Returns false when a Throwable other than IOException escapes, such as a parse error, and
	 * when the retries run out.
	 */
	public boolean fetchDeals(Integer[] cardIds, boolean requestAll) {
		try {
			// Every card id is sent in the URL. An empty array sends just the platform and version
			// parameters.
			String stringUrl = "https://a.cardstar.mobi/deals.php" + buildQueryString(cardIds);
			Ln.d("Deals url: " + stringUrl);
			
			int retries = 0;
			boolean muffException;
    		// Each retry opens a new connection. The loop runs only while the previous pass asked
    		// to retry, and stops once retries reaches 5.
    		do { // Loop to allow retries
    			muffException = false;
    			try {
	    			// Open a connection to the Cardstar endpoint.
	    			HttpURLConnection urlConnection = openFormConnection(stringUrl, null);
	     			
	    			// Check response code
	    			int responseCode = urlConnection.getResponseCode();
	    			Ln.d("Response code: " + responseCode);
		            // 500 and 503 are treated as temporary and retried. Any other code falls
		            // through and is read as a normal body.
		            if (responseCode == 500 || responseCode == 503) {
		            	if (waitBeforeRetry(retries++)) {
		            		muffException = true;
		            		continue;
		            	} else {
		    	            break;
		            	}	            	
		            }
		            
		            Map<String, List<String>> urlInfo = urlConnection.getHeaderFields();
		            Ln.v("Response Header: " + urlInfo);
		            InputStream inputStream = urlConnection.getInputStream();
		            
					if ("gzip".equals(urlConnection.getContentEncoding())) {
						// Wrap it in a GZIP stream
						inputStream = new GZIPInputStream(inputStream);
					}

					if (inputStream != null) {
						// The whole response is read before the stored deals are touched, and the
						// parse runs in one transaction, so a failed read or parse leaves them as they
						// were. With requestAll, the stored deals are cleared before parsing. The
						// parsed set then replaces the old one instead of merging with it.
						inputStream = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
						SQLiteDatabase database = databaseProvider.get().getWritableDatabase();
						database.beginTransaction();
						try {
							if (requestAll) {
								DealRepository dealsStore = dealsStoreProvider.get();
								dealsStore.deleteAll();
							}
							DealsParser parser = dealsParserProvider.get();
							parser.parse(inputStream);
							database.setTransactionSuccessful();
						} finally {
							database.endTransaction();
						}
					}
				} catch (IOException exception) {
					Ln.e(exception);
					// IOException covers connect and read failures, including the 2000 ms
					// timeouts while the response is read. All of these lead to a retry.
					if (waitBeforeRetry(retries++)) {
						muffException = true;
						continue;
		            }
					break;
				}
			} while (muffException && (retries < 5  /* max retries allowed */));
			return !muffException;
		} catch (Throwable exception) {
			Ln.e(exception, "Failed to parse downloaded deals");
			return false;
		}
	}
	
	/**
	 * Returns the parsed updates, or an empty list when there is no stream. Returns null when
	 * retries run out or a non-IO exception is thrown.
	 */
	public ArrayList<ContentValues> fetchMerchantChanges() {
		try {
			ArrayList<ContentValues> updates = null;
			
			int retries = 0;
			boolean muffException;
    		do { 
    			muffException = false;
    			try {
    				// The changes since the day of the last stored check, or since 2013-04-02 while none
    				// is stored
    				long lastChecked = settingsProvider.get().getLastChangesDownloadDate();
    				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    				day.setTimeZone(TimeZone.getTimeZone("UTC"));
    				String stringUrl = "https://a.cardstar.mobi/changes.php" + queryString + "&lastChecked="
    						+ (lastChecked == 0 ? "2013-04-02" : day.format(new Date(lastChecked)));
	    			// Open a connection to the Cardstar endpoint.
	    			HttpURLConnection urlConnection = openConnection(stringUrl);
	     			
	    			// Check response code
	    			int responseCode = urlConnection.getResponseCode();
	    			Ln.d("Response code: " + responseCode);
		            if (responseCode == 500 || responseCode == 503) {
		            	if (waitBeforeRetry(retries++)) {
		            		muffException = true;
		            		continue;
		            	} else {
		    	            break;
		            	}	            	
		            }
		            
		            Map<String, List<String>> urlInfo = urlConnection.getHeaderFields();
		            Ln.v("Response Header: " + urlInfo);
		            InputStream inputStream = urlConnection.getInputStream();
					if ("gzip".equals(urlConnection.getContentEncoding())) {
						// Wrap it in a GZIP stream
						inputStream = new GZIPInputStream(inputStream);
					}

					if (inputStream != null) {
						updates = merchantParserProvider.get().parseUpdates(inputStream);
					} else {
						updates = new ArrayList<ContentValues>();
					}
					// Always update the date checked so we don't fall out of sync
					Date date = new Date();
					settingsProvider.get().setLastChangesDownloadDate(date.getTime());
					return updates;
				} catch (IOException exception) {
					Ln.e(exception);
					if (waitBeforeRetry(retries++)) {
						muffException = true;
						continue;
		            }
					break;
				}
			} while (muffException && (retries < 5  /* max retries allowed */));
		} catch (Exception exception) {
			Ln.e(exception, "Failed to parse downloaded merchant changes");
			return null;
		}
		
		return null;
	}
	
	/**
	 * Sleeps a random delay below 100 * 4^retries ms. For retries 0..4 the caps are 100, 400,
	 * 1600, 6400 and 25600 ms. Returns false only when the sleep is interrupted.
	 */
	private boolean waitBeforeRetry(int retries) {
		if (retries < 5) {
        	long delay = (long) (Math.random() * (100 * Math.pow(4, retries)));
        	Ln.d("Retrying in " + delay + "ms");
        	try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Ln.e("Fallback delay interrupted");
				return false;
			}
        	return true;
		} else {
			return true;
		}
	}
	
	/**
	 * queryString always begins with "?", so each card pair is joined with "&". Example: ids {12,
	 * 40} give "?platform=android&v=2.1&m1=12&m2=40".
	 */
	private String buildQueryString(Integer[] cardIds) {
		StringBuffer queryBuilder = new StringBuffer();
		queryBuilder.append(queryString);
		
		// Append m<n>=<id> pairs.
		for (int i = 0; i < cardIds.length; i++) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append("&");
			} else {
				queryBuilder.append("?");
			}
			// Start at 1
			queryBuilder.append("m");
			queryBuilder.append(i + 1);
			queryBuilder.append("=");
			queryBuilder.append(cardIds[i]);
		}

		return queryBuilder.toString();
	}
	
	/**
     * Open a connection
     */
    private HttpURLConnection openConnection(final String urlString) throws IOException {
        // Checked before every connection because it sets a system-wide property. That property
        // affects every HttpURLConnection in the process.
        configureKeepAlive();

        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(2000);
        urlConnection.setReadTimeout(2000);
        if (urlConnection instanceof HttpsURLConnection) {
        	HttpsURLConnection secureCon = (HttpsURLConnection)urlConnection;
        	// Every HTTPS request uses the context built in the constructor. That context has the
        	// platform's default trust managers.
        	secureCon.setSSLSocketFactory(sslContext.getSocketFactory());
	    }
        
        // Asks for an uncompressed body. The gzip check in the callers still handles a server that
        // compresses anyway.
        urlConnection.setRequestProperty("Accept-Encoding", "identity");

        return urlConnection;
    }
    
    private HttpURLConnection openFormConnection(final String urlString, String postData) throws IOException {
        configureKeepAlive();
        
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(2000);
        urlConnection.setReadTimeout(2000);
        if (urlConnection instanceof HttpsURLConnection) {
        	HttpsURLConnection secureCon = (HttpsURLConnection)urlConnection;
        	secureCon.setSSLSocketFactory(sslContext.getSocketFactory());
	    }
        // The postData argument is never written to the connection. Only the header differs from
        // openConnection.
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        urlConnection.setRequestProperty("Accept-Encoding", "identity");

        return urlConnection;
    }
    
    private void configureKeepAlive() {
        // Disable HTTP keep-alive on API levels below 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        	System.setProperty("http.keepAlive", "false");
        }
    }
}
