/*
 * Runs one HttpClientRequest over HttpURLConnection and turns the response body into a T with a
 * caller-supplied ResponseParser. executeRequest loops over doExecuteRequest. Each attempt opens a
 * fresh connection, applies timeouts, headers, authorization and body, and turns a 301, 302 or 303
 * into an HttpRedirectException carrying the resolved Location. The loop passes that URL to
 * request.setUrl, which can drop credentials on a host change. The request is therefore changed in
 * place and ends holding the last URL tried. With debug logging on, the request data and the
 * parsed result are logged in 512-character chunks.
 */
package com.telvovia.commonlib.net.http;

import android.text.TextUtils;
import android.util.Base64;

import com.telvovia.commonlib.utils.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient<T> {

	public static final int REDIRECTS_LIMIT = 5;

	public interface ResponseParser<T> {
		T parseHttpClientResponse(final InputStream inputStream) throws Exception;
	}

	private static final Log.Logger LOGGER = new Log.Logger(HttpClient.class);

	public T executeRequest(final HttpClientRequest request, final ResponseParser<T> parser) throws Exception {	
		if (Log.isLoggingEnabled(3)) {
			LOGGER.d("Executing request: " + request.toString());
			logRequestData(request.getId(), request.getData());
		}
        // The check runs before the increment, so redirects one to six are followed and the
        // seventh throws; a REDIRECTS_LIMIT of 5 thus permits six hops.
        int redirectsCount = 0;
        for (;;) {
            try {
                return doExecuteRequest(request, parser);
            } catch(final HttpRedirectException e) {
                if (redirectsCount++ > REDIRECTS_LIMIT) {
                    throw new IOException("Too many redirects");
                }
                request.setUrl(e.getUrl());
            } catch(final InterruptedException e) {
                // Interruption is rethrown without the error log below.
                throw e;
            } catch (final Exception e) {
                LOGGER.e("Failed to execute request [" + request.getId() + "], [" + e + "]");
                throw e;
            }
        }
	}

	private T doExecuteRequest(final HttpClientRequest request, final ResponseParser<T> parser) throws Exception {
				
		final HttpURLConnection urlConnection = (HttpURLConnection)new URL(request.getUrl()).openConnection();
		try {
            urlConnection.setConnectTimeout(request.getConnectionTimeout());
			urlConnection.setReadTimeout(request.getSocketTimeout());
			urlConnection.setUseCaches (false);
			// Output is enabled only when there is a body to write further down.
			urlConnection.setDoOutput((null != request.getData()));
            urlConnection.setDoInput(true);
			urlConnection.setRequestMethod(request.getMethod());
            // Caller headers are set first, so an Authorization header among them is replaced by
            // either block below.
            for (final Map.Entry<String, String> entry:  request.getHeaders().entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

			// A token is used only with a non-empty auth type; the header value is authType, a
			// space, then the token.
			if (!TextUtils.isEmpty(request.getAuthType()) && !TextUtils.isEmpty(request.getAuthToken())) {
				urlConnection.setRequestProperty("Authorization", getAuthorizationString(request.getAuthType(), request.getAuthToken()));
			}

			// When a user name and password are also set, this block runs after the token block
			// and its value replaces the token header.
			if (!TextUtils.isEmpty(request.getAuthType()) && !TextUtils.isEmpty(request.getUserName()) && !TextUtils.isEmpty(request.getUserPwd())) {
				urlConnection.setRequestProperty("Authorization", getAuthorizationString(request.getAuthType(), request.getUserName(), request.getUserPwd()));
			}

			if (null != request.getData()) {
                final OutputStream outputStream = urlConnection.getOutputStream();
                try {
                    // The body is encoded as UTF-8 regardless of any Content-Type header.
                    final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(request.getData());
                    writer.flush();
                    writer.close();
                    outputStream.close();
                } finally {
                    try {
                        outputStream.close();
                    } catch (final Exception e) {
                    }
                }
			}

			final int responseCode = urlConnection.getResponseCode();
            // Only 301, 302 and 303 are followed. Location is resolved against the connection's
            // current URL, so a relative "/next" keeps the scheme and host.
            switch(responseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    final String location = urlConnection.getHeaderField("Location");
                    if (null == location) {
                        throw new IOException("HTTP response code:" + responseCode + " without Location");
                    }
                    throw new HttpRedirectException(new URL(urlConnection.getURL(), location).toString());
            }
			// With validation on, any code other than 200 fails, including 201 and 204; with it
			// off, the parser also receives bodies of other codes.
			if ((responseCode != HttpURLConnection.HTTP_OK) && request.getResponseCodeValidation()) {
				throw new IOException("HTTP response code:" + responseCode);
			}
			InputStream istream = null;
			// Codes from 400 up carry their body on the error stream; for example, a 404 with
			// validation off is parsed from getErrorStream.
			if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					istream = urlConnection.getInputStream();
			} else {
					istream = urlConnection.getErrorStream();
			}
			try {

                // The parser runs while the connection is still open; the finally blocks close the
                // stream and disconnect whether it returns or throws.
                final T data = parser.parseHttpClientResponse(istream);

                if (Log.isLoggingEnabled(3)) {
                    logResponse(request.getId(), (null != data) ? data.toString() : null);
                }

                return data;

            } finally {
				try {
					istream.close();
				} catch (final Exception e) {
				}
			}

		} finally {
			try {
				urlConnection.disconnect();
			} catch (final Exception e) {
			}
		}		
	}
	
	private String getAuthorizationString(final String authType, final String login, final String password) {
		// Example: login "a" and password "b" become "Basic YTpi". NO_WRAP keeps the value on
		// one line.
		return authType + " " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * Token form: authType "Bearer" and token "t" give "Bearer t".
	 */
	private String getAuthorizationString(final String authType, final String token) {
		return authType + " " + token;
	}

	// Logs the data in chunks of at most 512 characters
	private void logRequestData(final int requestId, final String data) {
		if (null != data) {
			if (data.length() > 0) {
				for (int i = 0; i < data.length();) {
					// Each pass takes up to 512 characters starting at i; 1200 characters log as
					// 512, 512, then 176, while null and empty data get their own markers.
					final int chunkSize = Math.min(512, data.length() - i);
					LOGGER.d("[" + requestId + "] Request data: " + data.substring(i, i + chunkSize));
					i += chunkSize;
				}							
			} else {
				LOGGER.d("[" + requestId + "] Request data: ---EMPTY---");
			}
		} else {
			LOGGER.d("[" + requestId + "] Request data: ---NULL---");
		}			
	}
	
	/**
	 * Same chunking as logRequestData, applied to the parsed result's toString, so the log shows
	 * the parser's T rather than the raw body.
	 */
	private void logResponse(final int requestId, final String response) {
		if (null != response) {
			if (response.length() > 0) {
				for (int i = 0; i < response.length();) {
					final int chunkSize = Math.min(512, response.length() - i);
					LOGGER.d("[" + requestId + "] Response: " + response.substring(i, i + chunkSize));
					i += chunkSize;	
				}							
			} else {
				LOGGER.d("[" + requestId + "] Response: ---EMPTY---");
			}
		} else {
			LOGGER.d("[" + requestId + "] Response: ---NULL---");
		}
	}	

}
