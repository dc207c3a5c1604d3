/*
 * Builds a payment request as a form and posts it asynchronously to a gateway web service. The
 * Builder collects main fields and extra fields in two maps; a build method chooses which of them
 * the credit or gift card endpoint receives, turns them into RequestParams and records the card's
 * last four digits. execute then posts the form with this instance's own AsyncHttpClient and
 * routes the reply to a PaymentCallback: a success body is parsed into a PaymentResult, a failure
 * with a body becomes an HTTP error, and a failure without one is passed on as a throwable.
 */
package com.tallemex.tranairlite.smarterpayments;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmarterPayment {
	private static final Logger log = LoggerFactory.getLogger(SmarterPayment.class.getSimpleName());

	/**
	 * Each instance owns its client, so cancelRequests reaches only the requests this payment
	 * started for that context.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient();
	private final String url;
	private final RequestParams params;
	private final String last4;

	private SmarterPayment(String url, RequestParams params, String last4) {
		// Thirty-second timeout and zero retries, so a post that times out is not sent again.
		client.setTimeout(30 * 1000);
		client.setMaxRetriesAndTimeout(0, 0);

		this.url = url;
		this.params = params;
		this.last4 = last4;

		log.debug("url: {}", url);
	}

	public RequestHandle execute(Context context, final PaymentCallback callback) {
		AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int responseCode, Header[] headers, byte[] body) {
				// The body is decoded with the platform default charset; if PaymentResult cannot
				// parse it, its RuntimeException is thrown from here and the callback is not
				// called.
				PaymentResult result = new PaymentResult(new String(body), last4);
				callback.onResult(result);
			}

			@Override
			public void onFailure(int responseCode, Header[] headers, byte[] body, Throwable t) {
				// With no body only the throwable is passed on, so onError covers failures where
				// the server sent nothing back.
				if (body != null) {
					callback.onHttpError(responseCode, new String(body));
				} else {
					callback.onError(t);
				}
			}
		};

		// The returned handle lets the caller cancel this one request.
		return client.post(context, url, params, rh);
	}

	public void cancelRequests(Context context) {
		client.cancelRequests(context, true);
	}

	public static class Builder {
		/**
		 * Main values are Strings, a TransType or a BigDecimal and are sent with toString; extra
		 * values may also be an Integer or a Boolean.
		 */
		private final Map<Parameter, Object> mainMap = new HashMap<Parameter, Object>();
		private final Map<ExtraParameter, Object> extrasMap = new HashMap<ExtraParameter, Object>();
		private final String baseUrl;

		/**
		 * All three arguments are required; a slash is appended when missing so an endpoint name
		 * can simply be concatenated, turning a base ending in "transact.asmx" into one ending in
		 * "transact.asmx/ProcessCreditCard".
		 */
		public Builder(String baseUrl, String user, String pass) {
			if (baseUrl == null || user == null || pass == null) {
				throw new NullPointerException();
			}

			this.baseUrl = (!baseUrl.endsWith("/")) ? baseUrl + "/" : baseUrl;

			mainMap.put(Parameter.UserName, user);
			mainMap.put(Parameter.Password, pass);
		}

		/**
		 * Like the other setters, null removes the field from its map and the builder is returned
		 * for chaining.
		 */
		public Builder setTransType(TransType transType) {
			if (transType == null) {
				mainMap.remove(Parameter.TransType);
			} else {
				mainMap.put(Parameter.TransType, transType);
			}

			return this;
		}

		public Builder setCard(String card) {
			if (card == null) {
				mainMap.remove(Parameter.CardNum);
			} else {
				mainMap.put(Parameter.CardNum, card);
			}

			return this;
		}

		public Builder setExpMMYY(String exp) {
			if (exp == null) {
				mainMap.remove(Parameter.ExpDate);
			} else {
				// Month 01 to 12 followed by two year digits: "1225" passes, while "1325" and
				// "125" are rejected.
				if (!exp.matches("(0[1-9]|1[012])[0-9]{2}")) {
					throw new IllegalArgumentException("invalid expiration date: " + exp);
				}

				mainMap.put(Parameter.ExpDate, exp);
			}

			return this;
		}

		public Builder setExpYYMM(String exp) {
			// Swaps the two halves and validates the result as MMYY, so "2512" becomes "1225"; a
			// string shorter than four characters throws StringIndexOutOfBoundsException.
			return (exp == null) ? setExpMMYY(null) : setExpMMYY(exp.substring(2, 4) + exp.substring(0, 2));
		}

		public Builder setMagData(String magData) {
			if (magData == null) {
				mainMap.remove(Parameter.MagData);
			} else {
				// keep only the track 2 data between ';' and '?'
				Matcher matcher = Pattern.compile(";([0-9]+(=[0-9]+)?)\\?").matcher(magData);

				if (!matcher.find()) {
					throw new IllegalArgumentException("magData does not contain track2");
				}

				mainMap.put(Parameter.MagData, matcher.group(1));
			}

			return this;
		}

		public Builder setName(String name) {
			if (name == null) {
				mainMap.remove(Parameter.NameOnCard);
			} else {
				mainMap.put(Parameter.NameOnCard, name);
			}

			return this;
		}

		public Builder setAmount(BigDecimal amount) {
			if (amount == null) {
				mainMap.remove(Parameter.Amount);
				return this;
			}

			// compareTo ignores scale, so "0.00" counts as zero and clears the amount just as null
			// does; negative amounts throw.
			int sign = amount.compareTo(BigDecimal.ZERO);

			if (sign == 0) {
				mainMap.remove(Parameter.Amount);
			} else if (sign < 0) {
				throw new IllegalArgumentException("amount cannot be less than zero");
			} else {
				mainMap.put(Parameter.Amount, amount);
			}

			return this;
		}

		public Builder setInvoice(String invoice) {
			if (invoice == null) {
				mainMap.remove(Parameter.InvNum);
			} else {
				mainMap.put(Parameter.InvNum, invoice);
			}

			return this;
		}

		public Builder setPnRef(String pnRef) {
			if (pnRef == null) {
				mainMap.remove(Parameter.PNRef);
			} else {
				mainMap.put(Parameter.PNRef, pnRef);
			}

			return this;
		}

		/**
		 * Accepts five digits or nine digits without a hyphen: "12345" and "123456789" pass,
		 * "12345-6789" is rejected.
		 */
		public Builder setZip(String zip) {
			if (zip == null) {
				mainMap.remove(Parameter.Zip);
			} else if (!zip.matches("[0-9]{5}([0-9]{4})?")) {
				throw new IllegalArgumentException("invalid zip code: " + zip);
			}

			mainMap.put(Parameter.Zip, zip);

			return this;
		}

		public Builder setStreet(String street) {
			if (street == null) {
				mainMap.remove(Parameter.Street);
			} else {
				mainMap.put(Parameter.Street, street);
			}

			return this;
		}

		public Builder setCvNum(String cvNum) {
			if (cvNum == null) {
				mainMap.remove(Parameter.CVNum);
			} else {
				// Three or four digits only.
				if (!cvNum.matches("[0-9]{3,4}")) {
					throw new IllegalArgumentException("invalid card verification number: " + cvNum);
				}

				mainMap.put(Parameter.CVNum, cvNum);
			}

			return this;
		}

		public Builder setCustomerId(String customerId) {
			if (customerId == null) {
				extrasMap.remove(ExtraParameter.CustomerID);
			} else {
				extrasMap.put(ExtraParameter.CustomerID, customerId);
			}

			return this;
		}

		public Builder setAuthCode(String authCode) {
			if (authCode == null) {
				extrasMap.remove(ExtraParameter.AuthCode);
			} else {
				// Exactly six digits only.
				if (!authCode.matches("[0-9]{6}")) {
					throw new IllegalArgumentException("invalid auth code: " + authCode);
				}

				extrasMap.put(ExtraParameter.AuthCode, authCode);
			}

			return this;
		}

		public Builder setCustomerCode(String customerCode) {
			if (customerCode == null) {
				extrasMap.remove(ExtraParameter.CustCode);
			} else {
				extrasMap.put(ExtraParameter.CustCode, customerCode);
			}

			return this;
		}

		public Builder setTip(BigDecimal tip) {
			if (tip == null) {
				extrasMap.remove(ExtraParameter.TipAmt);
				return this;
			}

			// Same rule as the amount: zero clears the tip and negatives throw.
			int sign = tip.compareTo(BigDecimal.ZERO);

			if (sign == 0) {
				extrasMap.remove(ExtraParameter.TipAmt);
			} else if (sign < 0) {
				throw new IllegalArgumentException("tip cannot be less than zero");
			} else {
				extrasMap.put(ExtraParameter.TipAmt, tip);
			}

			return this;
		}

		public Builder setTax(BigDecimal tax) {
			if (tax == null) {
				extrasMap.remove(ExtraParameter.TaxAmt);
				return this;
			}

			// Same zero and negative rule again for tax.
			int sign = tax.compareTo(BigDecimal.ZERO);

			if (sign == 0) {
				extrasMap.remove(ExtraParameter.TaxAmt);
			} else if (sign < 0) {
				throw new IllegalArgumentException("tax cannot be less than zero");
			} else {
				extrasMap.put(ExtraParameter.TaxAmt, tax);
			}

			return this;
		}

		public Builder setSeqNum(String seqNum) {
			if (seqNum == null) {
				extrasMap.remove(ExtraParameter.SequenceNum);
			} else {
				extrasMap.put(ExtraParameter.SequenceNum, seqNum);
			}

			return this;
		}

		public Builder setSeqCount(String seqCount) {
			if (seqCount == null) {
				extrasMap.remove(ExtraParameter.SequenceCount);
			} else {
				extrasMap.put(ExtraParameter.SequenceCount, seqCount);
			}

			return this;
		}

		public Builder setServerId(String serverId) {
			if (serverId == null) {
				extrasMap.remove(ExtraParameter.ServerID);
			} else {
				extrasMap.put(ExtraParameter.ServerID, serverId);
			}

			return this;
		}

		public Builder setTimeout(Integer timeout) {
			if (timeout == null) {
				extrasMap.remove(ExtraParameter.Timeout);
			} else {
				// Zero is allowed; only negative values throw.
				if (timeout < 0) {
					throw new IllegalArgumentException("invalid timeout: " + timeout);
				}

				extrasMap.put(ExtraParameter.Timeout, timeout);
			}

			return this;
		}

		public Builder setTrainingMode(Boolean trainingMode) {
			if (trainingMode == null) {
				extrasMap.remove(ExtraParameter.TrainingMode);
			} else {
				// Stored as a Boolean and written out as T or F in ExtData.
				extrasMap.put(ExtraParameter.TrainingMode, trainingMode);
			}

			return this;
		}

		public Builder setForce(Boolean force) {
			if (force == null) {
				extrasMap.remove(ExtraParameter.Force);
			} else {
				extrasMap.put(ExtraParameter.Force, force);
			}

			return this;
		}

		public Builder setRegister(String register) {
			if (register == null) {
				extrasMap.remove(ExtraParameter.RegisterNum);
			} else {
				extrasMap.put(ExtraParameter.RegisterNum, register);
			}

			return this;
		}

		public Builder setPoNum(String poNum) {
			if (poNum == null) {
				extrasMap.remove(ExtraParameter.PONum);
			} else {
				extrasMap.put(ExtraParameter.PONum, poNum);
			}

			return this;
		}

		public Builder setCity(String city) {
			if (city == null) {
				extrasMap.remove(ExtraParameter.City);
			} else {
				extrasMap.put(ExtraParameter.City, city);
			}

			return this;
		}

		/**
		 * Every main field listed here is sent, blank when unset, and every extra field is
		 * offered; UserName and Password are added separately in buildRequestParams.
		 */
		public SmarterPayment buildCreditTransaction() {
			Parameter[] mainParams = new Parameter[] { Parameter.TransType, Parameter.CardNum, Parameter.ExpDate,
					Parameter.MagData, Parameter.NameOnCard, Parameter.Amount, Parameter.InvNum, Parameter.PNRef,
					Parameter.Zip, Parameter.Street, Parameter.CVNum };
			ExtraParameter[] extraParams = new ExtraParameter[] { ExtraParameter.CustomerID, ExtraParameter.AuthCode,
					ExtraParameter.CustCode, ExtraParameter.TipAmt, ExtraParameter.TaxAmt, ExtraParameter.SequenceNum,
					ExtraParameter.SequenceCount, ExtraParameter.ServerID, ExtraParameter.Timeout,
					ExtraParameter.TrainingMode, ExtraParameter.Force, ExtraParameter.RegisterNum,
					ExtraParameter.PONum, ExtraParameter.City };
			RequestParams params = buildRequestParams(mainParams, extraParams);
			return new SmarterPayment(baseUrl + "ProcessCreditCard", params, last4());
		}

		/**
		 * The gift card form leaves out name, zip, street and CVNum and offers only three extras,
		 * so values set for the others are ignored.
		 */
		public SmarterPayment buildGiftCardTransaction() {
			Parameter[] mainParams = new Parameter[] { Parameter.TransType, Parameter.CardNum, Parameter.ExpDate,
					Parameter.MagData, Parameter.Amount, Parameter.InvNum, Parameter.PNRef };
			ExtraParameter[] extraParams = new ExtraParameter[] { ExtraParameter.Timeout, ExtraParameter.TrainingMode,
					ExtraParameter.Force };
			RequestParams params = buildRequestParams(mainParams, extraParams);
			return new SmarterPayment(baseUrl + "ProcessGiftCard", params, last4());
		}

		private RequestParams buildRequestParams(Parameter[] mainParams, ExtraParameter[] extraParams) {
			RequestParams params = new RequestParams();

			try {
				// Both credentials are put in by the constructor; if either were absent, the null
				// dereference is reported as IllegalStateException.
				params.put(Parameter.UserName.name(), mainMap.get(Parameter.UserName).toString());
				params.put(Parameter.Password.name(), mainMap.get(Parameter.Password).toString());
			} catch (NullPointerException e) {
				throw new IllegalStateException("missing UserName or Password", e);
			}

			for (Parameter param : mainParams) {
				Object value = mainMap.get(param);

				// An unset main field goes out as an empty string with a warning, so the form
				// always carries every listed key.
				if (value == null) {
					log.warn("missing {}", param.name());
					value = "";
				}

				params.put(param.name(), value.toString());
			}

			// extra parameters go out as <Name>value</Name> elements in ExtData
			StringBuilder sb = new StringBuilder();

			// Only extras that were set are written, in the array's order; with TipAmt 1.50 and
			// Force true the text is "<TipAmt>1.50</TipAmt><Force>T</Force>".
			if (extraParams != null) {
				for (ExtraParameter param : extraParams) {
					if (extrasMap.containsKey(param)) {
						sb.append('<');
						sb.append(param.name());
						sb.append('>');
						Object value = extrasMap.get(param);
						if (value instanceof Boolean) {
							sb.append((Boolean) value ? 'T' : 'F');
						} else {
							sb.append(value.toString());
						}
						sb.append("</");
						sb.append(param.name());
						sb.append('>');
					}
				}
			}

			// ExtData is always sent, as an empty string when no listed extra was set.
			params.put("ExtData", sb.toString());

			return params;
		}

		/**
		 * Taken from CardNum only, not from MagData: "12345678" gives "5678", a shorter number is
		 * used whole, and an unset card gives an empty string.
		 */
		private String last4() {
			StringBuilder sb = new StringBuilder();

			if (mainMap.containsKey(Parameter.CardNum)) {
				String card = (String) mainMap.get(Parameter.CardNum);

				if (card.length() >= 4) {
					sb.append(card.subSequence(card.length() - 4, card.length()));
				} else {
					sb.append(card);
				}
			}

			return sb.toString();
		}
	}
}
