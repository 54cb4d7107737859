/*
 * Sends a text message through one of several web SMS gateways by scripting each site's HTTP forms
 * and scraping the replies with regular expressions. The public entry point wyslij picks a gateway
 * by name. Gateways with stored accounts load logins and passwords from SmsDatabase and try them
 * in order until one succeeds. Each failed account adds one HTML line to the result. Every method
 * returns an HTML fragment: success text carries the ";OK;" marker, a string starting ";TOKEN;"
 * carries a captcha image URL, and null means cancel() was called. Captcha flows are split in two:
 * getToken or the first send call leaves state in httpClient, randomToken and coWyslac, and a
 * later call (wyslijAfreeSMS, wyslijPlaySms, fetchCaptchaImage) must reuse that same SmsSender.
 */
package pl.elroza.free;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;

public final class SmsSender {

	/**
	 * Holds the most recently opened database handle; each use opens it, reads or writes accounts,
	 * and closes it straight away, so no open handle is kept between calls.
	 */
	private SmsDatabase baza;
	/**
	 * HTTP session shared by all requests of one flow, so cookies from a login or captcha page
	 * carry over to later requests. Most flows replace it with a fresh client at their start; the
	 * follow-up methods depend on it still being the client left by the previous call. cancel()
	 * shuts down its connection manager.
	 */
	private DefaultHttpClient httpClient;
	// wartość "random"/"randForm" z formularzy bramki Play
	private String randomToken;
	// zapytanie xajax dla aFreeSMS, wysyłane po przepisaniu obrazka
	private String coWyslac;

	/**
	 * Matches a server error page whose heading holds an image under /errors/_img/; group 1 is the
	 * bold paragraph and group 2 the next paragraph. Callers join both groups into one message.
	 */
	final Pattern wzorzecBledu = Pattern.compile("<h1><img src=\"/errors/_img/[^>]+></h1>.+?<div id=\"text\">.+?<p class=\"strong\">(.+?)</p>.+?<p>(.+?)</p>",
			Pattern.DOTALL);

	/**
	 * Finds a large encoded SAML blob in a page: a run of at least 4000 characters drawn only from
	 * letters, digits, newline, '+' and '='. Shorter runs are not taken as a token.
	 */
	final Pattern base64Wzorzec = Pattern.compile("[A-Za-z0-9\\n\\+=]{4000,}");

	private String phoneNumber;
	/**
	 * Set only by cancel(). Flows check it after their requests and return null as soon as it is
	 * true, so a null result means the user cancelled and is not an error message.
	 */
	private boolean cancelled;

	/**
	 * Only stores the number for getPhoneNumber; the sending methods take their recipient as a
	 * parameter.
	 */
	public SmsSender(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		cancelled = false;
	}

	/**
	 * Loads a string resource and wraps it with formatColoredHtml, so an ok message also gets the
	 * ";OK;" marker.
	 */
	private static String getLocalizedText(int message, boolean error) {
		Resources res = ElroZa.appContext.getResources();
		String source = res.getString(message);
		return formatColoredHtml(source, error);
	}

	/**
	 * Same as getLocalizedText, but prefixes the bold login so the line names the account it
	 * refers to.
	 */
	private static String formatLocalizedError(String login, int message, boolean error) {
		String blad = ElroZa.appContext.getResources().getString(message);
		return formatErrorLine(login, blad, error);
	}

	/**
	 * First half of the aFreeSMS send: loads the form page, rebuilds every form control into an
	 * xajax query with the captcha answer left as the ";TOKEN;" placeholder, and stores that query
	 * in coWyslac. It returns ";TOKEN;" plus a captcha image URL. The caller shows that image and
	 * then calls wyslijAfreeSMS with the user's answer on the same instance. If no form is found,
	 * a localized error is returned instead.
	 */
	private String sendAfreeSms(String numerTelefonu, String wiadomosc, String sender) {
		Pattern wzorzec = Pattern.compile("<form[^>]+?id=['\"]smsform['\"][^>]*>(.+)</form>", Pattern.DOTALL);
		Pattern wzorzecTD = Pattern.compile("<(select|input|textarea|button)[^>]+name=['\"]?([^\"' /]+)['\"]?([^>]+value=['\"]?([^\"' /]+)['\"]?)?");
		// The sender field is filled with "48" followed by nine random digits, giving an
		// 11-character number.
		String telefonNadawcy = "48" + PhoneHelper.randomString(9, false, true);
		Date data = new Date();
		httpClient = WebClient.createClient();
		// The dialling code found at the start of the number is cut off once, with replaceFirst,
		// and then turned into a country id by lookupCountry. If the lookup fails, the id falls
		// back to "PL".
		String kierunkowy = ElroZa.phoneHelper.findCountryCode(numerTelefonu);
		if (kierunkowy != null) {
			numerTelefonu = numerTelefonu.replaceFirst(kierunkowy, "");
			kierunkowy = PhoneHelper.lookupCountry(kierunkowy);
			if (kierunkowy == null) {
				kierunkowy = "PL";
			}
		}
		wiadomosc = PhoneHelper.sanitize(wiadomosc);
		String nadawca = PhoneHelper.sanitize(sender);
		if (nadawca.length() > 0) {
			wiadomosc = nadawca + ":" + wiadomosc;
		}
		// Messages with fewer than 20 non-whitespace characters get a fixed suffix. For example
		// "Hi there" has 7 such characters, so it becomes "Hi there - Free International SMS".
		if (wiadomosc.replaceAll("\\s+", "").length() < 20) wiadomosc = wiadomosc + " - Free International SMS";
		// Remaining characters out of 160, computed after the sender prefix and any padding. A
		// 30-character message gives msgLen 130.
		int msgLen = 160 - wiadomosc.length();
		WebClient wc = new WebClient(httpClient);
		wc.setUrl("http://www.afreesms.com/freesms/");
		wc.setMethod("GET");
		wc.send();
		// The form page is not parsed once the user has cancelled.
		if (cancelled) return null;
		String plik = wc.getResult();
		Matcher dopasowanie = wzorzec.matcher(plik);

		// Group 1 is everything between the opening tag of the element with id smsform and the
		// last </form> in the page, since the DOTALL match is greedy.
		if (dopasowanie.find()) {
			String formularz = dopasowanie.group(1);
			if (formularz != null) {
				dopasowanie = wzorzecTD.matcher(formularz);
				StringBuilder sb = new StringBuilder();
				sb.append("<xjxquery><q>");
				String klucz;
				String wartosc;
				// Each select, input, textarea or button with a name becomes one key=value pair.
				// Group 2 is the name and group 4 the optional value attribute.
				while (dopasowanie.find()) {
					klucz = dopasowanie.group(2);
					wartosc = dopasowanie.group(4);

					// An ampersand is added before every pair except the first, which is detected
					// by the builder still holding only the opening tags.
					if (!sb.toString().equals("<xjxquery><q>")) sb.append("&");
					if (klucz.matches("countrycode")) {
						sb.append(klucz + "=" + kierunkowy);
					} else if (klucz.matches("smsto")) {
						sb.append(klucz + "=" + numerTelefonu);
					} else if (klucz.matches("message")) {
						sb.append(klucz + "=" + wiadomosc);
					} else if (klucz.matches("smsfrom")) {
						sb.append(klucz + "=" + telefonNadawcy);
					} else if (klucz.matches("msgLen")) {
						sb.append(klucz + "=" + msgLen);
					} else if (klucz.matches("imgcode")) {
						// The captcha field gets the placeholder that wyslijAfreeSMS later
						// replaces with the user's text.
						sb.append(klucz + "=;TOKEN;");
					} else {
						// Fields the code does not fill keep their page value. A field with no
						// value attribute is sent as a bare name with no '='.
						if (wartosc != null) {
							sb.append(klucz + "=" + wartosc);
						} else {
							sb.append(klucz);
						}
					}
				}

				sb.append("</q></xjxquery>");
				wc.setUrl("http://www.afreesms.com/freesms/");
				wc.setCookies("rd=www.afreesms.com", "www.afreesms.com");
				wc.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				wc.addHeader("Referer", "http://www.afreesms.com/freesms/");
				// Calls the site's "sel" handler with the country id before the captcha is shown.
				// The reply is not read.
				wc.setMethod("POST");
				wc.addParam("xajax", "sel");
				wc.addParam("xajaxr", String.valueOf(data.getTime()));
				wc.addParam("xajaxargs[]", kierunkowy);
				wc.send();

				// Saved for wyslijAfreeSMS, which needs this exact query and the same httpClient
				// session.
				coWyslac = sb.toString();

				// The "o" parameter is 19 random digits, so each image URL differs.
				return ";TOKEN;http://www.afreesms.com/image.php?o=" + PhoneHelper.randomString(19, false, true);
			}
		}
		String wynik;
		// A reply starting with "timeout" or "dns" gets its own message; any other page without
		// the form is reported as a token error.
		if (plik.startsWith("timeout")) {
			wynik = getLocalizedText(R.string.blad_timeout, true);
		} else if (plik.startsWith("dns")) {
			wynik = getLocalizedText(R.string.blad_dns, true);
		} else {
			wynik = getLocalizedText(R.string.blad_token, true);
		}
		return wynik;
	}

	/**
	 * Sends through the operator's web message box, one stored account at a time. For each account
	 * it logs in with a fresh session, opens the compose page, reads the message counters, posts
	 * the SMS form and reads the counters again. A change in the counters, or a growth in the sent
	 * count, counts as success and ends the loop. Otherwise an error line for that login is added
	 * and the next account is tried. The result is the success line, or all error lines joined.
	 */
	private String sendOrangeMultiBox(String numerTelefonu, String wiadomosc, String sender, String loginMulti) {
		StringBuilder wynik = new StringBuilder();
		List<String> loginy;
		List<String> hasla;
		Pattern wzorzec;
		Pattern wzorzec2;
		Pattern wzorzec22;
		Pattern wzorzecTD;
		Pattern wzorzec3;
		Matcher dopasowanie;
		Matcher dopasowanie22;
		Matcher dopasowanie3;
		WebClient wc;
		baza = new SmsDatabase(ElroZa.appContext);
		loginy = baza.getAccountValues("Orange Multi Box", "login");
		hasla = baza.getAccountValues("Orange Multi Box", "haslo");
		baza.close();
		// When a login is named and found, both lists are cut down to that single account, so only
		// it is tried. If the name is not found, every stored account is tried.
		if (loginMulti != null && loginy != null && hasla != null) {
			int loginCount = loginy.size();
			for (int i = 0; i < loginCount; i++) {
				if (loginy.get(i).equals(loginMulti)) {
					String dobreHaslo = hasla.get(i);
					loginy.clear();
					hasla.clear();
					loginy.add(loginMulti);
					hasla.add(dobreHaslo);
					break;
				}
			}
		}

		// wzorzec reads the error paragraph and wzorzec2 each numeric counter. wzorzec22 reads the
		// total after the slash in the "sent n/m" box. wzorzec3 captures a named form's name and
		// body, and wzorzecTD each input's name and value.
		wzorzec = Pattern.compile("<p class=\"icon_error\">(.+?)</p>");
		wzorzec2 = Pattern.compile("<span class=\"value\">(\\d+)</span>");
		wzorzec22 = Pattern.compile("wysłane</a></div><div class=\"msgNumber\">\\d+/(\\d+)</div>");
		wzorzec3 = Pattern.compile("<form name=\"([^\"]+)\"[^<]+>(.+?)</form>", Pattern.DOTALL);
		wzorzecTD = Pattern.compile("<input[^>]+name=\"([^\"]+)\"[^>]+value=\"([^\"]*)\"");

		// An 11-digit number starting with 48 loses that prefix (48601234567 becomes 601234567).
		// Other numbers with a known dialling code get a leading '+'.
		if (numerTelefonu.length() == 11 && numerTelefonu.startsWith("48")) {
			numerTelefonu = numerTelefonu.replaceFirst("48", "");
		} else {
			String kierunkowy = ElroZa.phoneHelper.findCountryCode(numerTelefonu);
			if (kierunkowy != null) {
				numerTelefonu = "+" + numerTelefonu;
			}
		}
		wiadomosc = PhoneHelper.sanitize(wiadomosc);
		String nadawca = PhoneHelper.sanitize(sender);
		if (nadawca.length() > 0) {
			wiadomosc = nadawca + ":" + wiadomosc;
		}
		boolean exit;
		String login;
		String klucz;
		String wartosc;
		int msgCount;
		int msgCount2;
		int loginCount = loginy.size();

		List<Integer> liczbaPrzed;
		List<Integer> liczbaPo;

		String actionURL;

		// Each account gets a new client, so no cookies from a previous account's login leak into
		// this attempt.
		for (int i = 0; i < loginCount; i++) {

			liczbaPrzed = new ArrayList<Integer>();
			liczbaPo = new ArrayList<Integer>();

			msgCount = -1;
			msgCount2 = -1;

			httpClient = WebClient.createClient();
			wc = new WebClient(httpClient);

			wc.setUrl("https://www.orange.pl/zaloguj.phtml");
			wc.setMethod("GET");
			wc.send();
			if (cancelled) return null;

			String plik = wc.getResult();
			dopasowanie3 = wzorzec3.matcher(plik);

			exit = false;
			// Stops at the form named loginForm. The break leaves dopasowanie3 on that match,
			// which the group(2) read below depends on.
			while (dopasowanie3.find()) {
				if (dopasowanie3.group(1).equals("loginForm")) {
					exit = true;
					break;
				}
			}

			if (exit) {
				wc = new WebClient(httpClient);

				wc.setUrl("https://www.orange.pl/zaloguj.phtml");
				wc.addHeader("Content-Type", "application/x-www-form-urlencoded");
				wc.setMethod("POST");
				// Only the body of the login form is scanned, so inputs of other forms on the page
				// are not posted.
				dopasowanie = wzorzecTD.matcher(dopasowanie3.group(2));
				while (dopasowanie.find()) {
					klucz = dopasowanie.group(1);
					wartosc = dopasowanie.group(2);
					if (wartosc == null) wartosc = "";
					// The remember-me field is left out of the post entirely.
					if (klucz.matches("^/.+rememberMe")) continue;
					if (klucz.matches("^/.+loginErrorURL$")) {
						// The error redirect target is replaced so a failed login ends on the app
						// host page; a body of just "err" is then reported as an invalid login
						// below.
						wartosc = "http://www.app-host.example/orange.php";
					} else if (klucz.matches("^/.+value.login$")) {
						wartosc = loginy.get(i);
					} else if (klucz.matches("^/.+value.password$")) {
						wartosc = hasla.get(i);
					} else if (klucz.matches("^_D:/.+ProfileLoginFormHandler.login$")) {
						String kluczX = klucz.replace("_D:", "") + ".x";
						String kluczY = klucz.replace("_D:", "") + ".y";
						wc.addParam(klucz, wartosc);
						wc.addParam(kluczX, "0");
						wc.addParam(kluczY, "0");
						continue;
					}
					wc.addParam(klucz, wartosc);
				}

				wc.send();
				if (cancelled) return null;
				plik = wc.getResult();
				// Only a page with the logout button counts as logged in; anything else goes to
				// the login error branch.
				if (plik.contains("logout-button")) {
					wc = new WebClient(httpClient);

					actionURL = "https://www.orange.pl/portal/map/map/message_box?mbox_edit=new&mbox_view=newsms";
					wc.setUrl(actionURL);
					wc.setMethod("GET");
					wc.send();
					if (cancelled) return null;
					plik = wc.getResult();
					// The compose page must contain the form handler token, or the send step is
					// skipped with a token error.
					if (plik.contains("MessageFormHandler.token")) {
						// All numeric counters on the page before sending, in page order. Values
						// that fail to parse are dropped rather than stored as -1.
						dopasowanie22 = wzorzec2.matcher(plik);
						while (dopasowanie22.find()) {
							int liczba = -1;
							try {
								liczba = Integer.valueOf(dopasowanie22.group(1));
							} catch (NumberFormatException ignored) {
							}
							if (liczba != -1) liczbaPrzed.add(liczba);
						}

						// When the page shows no counters, the total from the "sent n/m" box is
						// kept in msgCount as a second way to detect the send.
						if (liczbaPrzed.size() == 0) {
							dopasowanie22 = wzorzec22.matcher(plik);
							if (dopasowanie22.find()) {
								try {
									msgCount = Integer.valueOf(dopasowanie22.group(1));
								} catch (NumberFormatException ignored) {
								}
							}
						}

						exit = false;
						// As with the login form, the break leaves the matcher on the sendSMS form
						// so its body can be read next.
						dopasowanie3 = wzorzec3.matcher(plik);
						while (dopasowanie3.find()) {
							if (dopasowanie3.group(1).equals("sendSMS")) {
								exit = true;
								break;
							}
						}
						if (exit) {
							wc = new WebClient(httpClient);

							actionURL = "https://www.orange.pl/portal/map/map/message_box";
							wc.setUrl(actionURL);
							wc.setMethod("POST");
							dopasowanie = wzorzecTD.matcher(dopasowanie3.group(2));

							while (dopasowanie.find()) {
								klucz = dopasowanie.group(1);
								wartosc = dopasowanie.group(2);

								// The recipient field gets the normalized number; the other fields
								// keep their page values.
								if (klucz.matches("^/.+MessageFormHandler.to$")) {
									wartosc = numerTelefonu;
								} else if (klucz.matches("^_D:/.+MessageFormHandler.body$")) {
									wc.addParam(klucz, wartosc);
									klucz = klucz.replace("_D:", "");
									wc.addParam(klucz, wiadomosc);
									continue;
								} else if (klucz.matches("^_D:/.+MessageFormHandler.create$")) {
									String kluczX = klucz.replace("_D:", "") + ".x";
									String kluczY = klucz.replace("_D:", "") + ".y";
									wc.addParam(klucz, wartosc);
									wc.addParam(kluczX, "0");
									wc.addParam(kluczY, "0");
									continue;
								}
								wc.addParam(klucz, wartosc);
							}

							wc.send();
							if (cancelled) return null;
							plik = wc.getResult();

							// Counters are read from the reply to the send in the same way as
							// before, to compare with liczbaPrzed.
							dopasowanie22 = wzorzec2.matcher(plik);
							while (dopasowanie22.find()) {
								int liczba = -1;
								try {
									liczba = Integer.valueOf(dopasowanie22.group(1));
								} catch (NumberFormatException ignored) {
								}
								if (liczba != -1) liczbaPo.add(liczba);
							}

							if (liczbaPo.size() == 0) {
								dopasowanie22 = wzorzec22.matcher(plik);
								if (dopasowanie22.find()) {
									try {
										msgCount2 = Integer.valueOf(dopasowanie22.group(1));
									} catch (NumberFormatException ignored) {
									}
								}
							}

							// zmiana liczników wiadomości oznacza wysłanie
							exit = false;
							// Success needs both lists to have the same length and at least one
							// position to differ. Before [10, 5] and after [9, 5] differ at index
							// 0, so the send is taken as done. Two empty lists never succeed here.
							int przedCount = liczbaPrzed.size();
							if (przedCount == liczbaPo.size()) {
								for (int j = 0; j < przedCount; j++) {
									if (!liczbaPrzed.get(j).equals(liczbaPo.get(j))) {
										exit = true;
										break;
									}
								}

								if (exit) {
									if (i > 0) {
										promoteAccount("Orange Multi Box", loginy, hasla, i);
									}
									login = loginy.get(i);
									wynik.append(formatLocalizedError(login, R.string.blad_ok, false));
									String sms_pozostalo = ElroZa.appContext.getString(R.string.sms_pozostalo_bezplatnych);
									// The first counter after sending is shown, and a second one
									// is shown only when exactly two counters were found.
									wynik.append(sms_pozostalo + liczbaPo.get(0) + "</b>");
									if (liczbaPo.size() == 2) {
										sms_pozostalo = ElroZa.appContext.getString(R.string.sms_pozostalo_z_doladowan);
										wynik.append(sms_pozostalo + liczbaPo.get(1) + "</b>");
									}
									return wynik.toString();
								}
							}

							// Used when counters were missing on both pages: a sent total going
							// from 3 to 4 counts as success.
							if (msgCount2 != -1 && msgCount != -1) {
								if (msgCount2 > msgCount) {
									if (i > 0) {
										promoteAccount("Orange Multi Box", loginy, hasla, i);
									}
									login = loginy.get(i);
									return wynik.append(formatLocalizedError(login, R.string.blad_ok, false)).toString();
								}
							}

							// An error paragraph with text is shown as the site's own message; an
							// empty one gets a generic unknown-error line.
							dopasowanie = wzorzec.matcher(plik);
							if (dopasowanie.find()) {
								String blad = dopasowanie.group(1);
								if (blad.length() > 0) {
									login = loginy.get(i);
									wynik.append(formatErrorLine(login, blad, true));
									continue;
								}
								login = loginy.get(i);
								wynik.append(formatLocalizedError(login, R.string.blad_multibox_nieznany2, true));
								continue;
							}

							// Falls through here when the send reply matched no rule; apart from
							// timeout and dns, it is reported as a balance-read error.
							if (plik.startsWith("timeout")) {
								login = loginy.get(i);
								wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
							} else if (plik.startsWith("dns")) {
								login = loginy.get(i);
								wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
							} else {
								login = loginy.get(i);
								wynik.append(formatLocalizedError(login, R.string.kom_blad_stankonta, true));
							}
						} else {
							if (plik.startsWith("timeout")) {
								login = loginy.get(i);
								wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
							} else if (plik.startsWith("dns")) {
								login = loginy.get(i);
								wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
							} else {
								login = loginy.get(i);
								wynik.append(formatLocalizedError(login, R.string.blad_token, true));
							}
						}
					} else {
						if (plik.startsWith("timeout")) {
							login = loginy.get(i);
							wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
						} else if (plik.startsWith("dns")) {
							login = loginy.get(i);
							wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
						} else {
							login = loginy.get(i);
							wynik.append(formatLocalizedError(login, R.string.blad_token, true));
						}
					}
				} else {
					// A body of exactly "err", after trimming, means the error redirect was
					// followed, so the login is reported as invalid.
					if (plik.trim().equals("err")) {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_nieprawidlowy_login, true));
					} else if (plik.startsWith("timeout")) {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
					} else if (plik.startsWith("dns")) {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
					} else {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_logowanie, true));
					}
				}
			} else {
				if (plik.startsWith("timeout")) {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
				} else if (plik.startsWith("dns")) {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
				} else {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_token, true));
				}
			}
		}
		// Reached only when no account succeeded. It holds one error line per account tried, or is
		// empty when the list was empty.
		return wynik.toString();
	}

	/**
	 * Runs the SSO chain for the gateway one account at a time, each with a fresh session. Compose
	 * page gives the SAMLRequest; the SSO request gives the random value; the login post gives a
	 * SAMLResponse; the SSO callback gives a second SAMLResponse; the security check gives
	 * randForm. Any missing step adds an error line and moves to the next account. If the final
	 * page has a captcha, the account name is kept in ElroZa.accountName and a ";TOKEN;" URL is
	 * returned. Otherwise wyslijPlaySms sends at once.
	 */
	private String sendPlayGateway(String numerTelefonu, String wiadomosc, String sender, String wysylka, String loginPlay) {
		Matcher dopasowanie;
		Matcher dopasowanie1;
		Matcher dopasowanie2;
		Matcher dopasowanie3;
		baza = new SmsDatabase(ElroZa.appContext);
		List<String> loginy = baza.getAccountValues("Play", "login");
		List<String> hasla = baza.getAccountValues("Play", "haslo");
		baza.close();
		if (loginPlay != null && loginy != null && hasla != null) {
			int loginCount = loginy.size();
			for (int i = 0; i < loginCount; i++) {
				if (loginy.get(i).equals(loginPlay)) {
					String dobreHaslo = hasla.get(i);
					loginy.clear();
					hasla.clear();
					loginy.add(loginPlay);
					hasla.add(dobreHaslo);
					break;
				}
			}
		}

		StringBuilder wynik = new StringBuilder();
		// wzorzecRandom allows a leading minus sign, while wzorzecRandForm takes digits only.
		// wzorzecBledu2 reads the login form's error span, and wzorzecCaptchaURL the src of the
		// captcha image.
		Pattern wzorzecRandom = Pattern.compile("random\" value=\"(-?\\d+)");
		Pattern wzorzecRandForm = Pattern.compile("randForm\" value=\"(\\d+)");
		Pattern wzorzecBledu2 = Pattern.compile("<span class=\"err\">(.+?)</span>", Pattern.DOTALL);
		Pattern wzorzecCaptchaURL = Pattern.compile("<img id=\"imgCaptcha\".+?src=([^>]+)", Pattern.DOTALL);
		WebClient wc;

		String samlRequest = null;
		String samlResponse = null;

		int size = loginy.size();
		for (int i = 0; i < size; i++) {

			httpClient = WebClient.createClient();
			wc = new WebClient(httpClient);

			wc.setUrl("https://bramka.play.pl/composer/public/editableSmsCompose.do");
			wc.setMethod("GET");
			wc.send();
			if (cancelled) return null;
			String plik = wc.getResult();
			// The large encoded blob on the public compose page is the SAMLRequest posted to the
			// login server next.
			dopasowanie = base64Wzorzec.matcher(plik);
			if (dopasowanie.find()) {
				samlRequest = dopasowanie.group();
			} else {
				dopasowanie = wzorzecBledu.matcher(plik);
				if (dopasowanie.find()) {
					// Each pair of whitespace characters is removed, so a run of three spaces
					// shrinks to one. With the <br/> tags removed, heading and paragraph become
					// one line.
					plik = dopasowanie.group(1).replaceAll("\\s{2}", "") + dopasowanie.group(2).replaceAll("\\s{2}", "");
					plik = plik.replace("<br/>", "");
					wynik.append(formatErrorLine(loginy.get(i), plik, true));
				} else {
					if (plik.startsWith("timeout")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_timeout, true));
					} else if (plik.startsWith("dns")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_dns, true));
					} else {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_samlrequest, true));
					}
				}
				continue;
			}

			wc = new WebClient(httpClient);

			// Posting the SAMLRequest returns the login form; its "random" value must be sent with
			// the credentials.
			wc.setUrl("https://logowanie.play.pl/p4-idp2/SSOrequest.do");
			wc.addHeader("Content-Type", "application/x-www-form-urlencoded");
			wc.setMethod("POST");
			wc.addParam("SAMLRequest", samlRequest);
			wc.addParam("target", "https://bramka.play.pl");
			wc.send();
			if (cancelled) return null;
			plik = wc.getResult();
			dopasowanie = wzorzecRandom.matcher(plik);
			if (dopasowanie.find()) {
				randomToken = dopasowanie.group(1);
			} else {
				dopasowanie = wzorzecBledu.matcher(plik);
				if (dopasowanie.find()) {
					plik = dopasowanie.group(1).replaceAll("\\s{2}", "") + dopasowanie.group(2).replaceAll("\\s{2}", "");
					plik = plik.replace("<br/>", "");
					wynik.append(formatErrorLine(loginy.get(i), plik, true));
				} else {
					if (plik.startsWith("timeout")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_timeout, true));
					} else if (plik.startsWith("dns")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_dns, true));
					} else {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_samlrequest, true));
					}
				}
				continue;
			}

			// The next.x and next.y values are fixed coordinates sent as if the image button had
			// been clicked.
			wc = new WebClient(httpClient);
			wc.setUrl("https://logowanie.play.pl/p4-idp2/Login.do");
			wc.setMethod("POST");
			wc.addParam("step", "1");
			wc.addParam("random", randomToken);
			wc.addParam("login", loginy.get(i));
			wc.addParam("password", hasla.get(i));
			wc.addParam("next.x", "41");
			wc.addParam("next.y", "19");
			wc.addParam("next", "Next");
			wc.send();

			if (cancelled) return null;
			plik = wc.getResult();
			// A successful login returns a page with a SAMLResponse blob. Without it, the form's
			// error span is tried first, then the generic error page, then the timeout and dns
			// markers.
			dopasowanie2 = base64Wzorzec.matcher(plik);
			String plik2;
			if (dopasowanie2.find()) {
				samlResponse = dopasowanie2.group();
			} else {
				dopasowanie3 = wzorzecBledu2.matcher(plik);
				if (dopasowanie3.find()) {
					plik2 = dopasowanie3.group(1).trim();
					wynik.append(formatErrorLine(loginy.get(i), plik2, true));
				} else {
					dopasowanie = wzorzecBledu.matcher(plik);
					if (dopasowanie.find()) {
						plik = dopasowanie.group(1).replaceAll("\\s{2}", "") + dopasowanie.group(2).replaceAll("\\s{2}", "");
						plik = plik.replace("<br/>", "");
						wynik.append(formatErrorLine(loginy.get(i), plik, true));
					} else {
						if (plik.startsWith("timeout")) {
							wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_timeout, true));
						} else if (plik.startsWith("dns")) {
							wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_dns, true));
						} else {
							wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_logowanie, true));
						}
					}
				}
				continue;
			}

			wc = new WebClient(httpClient);

			// The first SAMLResponse is sent to the gateway, whose reply holds another blob that
			// overwrites samlResponse.
			wc.setUrl("https://bramka.play.pl/composer/samlLog?action=sso");
			wc.setMethod("POST");
			wc.addParam("SAMLResponse", samlResponse);
			wc.addParam("target", "https://bramka.play.pl");
			wc.send();
			if (cancelled) return null;
			plik = wc.getResult();
			dopasowanie = base64Wzorzec.matcher(plik);
			if (dopasowanie.find()) {
				samlResponse = dopasowanie.group();
			} else {
				dopasowanie = wzorzecBledu.matcher(plik);
				if (dopasowanie.find()) {
					plik = dopasowanie.group(1).replaceAll("\\s{2}", "") + dopasowanie.group(2).replaceAll("\\s{2}", "");
					plik = plik.replace("<br/>", "");
					wynik.append(formatErrorLine(loginy.get(i), plik, true));
				} else {
					if (plik.startsWith("timeout")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_timeout, true));
					} else if (plik.startsWith("dns")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_dns, true));
					} else {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_samlrequest, true));
					}
				}
				continue;
			}

			wc = new WebClient(httpClient);

			// The security check reply holds randForm. It is stored in the shared randomToken,
			// which wyslijPlaySms posts back with the message.
			wc.setUrl("https://bramka.play.pl/composer/j_security_check");
			wc.setMethod("POST");
			wc.addParam("SAMLResponse", samlResponse);
			wc.send();
			if (cancelled) return null;
			plik = wc.getResult();
			dopasowanie1 = wzorzecRandForm.matcher(plik);
			if (dopasowanie1.find()) {
				randomToken = dopasowanie1.group(1);
			} else {
				dopasowanie2 = wzorzecBledu.matcher(plik);
				if (dopasowanie2.find()) {
					plik = dopasowanie2.group(1).replaceAll("\\s{2}", "") + dopasowanie2.group(2).replaceAll("\\s{2}", "");
					plik = plik.replace("<br/>", "");
					wynik.append(formatErrorLine(loginy.get(i), plik, true));
				} else {
					if (plik.startsWith("timeout")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_timeout, true));
					} else if (plik.startsWith("dns")) {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_dns, true));
					} else {
						wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_samlrequest, true));
					}
				}
				continue;
			}

			// With a captcha on the page, sending must wait for the user. The account is kept in
			// ElroZa.accountName because wyslijPlaySms falls back to it when given no login.
			dopasowanie1 = wzorzecCaptchaURL.matcher(plik);
			if (dopasowanie1.find()) {
				ElroZa.accountName = loginy.get(i);
				return ";TOKEN;https://bramka.play.pl" + dopasowanie1.group(1);
			}

			// No captcha: sends straight away with this session. A null reply means cancellation
			// and is passed on unchanged.
			String sms = wyslijPlaySms(numerTelefonu, wiadomosc, sender, wysylka, loginy.get(i), null);
			if (sms == null) return null;

			wynik.append(sms);
			// Success ends the loop; a failed send is already in wynik, and the next account is
			// tried.
			if (sms.contains(";OK;")) {
				if (i > 0) {
					promoteAccount("Play", loginy, hasla, i);
				}
				return wynik.toString();
			}
		}
		return wynik.toString();
	}

	/**
	 * Builds one GWT-RPC request for the BSM SendSmsService and classifies the reply. orgPlus
	 * selects the logged-in payloads, and within them sms and wysylka choose among three layouts.
	 * Without orgPlus the payload carries password and token and uses the session left by the
	 * caller. The caller must have set httpClient: after a login for the logged-in form, or a
	 * fresh client for the anonymous one.
	 */
	private String sendPlusBsmMessage(String numerTelefonu, String wiadomosc, String sender, String token, String password, boolean orgPlus, boolean sms,
			String wysylka) {
		String numer = numerTelefonu;
		// Same number rule as the other gateways: 48 plus nine digits loses the 48, and numbers
		// with another known code get a '+'.
		if (numer.length() == 11 && numer.startsWith("48")) {
			numer = numer.replaceFirst("48", "");
		} else {
			String kierunkowy = ElroZa.phoneHelper.findCountryCode(numer);
			if (kierunkowy != null) {
				numer = "+" + numer;
			}
		}
		wiadomosc = PhoneHelper.sanitize(wiadomosc);
		String nadawca = PhoneHelper.sanitize(sender);

		// The password is sanitized only when present; a null password stays null and is only used
		// in the anonymous payload.
		password = (password != null) ? PhoneHelper.sanitize(password) : null;

		String permutacja;
		String wiadomoscReferencja;
		String zapytanie;
		if (orgPlus) {
			if (sms) {
				if (wysylka == null) {
					// The permutation field is 32 random characters and the message reference is
					// another 32, regenerated on each call.
					permutacja = PhoneHelper.randomString(32, true, false);
					wiadomoscReferencja = PhoneHelper.randomString(32, false, false);
					zapytanie = "7|0|10|http://www1.plus.pl/bsm/|" + permutacja
							+ "|pl.plus.map.bsm.gwt.client.service.SendSmsService|send|pl.plus.map.bsm.core.gwt.dto.MessageTO/1868309509|" + wiadomoscReferencja
							+ "|" + wiadomosc + "||" + numer + "|" + nadawca
							+ "|1|2|3|4|1|5|5|0|0|0|0|6|0|0|7|0|0|0|0|0|0|1|3|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|8|9|0|0|0|10|0|0|8|0|0|0|0|";
				} else {
					// wysyłka z określonym czasem doręczenia
					permutacja = PhoneHelper.randomString(32, true, false);
					wiadomoscReferencja = PhoneHelper.randomString(32, false, false);
					// Adds a java.util.Date entry and the wysylka value to the string table, for a
					// message with a set delivery time.
					zapytanie = "7|0|11|http://www1.plus.pl/bsm/|" + permutacja
							+ "|pl.plus.map.bsm.gwt.client.service.SendSmsService|send|pl.plus.map.bsm.core.gwt.dto.MessageTO/1868309509|"
							+ wiadomoscReferencja + "|" + wiadomosc + "||" + numer + "|java.util.Date/1659716317|" + nadawca
							+ "|1|2|3|4|1|5|5|0|0|0|0|6|0|0|7|0|0|0|0|0|0|1|1|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|8|9|0|10|"
							+ wysylka + "|1|11|0|0|8|0|0|0|0|";
				}
			} else if (wysylka == null) {
				permutacja = PhoneHelper.randomString(32, true, false);
				wiadomoscReferencja = PhoneHelper.randomString(32, false, false);
				zapytanie = "7|0|10|http://www1.plus.pl/bsm/|" + permutacja
						+ "|pl.plus.map.bsm.gwt.client.service.SendSmsService|send|pl.plus.map.bsm.core.gwt.dto.MessageTO/1868309509|"
						+ wiadomoscReferencja + "|" + wiadomosc + "||" + numer + "|" + nadawca
						+ "|1|2|3|4|1|5|5|0|0|0|0|6|0|0|7|0|0|0|0|0|0|0|4|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|8|9|0|0|0|10|0|0|8|0|0|0|0|";
			} else {
				// This layout uses U+FFFF as its separator and fixed permutation and reference
				// values, with wysylka placed near the end.
				zapytanie = "3\uFFFF0\uFFFF11\uFFFFhttp://www1.plus.pl/bsm/\uFFFFE23E25B5B18D1CA333516D75EAF0966A\uFFFFpl.plus.map.bsm.gwt.client.service.SendSmsService\uFFFFsend\uFFFFpl.plus.map.bsm.core.gwt.dto.MessageTO\uFFFFpl.plus.map.bsm.core.gwt.dto.MessageTO/3818266010\uFFFF924c1585f3a33d3de8f6e20e7bfcb483\uFFFF"
						+ wiadomosc + "\uFFFF\uFFFF" + numer
						+ "\uFFFFjava.util.Date/1659716317\uFFFF1\uFFFF2\uFFFF3\uFFFF4\uFFFF1\uFFFF5\uFFFF6\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF7\uFFFF0\uFFFF0\uFFFF8\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF1\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF9\uFFFF10\uFFFF1\uFFFF11\uFFFF"
						+ wysylka
						+ "\uFFFF1\uFFFF9\uFFFF0\uFFFF0\uFFFF9\uFFFF0\uFFFF0\uFFFF0\uFFFF0\uFFFF";
			}
		} else {
			// bramka bez logowania, z obrazkiem
			permutacja = PhoneHelper.randomString(32, true, false);
			wiadomoscReferencja = PhoneHelper.randomString(32, false, false);

			// The anonymous layout has two more table entries, password and token, placed before
			// the message reference.
			zapytanie = "7|0|12|http://www1.plus.pl/bsm/|" + permutacja + "|pl.plus.map.bsm.gwt.client.service.SendSmsService|send|"
					+ "pl.plus.map.bsm.core.gwt.dto.MessageTO/1868309509|" + password + "|" + token + "|" + wiadomoscReferencja + "|" + wiadomosc + "||" + numer
					+ "|" + nadawca
					+ "|1|2|3|4|1|5|5|0|0|6|7|8|0|0|9|0|0|0|0|0|0|1|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|10|11|0|0|0|12|0|0|10|0|0|0|0|";
		}

		WebClient wc = new WebClient(httpClient);
		wc.setUrl("http://www1.plus.pl/bsm/service/SendSmsService");
		wc.addHeader("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		// The permutation header gets its own random 32 characters, independent of the one inside
		// the payload.
		wc.addHeader("X-GWT-Permutation", PhoneHelper.randomString(32, true, false));
		wc.addHeader("X-GWT-Module-Base", "http://www1.plus.pl/bsm/");
		wc.setMethod("POST");
		// execute posts the prepared string as the raw body, unlike send, which posts the added
		// parameters.
		wc.execute(zapytanie);

		if (cancelled) {
			return null;
		}

		String plik = wc.getResult();

		String wynik;

		// Checks run in this order and the first match wins. A reply naming several exceptions is
		// classified by the earliest rule in the list.
		if (plik.contains("//OK[")) {
			wynik = getLocalizedText(R.string.blad_ok, false);
		} else if (plik.contains("InvalidReceiverException")) {
			// Logged-in and anonymous sends report an invalid recipient with different strings.
			if (orgPlus) {
				wynik = getLocalizedText(R.string.blad_nieprawidlowy_numer2, true);
			} else {
				wynik = getLocalizedText(R.string.blad_nieprawidlowy_numer, true);
			}
		} else if (plik.contains("NotEnoughPointsException")) {
			wynik = getLocalizedText(R.string.blad_punkty, true);
		} else if (plik.contains("ForbiddenSmsContentException")) {
			wynik = getLocalizedText(R.string.blad_niedozwolony_wyraz, true);
		} else if (plik.contains("IncorrectCaptchaTextException")) {
			wynik = getLocalizedText(R.string.blad_obrazek, true);
		} else if (plik.contains("MaxSmsFromOneSenderException")) {
			wynik = getLocalizedText(R.string.blad_wykorzystano_limit, true);
		} else if (plik.contains("MaxSmsOneContentException")) {
			wynik = getLocalizedText(R.string.blad_wykorzystano_limit, true);
		} else if (plik.contains("MaxSmsFromOneIPException")) {
			wynik = getLocalizedText(R.string.blad_wykorzystano_limit, true);
		} else if (plik.contains("MaxSmsToOneReceiverException")) {
			wynik = getLocalizedText(R.string.blad_wykorzystano_odbiorca, true);
		} else if (plik.startsWith("timeout")) {
			wynik = getLocalizedText(R.string.blad_timeout, true);
		} else if (plik.startsWith("dns")) {
			wynik = getLocalizedText(R.string.blad_dns, true);
		} else {
			wynik = getLocalizedText(R.string.blad_nieznany, true);
		}

		return wynik;
	}

	/**
	 * Sends through one of the two T-Mobile web APIs, chosen by orgOmnix, trying each stored
	 * account of the matching service in turn. Each account's reply is a line of four
	 * semicolon-separated fields: a status code, then three counters. Code 0 is success and
	 * reports the balance; code 8 ends the loop at once; other codes add an error line and try the
	 * next account.
	 */
	private String sendTMobileMessage(String numerTelefonu, String wiadomosc, String sender, boolean orgOmnix, String loginOmnix, boolean sms) {
		StringBuilder wynik = new StringBuilder();

		String url;

		// One client is shared by every account in this method, unlike the other multi-account
		// gateways.
		httpClient = WebClient.createClient();
		String nazwa;
		if (orgOmnix) {
			nazwa = "Omnix Multimedialna";
		} else {
			nazwa = "Omnix Sponsorowana";
		}
		baza = new SmsDatabase(ElroZa.appContext);
		List<String> loginy = baza.getAccountValues(nazwa, "login");
		List<String> hasla = baza.getAccountValues(nazwa, "haslo");
		baza.close();
		if (loginOmnix != null && loginy != null && hasla != null) {
			int loginCount = loginy.size();
			for (int i = 0; i < loginCount; i++) {
				if (loginy.get(i).equals(loginOmnix)) {
					String dobreHaslo = hasla.get(i);
					loginy.clear();
					hasla.clear();
					loginy.add(loginOmnix);
					hasla.add(dobreHaslo);
					break;
				}
			}
		}

		WebClient wc;
		String iloscSMS;
		String odpowiedzSerwera;
		String limit;
		String wykorzystane;
		String[] wartosci;
		int retry;
		String login;
		int size = loginy.size();
		for (int i = 0; i < size; i++) {
			// The sender prefix is rebuilt from the original text on each pass, so it is added
			// only once per request.
			String tresc = PhoneHelper.sanitize(wiadomosc);
			String nadawca = PhoneHelper.sanitize(sender);
			if (nadawca.length() > 0) {
				tresc = nadawca + ":" + tresc;
			}

			retry = 0;
			// An "Error 500--Internal Server Error" reply is retried. retry counts 1, 2, 3 and
			// continues, then reaches 4 and breaks, so at most four requests are made per account.
			while (true) {
				wc = new WebClient(httpClient);
				if (orgOmnix) {
					url = "https://www.t-mobile.pl/msg/api/do/tinker/omnix";
				} else {
					url = "https://www.t-mobile.pl/msg/api/do/tinker/sponsored";
				}
				wc.setUrl(url);
				wc.setMethod("POST");
				wc.addParam("message", tresc);
				wc.addParam("number", numerTelefonu);
				wc.addParam("password", hasla.get(i));
				wc.addParam("login", loginy.get(i));
				// The success and failure redirect targets both point at the same app host page.
				wc.addParam("failure", "http://www.app-host.example/omnix.php");
				wc.addParam("success", "http://www.app-host.example/omnix.php");
				if (sms) {
					wc.addParam("mms", "false");
				} else {
					wc.addParam("mms", "true");
				}
				wc.send();

				if (cancelled) return null;
				odpowiedzSerwera = wc.getResult().trim();
				if (odpowiedzSerwera.contains("Error 500--Internal Server Error")) {
					retry++;
					if (retry < 4) {
						continue;
					}
				}
				break;
			}
			// The reply must be digits, then three fields of digits or 'n', such as "0;12;n;3".
			// Anything else, including a final error 500 page, falls to the text checks below.
			if (odpowiedzSerwera.matches("^\\d+;[\\dn]+;[\\dn]+;[\\dn]+$")) {
				wartosci = odpowiedzSerwera.split(";");
				// For "0;12;n;3", kod is 0, iloscSMS "12", limit "n" and wykorzystane "3".
				int kod = Integer.valueOf(wartosci[0]);
				iloscSMS = wartosci[1];
				limit = wartosci[2];
				wykorzystane = wartosci[3];

				switch (kod) {
				case 0:
					if (i > 0) {
						promoteAccount(nazwa, loginy, hasla, i);
					}
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_ok, false));
					// Multimedia accounts report the limit and used counters and skip any that are
					// 'n'. Sponsored accounts report only the SMS count.
					if (orgOmnix) {
						if (!limit.equals("n")) {
							wynik.append(ElroZa.appContext.getString(R.string.sms_pozostalo_zetonow) + limit + "</b>");
						}
						if (!wykorzystane.equals("n")) {
							wynik.append(ElroZa.appContext.getString(R.string.sms_zuzyto_zetonow) + wykorzystane + "</b>");
						}
					} else {
						if (!iloscSMS.equals("n")) {
							wynik.append(ElroZa.appContext.getString(R.string.sms_pozostalo_smsow) + iloscSMS + "</b>");
						}
					}
					return wynik.toString();
				case 1:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_awaria, true));
					break;
				case 2:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_nieprawidlowy_login, true));
					break;
				case 3:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_zablokowany, true));
					break;
				case 5:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_zablokowany, true));
					break;
				case 7:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_wykorzystano_limit, true));
					break;
				// Code 8 returns without trying the remaining accounts; codes 3 and 5 share one
				// blocked message.
				case 8:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_nieprawidlowy_numer, true));
					return wynik.toString();
				case 9:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_zbyt_dluga, true));
					break;
				case 10:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_zetony, true));
					break;
				default:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_nieznany, true));
				}
			} else {
				// Unparsed replies are sorted into timeout, dns, server failure, and unknown.
				if (odpowiedzSerwera.startsWith("timeout")) {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
				} else if (odpowiedzSerwera.startsWith("dns")) {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
				} else if (odpowiedzSerwera.contains("Error 500--Internal Server Error")) {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_awaria, true));
				} else {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_nieznany, true));
				}
			}
		}
		return wynik.toString();
	}

	/**
	 * Builds one multipart part without its leading boundary; the caller sends the first boundary.
	 * A name of "a" and data of "1" give Content-Disposition: form-data; name="a", a blank line,
	 * then 1, then the boundary. A final part closes the boundary with "--".
	 */
	private static String buildMultipartField(String nazwaPola, String dane, boolean last) {
		String wynik = "Content-Disposition: form-data; name=\"" + nazwaPola + "\"" + "\r\n" + "\r\n" + dane + "\r\n" + "-----------------------------41184676334";
		if (last) {
			wynik = wynik + "--" + "\r\n";
		} else {
			wynik = wynik + "\r\n";
		}
		return wynik;
	}

	/**
	 * Wraps text in a font tag whose color is the resource color int, written as a signed decimal.
	 */
	private static String formatColoredHtml(String tekst, boolean blad) {
		if (blad) {
			String kolor = ElroZa.appContext.getResources().getColor(R.color.kolor_blad) + "";
			tekst = "<font color=" + kolor + ">" + tekst + "</font><br>";
		} else {
			String kolor = ElroZa.appContext.getResources().getColor(R.color.kolor_ok) + "";
			tekst = "<font color=" + kolor + ">" + tekst + "</font>";
			// Only success text gets ";OK;", and callers search for that marker to tell success
			// from failure; error text gets a line break instead.
			tekst += ";OK;";
		}
		return tekst;
	}

	/**
	 * Produces "<b>login</b>: " followed by the colored text, the per-account line used by the
	 * multi-account gateways.
	 */
	private static String formatErrorLine(String login, String blad, boolean czyBlad) {
		return "<b>" + login + "</b>" + ": " + formatColoredHtml(blad, czyBlad);
	}

	// zamienia miejscami udane konto z pierwszym, aby następnym razem było użyte jako pierwsze
	private void promoteAccount(String nazwaUslugi, List<String> loginy, List<String> hasla, int offset) {
		// Swaps the stored credentials of the successful account (offset) and the first account,
		// but only when ElroZa.sequentialSend is on. Both row ids are looked up before either
		// update; otherwise the second lookup would find the row just rewritten. With logins [a,
		// b, c] and offset 2, a's row gets c's login and password and c's row gets a's.
		if (ElroZa.sequentialSend) {
			baza = new SmsDatabase(ElroZa.appContext);
			int id1 = baza.findAccountId(nazwaUslugi, loginy.get(offset));
			int id2 = baza.findAccountId(nazwaUslugi, loginy.get(0));
			baza.updateAccount(id2, nazwaUslugi, loginy.get(offset), hasla.get(offset));
			baza.updateAccount(id1, nazwaUslugi, loginy.get(0), hasla.get(0));
			baza.close();
		}
	}

	/**
	 * Logs in to WapSter with each stored account and posts the SMS form. If the promo checkbox is
	 * enabled, it first tries a promo SMS and falls back to a normal one on refusal. The first
	 * account whose reply holds the sent notice wins, and the balance is added when the page shows
	 * it. Other accounts add their error lines.
	 */
	private String sendWapster(String numerTelefonu, String wiadomosc, String sender, String loginWapster) {
		StringBuilder wynik = new StringBuilder();
		baza = new SmsDatabase(ElroZa.appContext);
		List<String> loginy = baza.getAccountValues("WapSter", "login");
		List<String> hasla = baza.getAccountValues("WapSter", "haslo");
		baza.close();
		if (loginWapster != null && loginy != null && hasla != null) {
			int loginCount = loginy.size();
			for (int i = 0; i < loginCount; i++) {
				if (loginy.get(i).equals(loginWapster)) {
					String dobreHaslo = hasla.get(i);
					loginy.clear();
					hasla.clear();
					loginy.add(loginWapster);
					hasla.add(dobreHaslo);
					break;
				}
			}
		}

		Pattern wzorzecWyslane = Pattern.compile("<span class=\"yellowbold\">>></span> <b>(SMS zosta. pomy[^<]+)");
		Pattern wzorzecNiestety = Pattern.compile("<span class=\"yellowbold\">>></span> <b>(Niestety[^<]+)");
		Pattern wzorzecAlert = Pattern.compile("window.alert\\(\"(B..d logowania[^\"]+)");
		Pattern wzorzecSaldo = Pattern.compile("<nobr>konto:&nbsp;</nobr></td><td[^>]+><nobr><a[^>]+>([^<]+).+&nbsp;promo SMS:&nbsp;</a></nobr></td><td[^>]+><nobr><a[^>]+>([^<]+)");
		Pattern wzorzecPromo = Pattern.compile("<input[^>]+name=\"promosms\"[^>]+disabled>");
		Matcher dopasowanieWyslane;
		Matcher dopasowanieNiestety;
		Matcher dopasowanieAlert;
		WebClient wc;
		// Only the Polish prefix is handled here: 48 plus nine digits loses the 48, and any other
		// number is sent unchanged.
		if (numerTelefonu.length() == 11 && numerTelefonu.startsWith("48")) {
			numerTelefonu = numerTelefonu.replaceFirst("48", "");
		}
		wiadomosc = PhoneHelper.sanitize(wiadomosc);
		String nadawca = PhoneHelper.sanitize(sender);
		if (nadawca.length() > 0) {
			wiadomosc = nadawca + ":" + wiadomosc;
		}

		int size = loginy.size();
		String login;
		boolean promo;
		// promo is reset and a fresh client made for each account, so one account's login and
		// promo state do not affect the next.
		for (int i = 0; i < size; i++) {
			promo = false;
			httpClient = WebClient.createClient();
			wc = new WebClient(httpClient);
			wc.setUrl("https://www.wapster.pl/login.aspx");
			wc.addHeader("Content-Type", "application/x-www-form-urlencoded");
			wc.setMethod("POST");
			wc.addParam("menu", "");
			wc.addParam("pos", "");
			wc.addParam("sub", "");
			wc.addParam("globalSearch", "");
			wc.addParam("usr_login", loginy.get(i));
			wc.addParam("usr_pass", hasla.get(i));
			wc.send();
			if (cancelled) return null;
			String odpowiedz = wc.getResult();

			// A logoff link in the reply marks a logged-in page; without it the login error branch
			// reads the alert text.
			if (odpowiedz.contains("http://www.wapster.pl/index.aspx?logoff=1")) {

				// promo is true only when no disabled promosms input is found on the page, meaning
				// the promo box can be ticked.
				Matcher dopasowanie = wzorzecPromo.matcher(odpowiedz);
				if (!dopasowanie.find()) {
					promo = true;
				}

				wc = new WebClient(httpClient);
				wc.setUrl("https://www.wapster.pl/sms.aspx");
				wc.addHeader("Content-Type", "application/x-www-form-urlencoded");
				wc.setMethod("POST");
				wc.addParam("menu", "0");
				wc.addParam("pos", "2");
				wc.addParam("sub", "");
				wc.addParam("type", "1");
				wc.addParam("mmsPath", "");
				wc.addParam("mmsSize", "");
				wc.addParam("globalSearch", "");
				wc.addParam("to", numerTelefonu);
				wc.addParam("body", wiadomosc);
				wc.addParam("signature", "");
				wc.addParam("book", "0");
				wc.addParam("categories", "823");
				wc.addParam("texts", "0");
				if (promo) {
					wc.addParam("promosms", "ok");
				}
				wc.send();
				if (cancelled) return null;
				odpowiedz = wc.getResult();
				// odmowa dla promocyjnego SMS - ponowna wysyłka jako zwykły
				dopasowanieNiestety = wzorzecNiestety.matcher(odpowiedz);
				// A refusal to a promo send triggers one repeat with the same fields minus
				// promosms; the second reply replaces the first.
				if (promo && dopasowanieNiestety.find()) {
					wc = new WebClient(httpClient);
					wc.setUrl("https://www.wapster.pl/sms.aspx");
					wc.addHeader("Content-Type", "application/x-www-form-urlencoded");
					wc.setMethod("POST");
					wc.addParam("menu", "0");
					wc.addParam("pos", "2");
					wc.addParam("sub", "");
					wc.addParam("type", "1");
					wc.addParam("mmsPath", "");
					wc.addParam("mmsSize", "");
					wc.addParam("globalSearch", "");
					wc.addParam("to", numerTelefonu);
					wc.addParam("body", wiadomosc);
					wc.addParam("signature", "");
					wc.addParam("book", "0");
					wc.addParam("categories", "823");
					wc.addParam("texts", "0");
					wc.send();
					odpowiedz = wc.getResult();
				}
				// The sent notice text is shown in green as the success line, with ";OK;" added by
				// formatColoredHtml.
				dopasowanieWyslane = wzorzecWyslane.matcher(odpowiedz);
				if (dopasowanieWyslane.find()) {
					if (i > 0) {
						promoteAccount("WapSter", loginy, hasla, i);
					}

					login = loginy.get(i);
					wynik.append(formatErrorLine(login, dopasowanieWyslane.group(1), false));
					// The balance row gives two values, account and promo, and is shown only when
					// the pattern matches.
					Matcher dopasowanieSaldo = wzorzecSaldo.matcher(odpowiedz);
					if (dopasowanieSaldo.find()) {
						wynik.append(ElroZa.appContext.getString(R.string.sms_konto) + dopasowanieSaldo.group(1) + "</b>");
						wynik.append(ElroZa.appContext.getString(R.string.sms_promo) + dopasowanieSaldo.group(2) + "</b>");
					}
					return wynik.toString();
				} else {
					// Matched again on the final reply, because the earlier matcher may refer to
					// the promo attempt's page.
					dopasowanieNiestety = wzorzecNiestety.matcher(odpowiedz);
					if (dopasowanieNiestety.find()) {
						String blad = dopasowanieNiestety.group(1);
						if (blad.length() > 0) {
							login = loginy.get(i);
							wynik.append(formatErrorLine(login, blad, true));
						}
					} else {
						if (odpowiedz.startsWith("timeout")) {
							login = loginy.get(i);
							wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
						} else if (odpowiedz.startsWith("dns")) {
							login = loginy.get(i);
							wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
						} else {
							login = loginy.get(i);
							wynik.append(formatLocalizedError(login, R.string.blad_nieznany, true));
						}

					}
				}
			} else {
				// The dots in the alert pattern match any character. The literal two-character
				// sequence backslash-n in the alert text becomes an HTML line break.
				dopasowanieAlert = wzorzecAlert.matcher(odpowiedz);
				if (dopasowanieAlert.find()) {
					String blad = dopasowanieAlert.group(1);
					login = loginy.get(i);
					wynik.append(formatErrorLine(login, blad.replace("\\n", "<br>"), true));
				} else {
					if (odpowiedz.startsWith("timeout")) {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
					} else if (odpowiedz.startsWith("dns")) {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
					} else {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_logowanie, true));
					}
				}
			}
		}
		return wynik.toString();
	}

	/**
	 * Sends through the GSMService.pl HTTP API with each stored account in turn. Each reply starts
	 * with a numeric code, mapped to a localized message. Code 3, and codes 10 and 13 which are
	 * rewritten to 3, count as sent; after a send the balance endpoint is read and shown. Code 5
	 * stops at once; other codes try the next account.
	 */
	private String sendGsmService(String numerTelefonu, String wiadomosc, String sender, String wysylka, String loginGsm) {
		Pattern wzorzec000 = Pattern.compile("^(\\d+)(.+)?$", Pattern.DOTALL);
		Pattern wzorzec804 = Pattern.compile("^(\\d+)(.+?)\\|(.+?)$", Pattern.DOTALL);
		Matcher dopasowanie000;
		Matcher dopasowanie804;
		StringBuilder wynik = new StringBuilder();
		WebClient wc;
		httpClient = WebClient.createClient();
		wiadomosc = PhoneHelper.sanitize(wiadomosc);
		String nadawca = PhoneHelper.sanitize(sender);
		// Type "1" is used by default; numbers with dialling code 48 use type "3", and only for
		// those is the sender prefixed to the text.
		String typ = "1";
		String kierunkowy = ElroZa.phoneHelper.findCountryCode(numerTelefonu);
		if (kierunkowy != null) {
			if (kierunkowy.equals("48")) {
				typ = "3";
				if (nadawca.length() > 0) {
					wiadomosc = nadawca + ":" + wiadomosc;
				}
			}
		}

		baza = new SmsDatabase(ElroZa.appContext);
		List<String> loginy = baza.getAccountValues("GSMService.pl", "login");
		List<String> hasla = baza.getAccountValues("GSMService.pl", "haslo");
		baza.close();
		if (loginGsm != null && loginy != null && hasla != null) {
			int loginCount = loginy.size();
			for (int i = 0; i < loginCount; i++) {
				if (loginy.get(i).equals(loginGsm)) {
					String dobreHaslo = hasla.get(i);
					loginy.clear();
					hasla.clear();
					loginy.add(loginGsm);
					hasla.add(dobreHaslo);
					break;
				}
			}
		}
		int size = loginy.size();
		String login;
		for (int i = 0; i < size; i++) {
			// Sanitizing again on each pass repeats the work on text already cleaned before the
			// loop.
			wiadomosc = PhoneHelper.sanitize(wiadomosc);
			nadawca = PhoneHelper.sanitize(nadawca);
			wc = new WebClient(httpClient);
			wc.setUrl("https://api.gsmservice.pl/send.php");
			wc.setMethod("POST");
			wc.addParam("login", loginy.get(i));
			wc.addParam("pass", hasla.get(i));
			wc.addParam("recipient", numerTelefonu);
			wc.addParam("text", wiadomosc);
			wc.addParam("type", typ);
			wc.addParam("sender", nadawca);
			// The delivery time is sent only when one was given.
			if (wysylka != null) {
				wc.addParam("deliv_time", wysylka);
			}
			wc.send();
			if (cancelled) return null;
			String odpowiedz = wc.getResult().trim();
			// The code is the leading digits of the trimmed reply: "003 ..." gives 3 and "13"
			// gives 13. A reply that does not start with a digit goes to the timeout, dns and
			// unknown checks.
			dopasowanie000 = wzorzec000.matcher(odpowiedz);
			if (dopasowanie000.find()) {
				int wartosc = Integer.valueOf(dopasowanie000.group(1));
				boolean ostrzezenie = false;
				// kody 10 i 13 oznaczają wysłanie z ostrzeżeniem
				if (wartosc == 10) {
					// Codes 10 and 13 add their own non-error line, set ostrzezenie so the plain
					// ok line is skipped, and then run the success case.
					wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_010, false));
					ostrzezenie = true;
					wartosc = 3;
				} else if (wartosc == 13) {
					wynik.append(formatLocalizedError(loginy.get(i), R.string.blad_013, false));
					ostrzezenie = true;
					wartosc = 3;
				}
				switch (wartosc) {
				case 0:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_000, true));
					break;
				case 1:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_niedozwolony_wyraz, true));
					break;
				case 2:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_niewyslano, true));
					break;
				// The winning account is moved to the front before the balance request, so a
				// cancel during that request keeps the promotion.
				case 3:
					if (i > 0) {
						promoteAccount("GSMService.pl", loginy, hasla, i);
					}
					if (!ostrzezenie) {
						login = loginy.get(i);
						wynik.append(formatLocalizedError(login, R.string.blad_ok, false));
					}
					// stan konta
					wc = new WebClient(httpClient);
					// The balance is read with the same login and password after a successful
					// send.
					wc.setUrl("https://api.gsmservice.pl/getbalance.php");
					wc.setMethod("POST");
					wc.addParam("login", loginy.get(i));
					wc.addParam("pass", hasla.get(i));
					wc.send();
					if (cancelled) return null;
					odpowiedz = wc.getResult().trim();
					// Group 3 is everything after the first '|'. A reply such as "804 x|12.50"
					// shows "12.50 zł".
					dopasowanie804 = wzorzec804.matcher(odpowiedz);
					if (dopasowanie804.find()) {
						wynik.append(ElroZa.appContext.getString(R.string.sms_konto) + dopasowanie804.group(3) + " z\u0142</b>");
					}
					return wynik.toString();
				case 4:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_004, true));
					break;
				case 5:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_nieprawidlowy_numer, true));
					// An invalid number returns without trying the other accounts.
					return wynik.toString();
				case 7:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_007, true));
					break;
				case 8:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_008, true));
					break;
				case 9:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_009, true));
					break;
				case 11:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_011, true));
					break;
				case 12:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_012, true));
					break;
				case 210:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_210, true));
					break;
				case 211:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_211, true));
					break;
				case 212:
					// Code 212 shows the same string as code 210.
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_210, true));
					break;
				case 300:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_300, true));
					break;
				case 301:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_301, true));
					break;
				default:
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_nieznany, true));
					break;
				}
			} else {
				if (odpowiedz.startsWith("timeout")) {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_timeout, true));
				} else if (odpowiedz.startsWith("dns")) {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_dns, true));
				} else {
					login = loginy.get(i);
					wynik.append(formatLocalizedError(login, R.string.blad_nieznany, true));
				}
			}
		}
		return wynik.toString();
	}

	/**
	 * Downloads a captcha image as a Drawable. With nowyKlient false it reuses httpClient, keeping
	 * the cookies of the session that produced the image URL. With true it starts a new client
	 * first, discarding that session.
	 */
	public final Drawable fetchCaptchaImage(String url, boolean nowyKlient) {
		if (nowyKlient) {
			httpClient = WebClient.createClient();
		}
		return new WebClient(httpClient).fetchDrawable(url);
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Second half of the aFreeSMS send: puts the user's captcha answer into the query saved by
	 * sendAfreeSms and posts it to the processMsg handler on the same session. A page redirect
	 * counts as success. Otherwise each error message block is turned from HTML into plain text
	 * and shown. Without either, a localized failure is returned.
	 */
	public final String wyslijAfreeSMS(String token) {
		Pattern wysylanieWzorzec = Pattern.compile("<cmd.+?t=\"errormsg\".+?>(<\\!\\[CDATA.+?)</cmd>");
		Pattern przekierowanie = Pattern.compile("window.location = \"[^\"]+");

		Date data = new Date();
		// A null token leaves the ";TOKEN;" placeholder in the query. Since coWyslac is
		// overwritten, a second call on the same instance finds no placeholder left.
		if (token != null) {
			coWyslac = coWyslac.replace(";TOKEN;", token);
		}

		WebClient wc = new WebClient(httpClient);
		wc.setUrl("http://www.afreesms.com/freesms/");
		wc.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		wc.addHeader("Referer", "http://www.afreesms.com/freesms/");
		wc.setMethod("POST");
		wc.addParam("xajax", "processMsg");
		wc.addParam("xajaxr", String.valueOf(data.getTime()));
		wc.addParam("xajaxargs[]", coWyslac);
		wc.send();
		if (cancelled) return null;
		String plik = wc.getResult();

		Matcher dopasowanie2 = przekierowanie.matcher(plik);

		// A window.location assignment in the reply is taken as a successful send.
		if (dopasowanie2.find()) {
			return getLocalizedText(R.string.blad_ok, false);
		}

		Matcher dopasowanie = wysylanieWzorzec.matcher(plik);
		String komunikat;
		StringBuilder sb = new StringBuilder();
		// Every errormsg command is collected; its CDATA content goes through Html.fromHtml and
		// ends with a newline.
		while (dopasowanie.find()) {
			komunikat = dopasowanie.group(1);
			komunikat = Html.fromHtml(komunikat).toString();
			sb.append(komunikat + "\n");
		}
		if (sb.length() > 0) {
			return formatColoredHtml(sb.toString(), true);
		}

		String wyjatek;
		if (plik.startsWith("timeout")) {
			wyjatek = getLocalizedText(R.string.blad_timeout, true);
		} else if (plik.startsWith("dns")) {
			wyjatek = getLocalizedText(R.string.blad_dns, true);
		} else {
			wyjatek = getLocalizedText(R.string.blad_wysylanie, true);
		}

		return wyjatek;
	}

	/**
	 * Posts the compose form with the randForm value kept from sendPlayGateway, plus the captcha
	 * answer when given. If the reply asks for confirmation, it posts the multipart confirm
	 * button. An info span then means success. When ElroZa.showPlayBalance is set, a second SSO
	 * chain logs in to the account site and appends the balances found. Failures are shown from
	 * the warning span, the generic error page, or a localized message.
	 */
	public final String wyslijPlaySms(String numerTelefonu, String wiadomosc, String sender, String wysylka, String loginPlay, String odpowiedzCaptcha) {
		Pattern wzorzec = Pattern.compile("warning\"><span>([^<]+)</span></p>");
		Pattern wzorzecSukces = Pattern.compile("info\"><span>([^<]+)</span></p>");
		Pattern wzorzecKonto = Pattern.compile("SMS do wszystkich.+?(\\d+,\\d{2})", Pattern.DOTALL);
		Pattern wzorzecPakiet = Pattern.compile("Pakiet Z.+wek.+?(\\d+,\\d{2})", Pattern.DOTALL);
		Pattern wzorzecSaldoPrzedplaty = Pattern.compile("Konto</li>.+?(\\d+,\\d{2})", Pattern.DOTALL);
		StringBuilder wynik = new StringBuilder();
		wiadomosc = PhoneHelper.sanitize(wiadomosc);
		String nadawca = PhoneHelper.sanitize(sender);
		if (odpowiedzCaptcha != null) {
			odpowiedzCaptcha = PhoneHelper.sanitize(odpowiedzCaptcha);
		}
		if (nadawca.length() > 0) {
			wiadomosc = nadawca + ":" + wiadomosc;
		}
		// No delivery time is sent as "0". A null login falls back to the account kept by
		// sendPlayGateway when it returned a captcha.
		if (wysylka == null) wysylka = "0";
		if (loginPlay == null) loginPlay = ElroZa.accountName;
		WebClient wc;
		String odpowiedz;
		String odpowiedz2;
		wc = new WebClient(httpClient);
		wc.setUrl("https://bramka.play.pl/composer/public/editableSmsCompose.do");
		wc.setMethod("POST");
		wc.addParam("recipients", numerTelefonu);
		wc.addParam("content_in", wiadomosc);
		wc.addParam("czas", wysylka);

		if (odpowiedzCaptcha != null) {
			wc.addParam("inputCaptcha", odpowiedzCaptcha);
		}
		// The message is sent twice: as typed in content_in and encoded by
		// PhoneHelper.encodeContent in content_out.
		wc.addParam("content_out", PhoneHelper.encodeContent(wiadomosc));
		wc.addParam("templateId", "");
		wc.addParam("sendform", "on");
		wc.addParam("composedMsg", "");
		// randomToken must hold the randForm from the preceding sendPlayGateway on this instance.
		wc.addParam("randForm", randomToken);
		wc.addParam("old_signature", "");
		wc.addParam("old_content", "");
		wc.send();
		if (cancelled) return null;

		odpowiedz = wc.getResult();

		// Only a reply asking for SMS_SEND_CONFIRMED can lead to success; other replies go
		// straight to the error checks below.
		if (odpowiedz.contains("SMS_SEND_CONFIRMED")) {
			String tresc = "";
			tresc = tresc + buildMultipartField("SMS_SEND_CONFIRMED.x", "31", false);
			tresc = tresc + buildMultipartField("SMS_SEND_CONFIRMED.y", "5", false);
			tresc = tresc + buildMultipartField("SMS_SEND_CONFIRMED", "Wyślij", true);

			wc = new WebClient(httpClient);
			wc.setUrl("https://bramka.play.pl/composer/public/editableSmsCompose.do");
			wc.setMethod("POST");

			// Headers from the earlier request are cleared so only the multipart Content-Type goes
			// with this body. Its boundary has two fewer dashes than the boundary lines, as
			// multipart framing requires.
			wc.clearHeaders();
			wc.addHeader("Content-Type", "multipart/form-data; boundary=---------------------------41184676334");
			wc.execute("-----------------------------41184676334" + "\r\n" + tresc);

			if (cancelled) return null;

			odpowiedz = wc.getResult();

			Matcher dopasowanieSukces = wzorzecSukces.matcher(odpowiedz);
			if (dopasowanieSukces.find()) {
				wynik.append(formatLocalizedError(loginPlay, R.string.blad_ok, false));

				if (ElroZa.showPlayBalance) {
					// stan konta z Play24
					int tries = 0;
					// Each SSO step is tried until its reply holds a base64 blob. tries reaches 4
					// after the fourth failure and ends the loop, so at most four requests are
					// made.
					while (true) {
						wc = new WebClient(httpClient);
						wc.setUrl("https://24.play.pl");
						wc.setMethod("GET");

						wc.clearHeaders();
						wc.send();
						if (cancelled) return null;
						odpowiedz = wc.getResult();
						if (base64Wzorzec.matcher(odpowiedz).find()) {
							break;
						}
						tries++;
						if (tries > 3) {
							break;
						}
					}

					String samlRequest;

					Matcher dopasowanie = base64Wzorzec.matcher(odpowiedz);
					if (dopasowanie.find()) {
						samlRequest = dopasowanie.group();
					} else {
						// Without a blob the balance error text is added to the success line, and
						// the send is still reported as done.
						return wynik.append(ElroZa.appContext.getResources().getString(R.string.kom_blad_stankonta)).toString();
					}

					tries = 0;
					while (true) {
						wc = new WebClient(httpClient);
						wc.setUrl("https://logowanie.play.pl/p4-idp2/SSOrequest.do?action=sso");
						wc.addHeader("Content-Type", "application/x-www-form-urlencoded");
						wc.setMethod("POST");
						wc.addParam("SAMLRequest", samlRequest);
						wc.addParam("target", "play24");
						wc.send();
						if (cancelled) return null;
						odpowiedz = wc.getResult();
						if (base64Wzorzec.matcher(odpowiedz).find()) {
							break;
						}
						tries++;
						if (tries > 3) {
							break;
						}
					}

					String samlResponse;

					dopasowanie = base64Wzorzec.matcher(odpowiedz);
					if (dopasowanie.find()) {
						samlResponse = dopasowanie.group();
					} else {
						return wynik.append(ElroZa.appContext.getResources().getString(R.string.kom_blad_stankonta)).toString();
					}

					wc = new WebClient(httpClient);
					wc.setUrl("https://24.play.pl/Play24/login?action=sso");
					wc.setMethod("POST");
					wc.addParam("SAMLResponse", samlResponse);
					wc.addParam("target", "play24");
					wc.send();
					if (cancelled) return null;

					wc = new WebClient(httpClient);
					wc.setUrl("https://24.play.pl/Play24/dwr/call/plaincall/balanceRemoteService.getBalances.dwr");
					wc.setMethod("POST");
					wc.addParam("callCount", "1");
					wc.addParam("windowName", "");
					wc.addParam("c0-scriptName", "balanceRemoteService");
					wc.addParam("c0-methodName", "getBalances");
					wc.addParam("c0-id", "0");
					wc.addParam("batchId", "3");
					wc.addParam("instanceId", "0");
					wc.addParam("page", "/Play24/Welcome");
					// The script session id is 27 random characters followed by a fixed suffix.
					wc.addParam("scriptSessionId", PhoneHelper.randomString(27, false, false) + "/QEJYNmk-zkpoagqib");
					wc.send();

					odpowiedz = wc.getResult();

					Matcher dopasowanie2;
					String saldo;

					// Each balance that matches is appended. saldo keeps the last value found and
					// stays null only if none matched, which triggers the balance error text.
					dopasowanie2 = wzorzecSaldoPrzedplaty.matcher(odpowiedz);
					saldo = null;
					if (dopasowanie2.find()) {
						saldo = dopasowanie2.group(1);
						wynik.append(ElroZa.appContext.getString(R.string.sms_konto) + saldo + " zł</b>");
					}

					dopasowanie = wzorzecPakiet.matcher(odpowiedz);
					if (dopasowanie.find()) {
						saldo = dopasowanie.group(1);
						wynik.append(ElroZa.appContext.getString(R.string.sms_pakiet_zlotowek) + saldo + " zł</b>");
					}

					dopasowanie = wzorzecKonto.matcher(odpowiedz);
					if (dopasowanie.find()) {
						saldo = dopasowanie.group(1);
						wynik.append(ElroZa.appContext.getString(R.string.sms_do_wszystkich) + saldo + "</b>");
					}

					if (saldo == null) {
						wynik.append(ElroZa.appContext.getResources().getString(R.string.kom_blad_stankonta));
					}
				}
				return wynik.toString();
			}
		}

		// Failure path: the warning span is shown first, then the generic error page, then the
		// timeout, dns or send failure text.
		Matcher dopasowanie = wzorzec.matcher(odpowiedz);
		if (dopasowanie.find()) {
			String komunikat = dopasowanie.group(1);
			wynik.append(formatErrorLine(loginPlay, komunikat, true));
		} else {
			dopasowanie = wzorzecBledu.matcher(odpowiedz);
			if (dopasowanie.find()) {
				odpowiedz2 = dopasowanie.group(1).replaceAll("\\s{2}", "") + dopasowanie.group(2).replaceAll("\\s{2}", "");
				odpowiedz2 = odpowiedz2.replace("<br/>", "");
				wynik.append(formatErrorLine(loginPlay, odpowiedz2, true));
			} else {
				if (odpowiedz.startsWith("timeout")) {
					wynik.append(formatLocalizedError(loginPlay, R.string.blad_timeout, true));
				} else if (odpowiedz.startsWith("dns")) {
					wynik.append(formatLocalizedError(loginPlay, R.string.blad_dns, true));
				} else {
					wynik.append(formatLocalizedError(loginPlay, R.string.blad_wysylanie, true));
				}
			}
		}
		return wynik.toString();
	}

	/**
	 * Entry point: chooses a gateway by nazwaUslugi and returns its HTML result, null on cancel,
	 * or "blad" for an unknown name. Plus, Orange, MyPolonia and ManiakSMS are handled inline, and
	 * the rest are passed to their helpers. loginPlayOrange picks a single stored account for any
	 * gateway that has accounts. token and password carry the captcha challenge and answer for the
	 * gateways that need them. request selects SMS over MMS for the two Omnix services.
	 */
	public final String wyslij(String nazwaUslugi, String numerTelefonu, String wiadomosc, String sender, String token, String password, String wysylka,
			String loginPlayOrange, boolean request) {
		String wynik = null;
		WebClient wc;
		if (nazwaUslugi.equals("Plus")) {
			StringBuilder wynik2 = new StringBuilder();
			Pattern wzorzecBledu = Pattern.compile("<div class=\"error\">([^<]+)</div>");
			baza = new SmsDatabase(ElroZa.appContext);
			List<String> loginy = baza.getAccountValues("Plus", "login");
			List<String> hasla = baza.getAccountValues("Plus", "haslo");
			baza.close();
			// Cuts the account lists down to the named login, as the other multi-account gateways
			// do.
			if (loginPlayOrange != null && loginy != null && hasla != null) {
				int loginCount = loginy.size();
				for (int i = 0; i < loginCount; i++) {
					if (loginy.get(i).equals(loginPlayOrange)) {
						String dobreHaslo = hasla.get(i);
						loginy.clear();
						hasla.clear();
						loginy.add(loginPlayOrange);
						hasla.add(dobreHaslo);
						break;
					}
				}
			}
			String plik;
			int amount = loginy.size();
			// With stored accounts, each one logs in on a fresh client before sending. With none,
			// the anonymous captcha send is used.
			if (amount > 0) {
				for (int i = 0; i < amount; i++) {
					httpClient = WebClient.createClient();
					wc = new WebClient(httpClient);
					wc.setUrl("https://www1.plus.pl/sso/logowanie/auth");
					wc.setMethod("POST");
					wc.addParam("action", "login");
					wc.addParam("success-url", "http://www1.plus.pl/bsm/auth");
					wc.addParam("login", loginy.get(i));
					wc.addParam("password", hasla.get(i));
					wc.addParam("x", "82");
					wc.addParam("y", "14");
					wc.send();

					plik = wc.getResult();
					Matcher dopasowanieBledu = wzorzecBledu.matcher(plik);

					// A site error div ends this account's attempt. Its trimmed text is shown, or
					// the invalid-login string if it is empty.
					if (dopasowanieBledu.find()) {
						String blad = dopasowanieBledu.group(1).trim();
						if (blad.length() > 0) {
							wynik2.append(formatErrorLine(loginy.get(i), blad, true));
						} else {
							wynik2.append(formatLocalizedError(loginy.get(i), R.string.blad_nieprawidlowy_login, true));
						}
					} else if (plik.contains("pl.plus.map.bsm.gwt.Bsm")) {
						wynik = sendPlusBsmMessage(numerTelefonu, wiadomosc, sender, token, password, true, true, wysylka);
						if (wynik == null) return null;

						if (wynik.contains(";OK;")) {
							// The result already has ";OK;", so only the bold login is added in
							// front of it.
							wynik2.append("<b>" + loginy.get(i) + "</b>" + ": " + wynik);
							if (i > 0) {
								promoteAccount("Plus", loginy, hasla, i);
							}
							break;
						} else if (wynik.contains(ElroZa.appContext.getResources().getString(R.string.blad_niedozwolony_wyraz))) {
							wynik2.append("<b>" + loginy.get(i) + "</b>" + ": " + wynik);
							break;
						} else {
							// Any other failure is retried once on this account with sms false.
							// Only that second result is kept, and the loop moves on if it also
							// fails.
							wynik = sendPlusBsmMessage(numerTelefonu, wiadomosc, sender, token, password, true, false, wysylka);
							if (wynik == null) {
								return null;
							}
							wynik2.append("<b>" + loginy.get(i) + "</b>" + ": " + wynik);

							if (wynik.contains(";OK;")) {
								if (i > 0) {
									promoteAccount("Plus", loginy, hasla, i);
								}
								break;
							}
						}

					} else {
						if (plik.startsWith("timeout")) {
							wynik2.append(formatLocalizedError(loginy.get(i), R.string.blad_timeout, true));
						} else if (plik.startsWith("dns")) {
							wynik2.append(formatLocalizedError(loginy.get(i), R.string.blad_dns, true));
						} else {
							wynik2.append(formatLocalizedError(loginy.get(i), R.string.blad_logowanie, true));
						}
					}
				}
				wynik = wynik2.toString();
			} else {
				// No stored accounts: a fresh client and the anonymous payload built from token
				// and password.
				httpClient = WebClient.createClient();
				wynik = sendPlusBsmMessage(numerTelefonu, wiadomosc, sender, token, password, false, false, wysylka);
			}

		} else if (nazwaUslugi.equals("Orange")) {
			Pattern wzorzecBledu2 = Pattern.compile("/img/icoError.gif[^>]+>.+?</div>.+?<div class=\"\">(.+?)</div>", Pattern.DOTALL);
			Pattern wzorzecSukces = Pattern.compile("<div class=\"txtGreen bold alignCenter\">.+?</div>", Pattern.DOTALL);
			Matcher dopasowanieBledu2;
			// Orange gateway: posts the mini-SMS form once, with the captcha token and answer, and
			// asks for a copy to the user's own number. If the site refuses only because of that
			// copy number, the form is posted again without it.
			if (numerTelefonu.length() == 11 && numerTelefonu.startsWith("48")) {
				numerTelefonu = numerTelefonu.replaceFirst("48", "");
			}
			wiadomosc = PhoneHelper.sanitize(wiadomosc);
			String nadawca = PhoneHelper.sanitize(sender);
			// An empty sender is sent as "x".
			if (nadawca == null || nadawca.length() == 0) {
				nadawca = "x";
			}
			password = PhoneHelper.sanitize(password);
			String telefonUzytkownika = "";
			// The copy number comes from the license phone number, and only when it is 48 plus
			// nine digits, stored without the 48. Otherwise the field stays empty.
			String numerAtomowy = ElroZa.license.getPhoneNumber();
			if (numerAtomowy != null) {
				if (numerAtomowy.length() == 11 && numerAtomowy.startsWith("48")) {
					telefonUzytkownika = numerAtomowy.replaceFirst("48", "");
				}
			}
			httpClient = WebClient.createClient();
			wc = new WebClient(httpClient);
			wc.setUrl("http://sms.orange.pl/sendsms.aspx");
			wc.addHeader("Referer", "http://sms.orange.pl/minisms.aspx");
			wc.setMethod("POST");
			wc.addParam("RECIPIENT", numerTelefonu);
			wc.addParam("SENDER", nadawca);
			wc.addParam("CHAR_COUNTER", "");
			wc.addParam("SHORT_MESSAGE", wiadomosc);
			wc.addParam("CHK_RESP", "on");
			wc.addParam("RESPINFO", "4");
			wc.addParam("RESPOPTION", "2");
			wc.addParam("CCEMAIL", "");
			wc.addParam("CCMSISDN", telefonUzytkownika);
			wc.addParam("token", token);
			wc.addParam("pass", password);
			wc.addParam("hfDefCC", "1");
			wc.addParam("hfCC", "");
			wc.send();
			String plik = wc.getResult();
			if (cancelled) return null;
			dopasowanieBledu2 = wzorzecBledu2.matcher(plik);
			if (dopasowanieBledu2.find()) {
				// The error is returned at once unless a copy number was sent and the error text
				// contains that phrase. Only that case is retried with CCMSISDN empty.
				if (telefonUzytkownika.length() <= 0 || !dopasowanieBledu2.group(1).contains("SMS z Internetu lub jest spoza sieci")) {
					return formatColoredHtml(dopasowanieBledu2.group(1), true);
				}
				// ponowna próba bez kopii na numer użytkownika
				wc = new WebClient(httpClient);
				wc.setUrl("http://sms.orange.pl/sendsms.aspx");
				wc.addHeader("Referer", "http://sms.orange.pl/minisms.aspx");
				wc.setMethod("POST");
				wc.addParam("RECIPIENT", numerTelefonu);
				wc.addParam("SENDER", nadawca);
				wc.addParam("CHAR_COUNTER", "");
				wc.addParam("SHORT_MESSAGE", wiadomosc);
				wc.addParam("CHK_RESP", "on");
				wc.addParam("RESPINFO", "4");
				wc.addParam("RESPOPTION", "2");
				wc.addParam("CCEMAIL", "");
				wc.addParam("CCMSISDN", "");
				wc.addParam("token", token);
				wc.addParam("pass", password);
				wc.addParam("hfDefCC", "1");
				wc.addParam("hfCC", "");
				wc.send();
				plik = wc.getResult();
				if (cancelled) return null;
				dopasowanieBledu2 = wzorzecBledu2.matcher(plik);
				if (dopasowanieBledu2.find()) {
					return formatColoredHtml(dopasowanieBledu2.group(1), true);
				}
			}
			// Without an error block, success needs the green confirmation div.
			if (wzorzecSukces.matcher(plik).find()) {
				wynik = getLocalizedText(R.string.blad_ok, false);
			} else if (plik.startsWith("timeout")) {
				wynik = getLocalizedText(R.string.blad_timeout, true);
			} else if (plik.startsWith("dns")) {
				wynik = getLocalizedText(R.string.blad_dns, true);
			} else {
				wynik = getLocalizedText(R.string.blad_nieznany, true);
			}

		} else if (nazwaUslugi.equals("Omnix Sponsorowana")) {
			wynik = sendTMobileMessage(numerTelefonu, wiadomosc, sender, false, loginPlayOrange, request);
		} else if (nazwaUslugi.equals("Omnix Multimedialna")) {
			wynik = sendTMobileMessage(numerTelefonu, wiadomosc, sender, true, loginPlayOrange, request);
		} else if (nazwaUslugi.equals("Orange Multi Box")) {
			wynik = sendOrangeMultiBox(numerTelefonu, wiadomosc, sender, loginPlayOrange);
		} else if (nazwaUslugi.equals("Play")) {
			wynik = sendPlayGateway(numerTelefonu, wiadomosc, sender, wysylka, loginPlayOrange);
		} else if (nazwaUslugi.equals("GSMService.pl")) {
			wynik = sendGsmService(numerTelefonu, wiadomosc, sender, wysylka, loginPlayOrange);
		} else if (nazwaUslugi.equals("WapSter")) {
			wynik = sendWapster(numerTelefonu, wiadomosc, sender, loginPlayOrange);
		} else if (nazwaUslugi.equals("aFreeSMS")) {
			wynik = sendAfreeSms(numerTelefonu, wiadomosc, sender);
		} else if (nazwaUslugi.equals("MyPolonia")) {
			// MyPolonia: the form address comes from shared preferences. When absent, it is
			// fetched from the app host and cached. The token and password are posted as the
			// captcha challenge and answer fields.
			String plik;
			Pattern wzorzecBledu = Pattern.compile("<font.+color=\"red\">([^<]+)</font>");
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ElroZa.appContext);
			String adres = sp.getString("adres_mypolonia", null);
			if (adres == null) {
				// aktualny adres bramki pobierany z serwera aplikacji
				wc = new WebClient(httpClient);
				wc.setUrl("http://www.app-host.example/mypolonia.txt");
				wc.setMethod("GET");
				wc.send();
				plik = wc.getResult();

				// Only a reply containing "http" is trimmed and saved. Any other reply leaves
				// adres null and the fixed default URL is used.
				if (plik.contains("http")) {
					plik = plik.trim();
					adres = plik;
					SharedPreferences.Editor settings = sp.edit();
					settings.putString("adres_mypolonia", adres);
					settings.commit();
				}
			}
			if (numerTelefonu.length() == 11 && numerTelefonu.startsWith("48")) {
				numerTelefonu = numerTelefonu.replaceFirst("48", "");
			}
			wiadomosc = PhoneHelper.sanitize(wiadomosc);
			// Spaces in the signature become underscores.
			String nadawca = PhoneHelper.sanitize(sender).replace(" ", "_");
			httpClient = WebClient.createClient();
			wc = new WebClient(httpClient);
			if (adres != null && adres.length() > 0) {
				wc.setUrl(adres);
				wc.addHeader("Referer", adres);
			} else {
				wc.setUrl("http://mypolonia.pl/bramkasms/bramkaaoo1.php");
				wc.addHeader("Referer", " http://mypolonia.pl/bramkasms/bramkaaoo1.php");
			}

			wc.addHeader("Content-Type", " application/x-www-form-urlencoded");
			wc.setMethod("POST");
			wc.addParam("nr", numerTelefonu);
			wc.addParam("wiadomosc", wiadomosc);
			wc.addParam("podpis", nadawca);
			wc.addParam("recaptcha_challenge_field", token);
			wc.addParam("recaptcha_response_field", password);
			wc.addParam("wyslij", "Wyślij");
			wc.send();
			plik = wc.getResult();
			if (cancelled) return null;
			// Success is found by the confirmation text; otherwise a red font element gives the
			// site's error.
			if (plik.contains("Wiadomość została wysłana")) {
				wynik = getLocalizedText(R.string.blad_ok, false);
			} else {
				Matcher dopasowanieBledu = wzorzecBledu.matcher(plik);
				if (dopasowanieBledu.find()) {
					wynik = formatColoredHtml(dopasowanieBledu.group(1), true);
				} else if (plik.startsWith("timeout")) {
					wynik = getLocalizedText(R.string.blad_timeout, true);
				} else if (plik.startsWith("dns")) {
					wynik = getLocalizedText(R.string.blad_dns, true);
				} else {
					wynik = getLocalizedText(R.string.blad_nieznany, true);
				}
			}
		} else if (nazwaUslugi.equals("ManiakSMS")) {
			String plik;
			// ManiakSMS reports both success and failure in a script alert. The alert text decides
			// which one it is.
			Pattern wzorzecBledu = Pattern.compile("<script>alert\\('([^']+)'\\);</script>");
			if (numerTelefonu.length() == 11 && numerTelefonu.startsWith("48")) {
				numerTelefonu = numerTelefonu.replaceFirst("48", "");
			}
			wiadomosc = PhoneHelper.sanitize(wiadomosc);
			String nadawca = PhoneHelper.sanitize(sender);
			httpClient = WebClient.createClient();
			wc = new WebClient(httpClient);
			wc.setUrl("http://www.maniaksms.pl/");
			wc.addHeader("Referer", " http://www.maniaksms.pl/");
			wc.addHeader("Content-Type", " application/x-www-form-urlencoded");
			wc.setMethod("POST");
			wc.addParam("sms[number]", numerTelefonu);
			wc.addParam("sms[sendernumber]", nadawca);
			wc.addParam("sms[message]", wiadomosc);
			wc.addParam("recaptcha_challenge_field", token);
			wc.addParam("recaptcha_response_field", password);
			wc.send();
			plik = wc.getResult();
			if (cancelled) return null;
			Matcher dopasowanieBledu = wzorzecBledu.matcher(plik);
			if (dopasowanieBledu.find()) {
				String blad = dopasowanieBledu.group(1);
				// An alert containing the success phrase is success; any other alert text is shown
				// as an error.
				if (blad != null && blad.contains("wysłany prawidłowo")) {
					wynik = getLocalizedText(R.string.blad_ok, false);
				} else {
					wynik = formatColoredHtml(blad, true);
				}
			} else {
				if (plik.startsWith("timeout")) {
					wynik = getLocalizedText(R.string.blad_timeout, true);
				} else if (plik.startsWith("dns")) {
					wynik = getLocalizedText(R.string.blad_dns, true);
				} else {
					wynik = getLocalizedText(R.string.blad_nieznany, true);
				}
			}
		} else {
			// Unknown gateway names return the plain string "blad", with no HTML and no ";OK;".
			wynik = "blad";
		}
		return wynik;
	}

	/**
	 * Fetches whatever a gateway needs before the user can send, always on a new client kept in
	 * httpClient for the following send. Orange: the form token, plus a message length limit
	 * stored on the Gateway. MyPolonia: the captcha challenge from the page's challenge script.
	 * ManiakSMS: a reloaded captcha challenge. Any other gateway, or a failed lookup, returns the
	 * empty string.
	 */
	public final String getToken(Gateway bramka) {
		String odp = "";
		String nazwa = bramka.getName();
		httpClient = WebClient.createClient();
		WebClient wc;

		if (nazwa.equals("Orange")) {
			// wzorzec takes the token from the first "token=" up to the next quote. wzorzec2 takes
			// the array text after "function pageinit" in an inline script.
			Pattern wzorzec = Pattern.compile("token=(.+?)\"");
			Pattern wzorzec2 = Pattern.compile("<script type=\"text/javascript\">function pageinit.+?\\[([^]]+)", Pattern.DOTALL);
			wc = new WebClient(httpClient);
			wc.setUrl("http://sms.orange.pl/minisms.aspx");
			wc.setMethod("GET");
			wc.send();
			String plik = wc.getResult();
			Matcher dopasowanie = wzorzec.matcher(plik);
			if (dopasowanie.find()) {
				odp = dopasowanie.group(1);
			}
			dopasowanie = wzorzec2.matcher(plik);
			// The quoted list items are joined by removing "', '" and "''", and the limit becomes
			// 640 - (length - 26). For "'ab', 'cd'", the joined "'abcd'" has length 6, giving 640
			// - (6 - 26) = 660.
			if (dopasowanie.find()) {
				String lista = dopasowanie.group(1);
				if (lista != null) {
					int limit = 26;
					int sizeOriginal = 640;
					lista = lista.replace("', '", "");
					lista = lista.replace("''", "");
					int sizeNowy = lista.length();
					bramka.setLimit(sizeOriginal - (sizeNowy - limit));
				}
			}
		} else if (nazwa.equals("MyPolonia")) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ElroZa.appContext);
			String adres = sp.getString("adres_mypolonia", null);
			Pattern wzorzec = Pattern.compile("challenge : '([^']+)");
			Pattern wzorzec3 = Pattern.compile("http://www.google.com/recaptcha/api/challenge\\?k=[^\"]+");

			String plik;
			// The address is resolved the same way as in wyslij, so both methods share the cached
			// preference.
			if (adres == null) {
				wc = new WebClient(httpClient);
				wc.setUrl("http://www.app-host.example/mypolonia.txt");
				wc.setMethod("GET");
				wc.send();

				plik = wc.getResult();
				if (plik.contains("http")) {
					plik = plik.trim();
					adres = plik;
					SharedPreferences.Editor settings = sp.edit();
					settings.putString("adres_mypolonia", adres);
					settings.commit();
				}
			}
			wc = new WebClient(httpClient);
			if (adres != null && adres.length() > 0) {
				wc.setUrl(adres);
			} else {
				wc.setUrl("http://mypolonia.pl/bramkasms/bramkaaoo1.php");
			}
			wc.setMethod("GET");
			wc.send();
			plik = wc.getResult();
			Matcher dopasowanie3 = wzorzec3.matcher(plik);
			// The challenge script URL is taken from the form page, and its reply holds the
			// challenge string.
			if (dopasowanie3.find()) {
				String adresCaptcha = dopasowanie3.group().trim();
				wc = new WebClient(httpClient);
				wc.setUrl(adresCaptcha);
				wc.setMethod("GET");
				wc.send();
				plik = wc.getResult();
				Matcher dopasowanie = wzorzec.matcher(plik);
				if (dopasowanie.find()) {
					odp = dopasowanie.group(1);
				}
			} else {
				// A page without the challenge script clears the cached address, so the next call
				// fetches it from the app host again.
				SharedPreferences.Editor settings = sp.edit();
				settings.putString("adres_mypolonia", null);
				settings.commit();
			}
		} else if (nazwa.equals("ManiakSMS")) {
			Pattern wzorzec = Pattern.compile("challenge : '([^']+)");
			Pattern wzorzec2 = Pattern.compile("site : '([^']+)");
			Pattern wzorzec4 = Pattern.compile("Recaptcha.finish_reload\\('([^']+)");
			Pattern wzorzec3 = Pattern.compile("http://www.google.com/recaptcha/api/challenge\\?k=[^\"]+");

			wc = new WebClient(httpClient);
			wc.setUrl("http://www.maniaksms.pl");
			wc.setMethod("GET");
			wc.send();
			String plik = wc.getResult();

			Matcher dopasowanie3 = wzorzec3.matcher(plik);
			// The first challenge and the site key are read from the challenge script. A reload
			// request with both returns a fresh challenge, which replaces the first.
			if (dopasowanie3.find()) {
				String adresCaptcha = dopasowanie3.group();
				wc = new WebClient(httpClient);
				wc.setUrl(adresCaptcha);
				wc.setMethod("GET");
				wc.send();
				plik = wc.getResult();
				Matcher dopasowanie = wzorzec.matcher(plik);
				if (dopasowanie.find()) {
					odp = dopasowanie.group(1);
				}
				dopasowanie = wzorzec2.matcher(plik);
				if (dopasowanie.find() && odp != null) {
					adresCaptcha = "http://www.google.com/recaptcha/api/reload?c=" + odp + "&" + "k=" + dopasowanie.group(1) + "&reason=i&type=image&lang=pl";
				} else {
					adresCaptcha = null;
				}
				// adresCaptcha is null when the site key was not found, and then the first
				// challenge is returned as it is.
				if (adresCaptcha != null) {
					wc = new WebClient(httpClient);
					wc.setUrl(adresCaptcha);
					wc.setMethod("GET");
					wc.send();
					plik = wc.getResult();
					dopasowanie = wzorzec4.matcher(plik);
					if (dopasowanie.find()) {
						odp = dopasowanie.group(1);
					}
				}
			}
		}
		return odp;
	}

	/**
	 * Looks up a number's network operator with the t-mobile.pl lookup form. It returns the
	 * operator name, with "P4" shown as "Play" and "PTC / T-Mobile" as "T-Mobile". It returns
	 * "brak" when the page says there is no data and "error" for any other reply.
	 */
	public final String lookupOperator(String numer) {
		String wynik;
		String numer2 = ElroZa.phoneHelper.normalizeNumber(numer);
		// An 11-digit normalized number loses a leading 48, so 48601234567 is sent as 601234567.
		// Other lengths are sent unchanged.
		if (numer2.length() == 11) {
			numer2 = numer2.replaceFirst("^48", "");
		}
		httpClient = WebClient.createClient();
		WebClient wc = new WebClient(httpClient);
		Pattern wzorzec = Pattern.compile("Operator:</b></td><td>([^<]+)</td>");
		wc.setUrl("http://download.t-mobile.pl/updir/updir.cgi");
		wc.setMethod("POST");
		wc.addParam("msisdn", numer2);
		wc.send();
		String plik = wc.getResult();
		Matcher dopasowanie = wzorzec.matcher(plik);
		if (dopasowanie.find()) {
			wynik = dopasowanie.group(1);
			if (wynik.equals("P4")) {
				wynik = wynik.replace("P4", "Play");
			}
			if (wynik.equals("PTC / T-Mobile")) {
				wynik = wynik.replace("PTC / ", "");
			}
		} else {
			// The "no data" marker is told apart from an unreadable reply, so callers can show
			// them differently.
			if (plik.contains("--- Brak danych ---")) {
				wynik = "brak";
			} else {
				wynik = "error";
			}
		}
		return wynik;
	}

	/**
	 * True once cancel() has run; it is never reset, so a cancelled SmsSender stays cancelled.
	 */
	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Sets the flag first so the running flow returns null after its current request, then shuts
	 * down the connection manager to end that request early.
	 */
	public final void cancel() {
		cancelled = true;
		try {
			// Any exception here is ignored, for example when no request has created httpClient
			// yet.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception ignored) {
		}
	}

}
