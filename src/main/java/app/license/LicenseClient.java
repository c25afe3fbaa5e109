/*
 * Talks to a license server over HTTP, parsing XML replies for login, trial start and email, and
 * JSON replies for license state. startTrialWithDays and login both store the resulting account in
 * the user field before calling fetchLicenseInfo, which reads that field to decide whether to ask
 * for the account's licenses. logout later reuses the same stored name and password. Every public
 * method is synchronized on the client, so the shared DocumentBuilder and XPath never serve two
 * calls at once. Paths are relative and get their app id and base URL from buildUrl.
 */
package app.license;

import android.util.Base64;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import api.ApiClient;
import api.ApiException;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import util.StringUtils;

public class LicenseClient extends ApiClient {
	/**
	 * Substituted for $app$ in every path by buildUrl; the one-argument constructor uses
	 * "android".
	 */
	private String appId;
	/**
	 * Account from the last successful startTrialWithDays or login, null until then;
	 * fetchLicenseInfo and logout both read it.
	 */
	private UserAccount user = null;
	/**
	 * The $app$ token is replaced by appId in buildUrl; this login path serves both the account
	 * login and the device-only trial start.
	 */
	private static String loginPath = "?page=User&action=Login&app=$app$";
	private static String markLoggedPath = "?page=User&action=MarkLogged&app=$app$";
	private static String resumePath = "?page=User&action=Resume&app=$app$";
	private static String propertyPath = "?page=Property";
	private static String emailPath = "Email.php";
	/**
	 * Built once and reused for every XML reply; JAXP makes no thread-safety promise for it, which
	 * the synchronized methods cover.
	 */
	private DocumentBuilder documentBuilder;
	private XPath xpath;

	public LicenseClient(String serverUrl) {
		this(serverUrl, "android");
	}

	public LicenseClient(String serverUrl, String appId) {
		super(serverUrl);
		this.appId = appId;
		try {
			this.documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Without a parser the client cannot read any reply, so construction fails outright
			// instead of leaving documentBuilder null.
			throw new RuntimeException(e);
		}
		// Never resolve external entities in server responses.
		this.documentBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		this.xpath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * Sends logged=t or logged=f; the hardware parameter is added only when a device id is given,
	 * so logout sends none. The reply body is ignored and only exceptions from execute propagate.
	 */
	private synchronized void sendMarkLogged(UserAccount user, boolean logged,
			String deviceId) throws ApiException {
		String path = buildUrl(markLoggedPath) + "&name="
				+ URLEncoder.encode(user.getName()) + "&pass="
				+ URLEncoder.encode(user.getPassword()) + "&logged="
				+ (logged ? "t" : "f");
		if (deviceId != null) {
			path += "&hardware=" + URLEncoder.encode(deviceId);
		}
		execute(new HttpGet(path));
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" text in the device's default time zone, with US symbols so
	 * parsing does not depend on the device locale; unparseable text becomes an ApiException that
	 * quotes it.
	 */
	private Calendar parsePurchaseDate(String dateStr) throws ApiException {
		Calendar purchaseDate = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss",
				new DateFormatSymbols(Locale.US));
		try {
			purchaseDate.setTime(df.parse(dateStr));
		} catch (ParseException e) {
			throw new ApiException("Could not parse 'purchased on' date: "
					+ dateStr);
		}
		return purchaseDate;
	}

	/**
	 * Returns the raw reply body, e.g. fetchProperty("x") requests baseUrl +
	 * "?page=Property&action=GetValue&name=x".
	 */
	public synchronized String fetchProperty(String propertyName)
			throws ApiException {
		String path = buildUrl(propertyPath) + "&action=GetValue&name="
				+ URLEncoder.encode(propertyName);
		return execute(new HttpGet(path));
	}

	/**
	 * Prefixes the inherited baseUrl and swaps $app$ for appId, e.g. loginPath with appId
	 * "android" becomes baseUrl + "?page=User&action=Login&app=android"; emailPath has no token
	 * and only gets the prefix.
	 */
	protected String buildUrl(String url) {
		return baseUrl + StringUtils.replace(url, "$app$", appId);
	}

	public synchronized UserAccount startTrial(String deviceId)
			throws ApiException {
		return startTrialWithDays(deviceId, null);
	}

	/**
	 * A null trialDays leaves out hardwareIdDaysLicensed, so only the device id is sent to the
	 * login path.
	 */
	public synchronized UserAccount startTrialWithDays(String deviceId,
			Integer trialDays) throws ApiException {
		String path = buildUrl(loginPath) + "&hardwareId="
				+ URLEncoder.encode(deviceId);
		if (trialDays != null) {
			path += "&hardwareIdDaysLicensed=" + trialDays.toString();
		}
		String responce = execute(new HttpGet(path));
		try {
			Document dom = documentBuilder.parse(new InputSource(
					new StringReader(responce)));
			dom.normalize();
			// The server names the root node "responce".
			Node root = (Node) this.xpath.evaluate("responce", dom,
					XPathConstants.NODE);
			if (root == null) {
				throw new ApiException("No 'response' node found.");
			}
			Node errorNode = (Node) this.xpath.evaluate("error", root,
					XPathConstants.NODE);
			if (errorNode != null) {
				Attr errorMessage = (Attr) errorNode.getAttributes()
						.getNamedItem("message");
				// The server writes line breaks as the literal text #13#10, and each one becomes
				// two newlines in the exception message.
				String error = errorMessage.getValue().replace("#13#10", "\n\n");
				throw new ApiException(error);
			}

			// The trial account has a null id and password, so isTrial is true and
			// fetchLicenseInfo below sends no user_id; it must be stored in user first because
			// fetchLicenseInfo reads that field.
			user = new UserAccount();
			user.setId(null);
			user.setName("Trial User");
			user.setEmail("");
			user.setPassword(null);

			LicenseInfo licenseInfo = fetchLicenseInfo(deviceId);

			// fetchLicenseInfo returns null when the JSON reply cannot be read, and that is
			// reported here as a connection problem.
			if (licenseInfo == null) {
				throw new ApiException("Connection problem during refresh.");
			} else {
				user.setLicenseInfo(licenseInfo);
			}

			return user;

		} catch (Exception e) {
			// Every failure, including the ApiExceptions thrown above, is printed and rethrown
			// wrapped in a new ApiException.
			e.printStackTrace();
			throw new ApiException(e);
		}
	}

	/**
	 * The user parameter is the login name and hides the field, hence this.user below. Unlike the
	 * trial path, the error node is looked up under whatever the root element is named.
	 */
	public synchronized UserAccount login(String user, String password,
			String deviceId) throws ApiException {
		String path = buildUrl(loginPath) + "&name=" + URLEncoder.encode(user)
				+ "&pass=" + URLEncoder.encode(password);
		String responce = execute(new HttpGet(path));
		try {
			Document dom = documentBuilder.parse(new InputSource(
					new StringReader(responce)));
			dom.normalize();
			Node errorNode = (Node) xpath.evaluate("error",
					dom.getDocumentElement(), XPathConstants.NODE);
			if (errorNode != null) {
				Attr errorMessage = (Attr) errorNode.getAttributes()
						.getNamedItem("message");
				String error = errorMessage.getValue().replace("#13#10", "\n\n");
				throw new ApiException(error);
			}

			// XPath string evaluation yields "" for a missing node, so an absent logged or
			// last_hardware lets the login through; only "t" together with a different, non-empty
			// last device refuses it.
			String currentlyLogged = xpath.evaluate("user/logged",
					dom.getDocumentElement());
			if (currentlyLogged.equals("t")) {
				String lastDeviceId = xpath.evaluate("user/last_hardware",
						dom.getDocumentElement());
				if (!lastDeviceId.isEmpty()) {
					if (!deviceId.equals(lastDeviceId)) {
						throw new ApiException(
								"This user is already logged in from another device.\n\n"
										+ "You can use the same account at a single device at a time.");
					}
				}
			}

			// The id comes from the reply, and even an empty string is non-null, so this account
			// is never a trial and fetchLicenseInfo will ask for its licenses.
			this.user = new UserAccount();
			this.user.setId(xpath.evaluate("user/id", dom.getDocumentElement()));
			this.user.setName(user);
			this.user.setEmail(xpath.evaluate("user/email",
					dom.getDocumentElement()));
			this.user.setPassword(password);
			// The server is told about the login before the license is checked, and this.user
			// stays set if the check below throws.
			sendMarkLogged(this.user, true, deviceId);

			LicenseInfo licenseInfo = fetchLicenseInfo(deviceId);

			if (licenseInfo == null) {
				throw new ApiException("Connection problem during refresh.");
			} else {
				// A reply with no matching license leaves LicenseInfo's default with status "3",
				// so isActive is false and the login is refused.
				if (!licenseInfo.getLicense().isActive()) {
					throw new ApiException(
							"Your license for using the app is no longer active.\n\n"
									+ "You can renew it from our website.");
				} else {
					this.user.setLicenseInfo(licenseInfo);
				}
			}

			return this.user;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiException(e);
		}
	}

	/**
	 * Reuses the name and password stored by the last login or trial start, and sends no device
	 * id.
	 */
	public synchronized void logout() throws ApiException {
		sendMarkLogged(this.user, false, null);
	}

	/**
	 * The JSON reply must carry integer minVersion and recommendedVersion; any JSON problem
	 * returns null rather than throwing, while a bad purchased_on date still throws ApiException.
	 */
	public synchronized LicenseInfo fetchLicenseInfo(String deviceId)
			throws ApiException {
		String path = buildUrl(resumePath)
				+ "&hardwareId="
				+ URLEncoder.encode(deviceId)
				+ "&versionMinName=versionMinAndroid&versionRecommendedName=versionRecommendedAndroid";
		// Licenses are requested only for a stored non-trial account; otherwise the query carries
		// just the device id and the two fixed version property names.
		if (user != null && !user.isTrial()) {
			path += "&user_id=" + this.user.getId() + "&getLicenses=t";
		} else {
			System.out.print("asd");
		}

		String result = execute(new HttpGet(path));
		try {
			JSONObject o = new JSONObject(result);
			LicenseInfo info = new LicenseInfo();
			info.setMinVersion(o.getInt("minVersion"));
			info.setRecommendedVersion(o.getInt("recommendedVersion"));
			if (o.has("licenses")) {
				JSONArray licenses = o.getJSONArray("licenses");
				// Only entries for PRODUCT_ID are kept, and a later match replaces an earlier one,
				// so with two matching entries the last wins; with none the default license stays.
				for (int i = 0; i < licenses.length(); i++) {
					JSONObject jsonLicense = licenses.getJSONObject(i);
					String product = jsonLicense.getString("product");
					if (product.equals(License.PRODUCT_ID)) {
						Calendar purchasedOn = parsePurchaseDate(jsonLicense
								.getString("purchased_on"));
						int purchasedDays = jsonLicense
								.getInt("purchased_days");
						String status = jsonLicense.getString("status");
						info.setLicense(new License(product, purchasedOn,
								purchasedDays, status));
					}
				}
			}
			// The keys are read under the spelling hadrwareDaysUsed. The status change below makes
			// isActive true with no expiry, because the default license has purchasedDays 0.
			// getBoolean throws if isHadrwareLicensed is missing, and that ends in a null return.
			if (!o.isNull("hadrwareDaysUsed")) {
				info.setHardwareDaysUsed(o.getInt("hadrwareDaysUsed"));
				// Device licensed without an account: activate the default license.
				if (!o.has("licenses") && o.getBoolean("isHadrwareLicensed")) {
					info.getLicense().setStatus("2");
				}
			}
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts a form to Email.php; the reply must be XML whose root has status="ok", and otherwise
	 * the root's msg attribute goes into the error.
	 */
	public synchronized void sendEmail(String to, String subject,
			String message, boolean plainTextOnly) throws ApiException {
		String path = buildUrl(emailPath);
		HttpEntityEnclosingRequestBase httpPost = new HttpPost(path);
		List pairs = new ArrayList(2);
		pairs.add(new BasicNameValuePair("auth", "YOUR_EMAIL_AUTH_KEY"));
		pairs.add(new BasicNameValuePair("account", "notify@sender.example"));
		pairs.add(new BasicNameValuePair("to", to));
		pairs.add(new BasicNameValuePair("subject", subject));
		pairs.add(new BasicNameValuePair("content",
				"Content-type: text/html; charset=iso-8859-1"));
		pairs.add(new BasicNameValuePair("from",
				"Classifieds Searcher Mobile <notify@sender.example>"));
		// getBytes uses the platform default charset and Base64.DEFAULT inserts line breaks, which
		// the form encoding escapes; the messageBase64Encoded flag marks the field as encoded.
		String encodedMessage = Base64.encodeToString(message.getBytes(),
				Base64.DEFAULT);
		pairs.add(new BasicNameValuePair("message", encodedMessage));
		pairs.add(new BasicNameValuePair("messageBase64Encoded", "yes"));
		pairs.add(new BasicNameValuePair("isPlainTextOnly",
				plainTextOnly ? "yes" : "no"));
		try {
			// The form body is URL-encoded as UTF-8, independent of the iso-8859-1 header text
			// sent in the content field.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			throw new ApiException(e1);
		}
		String responce = execute(httpPost);
		try {
			Document dom = documentBuilder.parse(new InputSource(
					new StringReader(responce)));
			dom.normalize();
			String status = dom.getDocumentElement().getAttribute("status");
			if (!status.equals("ok")) {
				String msg = dom.getDocumentElement().getAttribute("msg");
				throw new ApiException("Send email failed: " + msg);
			}
		} catch (Exception e) {
			// As in login, the "Send email failed" exception is itself wrapped again here.
			throw new ApiException(e);
		}
	}
}
