/*
 * Holds the settings and state of one sending gateway: name, logo, lists of allowed and blocked
 * operator keys, prices, limits, and the lengths used to split text into parts. calcCost and
 * countParts compute the cost and part count from these values. countLogins, and through it
 * calcCost and isChargeable, opens SmsDatabase on every call to count saved logins. Most numeric
 * settings use -1 to mean not set.
 */
package pl.elroza.free;

import java.util.ArrayList;
import java.util.Iterator;

public final class Gateway {
	private String name;
	private ArrayList whitelist;
	private ArrayList blacklist;
	private int logo = -1;
	private boolean active;
	private String prefix;
	private boolean ready;
	private int limit;
	private int maxLimit;
	private int initialLimit;
	private boolean enabled;
	private int loginCount;
	private int infoResId;
	private int price;
	private int basePrice;
	private int count;
	private int freeLimit;
	private int period;
	private int stepSize;
	private int tier2Step;
	private int tier3Step;
	private String label;
	private int minAmount;
	private int maxAmount;
	private int extraLimit;
	private int passwordType = -1;

	/**
	 * Sets most numeric settings to -1 (unset), count to 0, enabled to true and active to false.
	 */
	public Gateway(String name, int logo, boolean ready) {
		enabled = true;
		whitelist = new ArrayList();
		blacklist = new ArrayList();
		infoResId = -1;
		active = false;
		prefix = null;
		limit = -1;
		initialLimit = -1;
		maxLimit = -1;
		price = -1;
		basePrice = -1;
		count = 0;
		freeLimit = -1;
		period = -1;
		stepSize = -1;
		tier2Step = -1;
		tier3Step = -1;
		label = null;
		minAmount = -1;
		maxAmount = -1;
		extraLimit = -1;
		this.name = name;
		this.logo = logo;
		this.ready = ready;
	}
	
	/**
	 * Used only by the three-argument constructor: Orange logo, ready, and the given whitelist
	 * list itself.
	 */
	private Gateway(String name, ArrayList whitelist) {
		this(name, R.drawable.orange, true);
		this.whitelist = whitelist;
	}
	
	/**
	 * The byte argument only selects this overload. The constructor also sets the info resource.
	 */
	public Gateway(String name, ArrayList whitelist, byte dummy) {
		this(name, whitelist);
		infoResId = R.string.OrangeMultiBoxInformacja;
	}
	
	/**
	 * Linear search that returns the first gateway whose name matches exactly, or null when none
	 * does.
	 */
	public static Gateway findByName(ArrayList gateways, String name) {
		Gateway g;
		Gateway result = null;
		for (Iterator iterator = gateways.iterator(); iterator.hasNext();) {
	          g = (Gateway)iterator.next();
	          if (g.name.equals(name)) {
	        	  result = g;
	        	  break;
	          }
		}
		return result;
	}
	
	/**
	 * When the number has a country code other than "48", returns basePrice*parts with no other
	 * checks; after applyBasePrice, 2 parts give 12, and an unset basePrice gives -2. Otherwise it
	 * returns -1 if any of these hold: the sender operator is not whitelisted, the gateway is not
	 * ready, no login is saved, the price is not positive, or parts ≤ 0. It returns 0 when the
	 * gateway name equals the sender, and price*parts otherwise, for example price 5 and 3 parts
	 * give 15.
	 */
	public final int calcCost(int parts, String sender, String phoneNumber) {
		String countryCode = ElroZa.phoneHelper.findCountryCode(phoneNumber);
		KeyId keyId = KeyId.findByKey(ElroZa.operators, sender);
		if (countryCode != null && !countryCode.equals("48")) {
			return basePrice * parts;
		}
		else if (!isWhitelisted(keyId) || !ready || countLogins() <= 0 || price <= 0 || parts <= 0) {
			return -1;
		}
		else if (name.equals(sender)) {
			return 0;
		}
		else {
			return price * parts;
		}
	}

	public final String getName() {
		return name;
	}

	public final void setWhitelist(ArrayList a) {
		whitelist = a;
	}

	public final void setPrefix(String s) {
		prefix = s;
	}

	public final void addBlacklist(KeyId o) {
		blacklist.add(o);
	}

	public final void setActive(boolean b) {
		active = b;
	}

	public final void setCount(int cl) {
		count = cl;
	}

	public final void setPrice(int b) {
		price = b;
	}

	public final void setLabel(String s) {
		label = s;
	}

	public final boolean isReady() {
		return ready;
	}

	/**
	 * Matches on equal getKey values. A null keyId gives false.
	 */
	public final boolean isBlacklisted(KeyId keyId) {
		boolean result = false;
		if (keyId != null) {
			for (Iterator iterator = blacklist.iterator(); iterator.hasNext();) {
		          KeyId kid = (KeyId)iterator.next();
		          if (kid.getKey().equals(keyId.getKey())) {
		        	  result = true;
		        	  break;
		          }
			}
		}
		return result;
	}

	public final void setEnabled(boolean en) {
		enabled = en;
	}

	public final int getLogo() {
		return logo;
	}

	public final boolean isWhitelisted(KeyId keyId) {
		boolean result = false;
		if (keyId != null) {
			for (Iterator iterator = whitelist.iterator(); iterator.hasNext();) {
		          KeyId kid = (KeyId)iterator.next();
		          if (kid.getKey().equals(keyId.getKey())) {
		        	  result = true;
		        	  break;
		          }
			}
		}
		return result;
	}

	public final void setFreeLimit(int fl) {
		freeLimit = fl;
	}

	/**
	 * Opens the database on each call, counts the stored "login" values for this gateway's name,
	 * keeps the count in loginCount and closes the database.
	 */
	public final int countLogins() {
		SmsDatabase smsDb = new SmsDatabase(ElroZa.appContext);
		loginCount = smsDb.getAccountValues(name, "login").size();
		smsDb.close();
		return loginCount;
	}

	public final void addWhitelist(KeyId o) {
		whitelist.add(o);
	}

	public final void setStepSize(int sz) {
		stepSize = sz;
	}

	public final int getInfoResId() {
		return infoResId;
	}

	public final void setTier2Step(int s2) {
		tier2Step = s2;
	}

	public final int getCount() {
		return count;
	}

	public final void setTier3Step(int s3) {
		tier3Step = s3;
	}

	/**
	 * The fixed base price of 6 is the one calcCost uses for numbers with a country code other
	 * than "48".
	 */
	public final void applyBasePrice() {
		basePrice = 6;
	}

	public final void setInfoResId(int ii) {
		infoResId = ii;
	}

	/**
	 * Setting the period is also what makes getFreeLimit return freeLimit instead of -1.
	 */
	public final void setPeriodDefault() {
		period = 12;
	}
	
	/**
	 * Also records the value so restoreLimit can bring it back after resetLimit.
	 */
	public final void setLimit(int l) {
		limit = l;
		initialLimit = l;
	}
	
	public final boolean hasPrice() {
		return price >= 0;
	}

	public final void setMaxAmount(int ma) {
		maxAmount = ma;
	}

	public final int getFreeLimit() {
		return period != -1 ? freeLimit : -1;
	}

	public final void setExtraLimit(int el) {
		extraLimit = el;
	}

	public final int getPeriod() {
		return period;
	}

	public final void setMinAmount(int mam) {
		minAmount = mam;
	}

	public final void clearWhitelist() {
		whitelist = new ArrayList();
	}

	/**
	 * Returns -1 while stepSize is unset. Otherwise it returns the length divided by stepSize,
	 * rounded up; with step 160, l=0 gives 0, l=160 gives 1 and l=161 gives 2.
	 */
	public final int countParts(int l) {
		int result = -1;
		if (stepSize != -1) {
			result = l / stepSize;
	        if (l % stepSize != 0)
	            result += 1;
	        if (tier2Step != -1 && result > 1) {
	            // When there are several parts, later parts use tier2Step and round up too: with
	            // steps 160 and 153, l=313 gives (152/153)+2=2 and l=314 gives (153/153)+2=3.
	            result = ((l - stepSize - 1) / tier2Step) + 2;
	            // With steps 160, 153 and 153: l=466 gives (152/153)+3=3, and l=467 gives
	            // (153/153)+3=4.
	            if (tier3Step != -1 && result > 2) {
	                // Subtracts both earlier tiers before dividing, and like the tier2 formula it
	                // rounds up.
	                result = ((l - stepSize - tier2Step - 1) / tier3Step) + 3;
	            }
	        }
		}
        return result;
	}

	public final int getLimit() {
		return limit;
	}

	public final int getMaxLimit() {
		return maxLimit;
	}

	/**
	 * resetLimit copies this value, 800, into limit.
	 */
	public final void setMaxLimitDefault() {
		maxLimit = 800;
	}

	public final boolean isActive() {
		return active;
	}

	public final String getPrefix() {
		return prefix;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final String getLabel() {
		return label;
	}

	public final int getMaxAmount() {
		return maxAmount;
	}

	public final int getExtraLimit() {
		return extraLimit;
	}

	public final int getMinAmount() {
		return minAmount;
	}

	public final void resetLimit() {
		limit = maxLimit;
	}

	/**
	 * Returns limit to the last value given to setLimit, which is -1 if setLimit was never called.
	 */
	public final void restoreLimit() {
		limit = initialLimit;
	}

	/**
	 * Input type of the password field, or -1 to keep the field's own.
	 */
	public final int getPasswordType() {
		return passwordType;
	}

	public final void setPasswordType(int pt) {
		passwordType = pt;
	}

	/**
	 * True only for a ready gateway not named "Plus" that has no saved login. It reads the
	 * database through countLogins.
	 */
	public final boolean isChargeable() {
		return !"Plus".equals(name) && ready && countLogins() == 0;
	}
}
