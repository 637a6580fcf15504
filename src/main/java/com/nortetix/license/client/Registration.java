/*
 * Holds one product's registration data (key, company name, product code, version and release
 * date) and checks it when asked. checkLicense builds a License from the key and company name, or
 * a demo license when both are empty, and caches it until either setter clears the cache. When it
 * rebuilds the cache, it also sets expirationDate from that license. It then runs the portfolio,
 * product-code, version, expiry, release-date and deactivation checks in turn, throwing on the
 * first that fails. getLicenseInfo and getLicense both call checkLicense and turn its failure into
 * a message or a log entry.
 */
package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Registration implements Serializable
{
	private static final Logger log = Logger.getLogger(Registration.class.getName());
	
	private final byte version;
	private final short productCode;
	private final Date majorReleaseDate;
	private String licenseKey;
	private License cachedLicense;
	private String companyName;
	private final long createdDate;
	/**
	 * Zero means not yet set; checkLicense fills it in. A reset cache does not clear it, so a demo
	 * keeps the deadline it was first given.
	 */
	private long expirationDate;
	private boolean requireDemoLicense;
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours.
	 */
	private static final long DEMO_TIMEOUT_MILLIS = 2 * 60 /*minutes*/ * 60 /*seconds*/ * 1000L /*milliseconds*/;
	private boolean portfolioAllowed;

	public Registration(byte version, short productCode, Date majorReleaseDate)
	{
		this.createdDate = System.currentTimeMillis();
		this.expirationDate = 0;
		this.requireDemoLicense = false;
		this.portfolioAllowed = true;
		this.version = version;
		this.productCode = productCode;
		this.majorReleaseDate = majorReleaseDate;
	}
	
	public Registration(byte version, short productCode, String majorReleaseDate)
	{
		// The string is parsed as a short US-locale date (month/day/year).
		this(version, productCode, dateFor(majorReleaseDate));
	}
	
	private static Date dateFor(String majorReleaseDate)
	{
		try
		{
			return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse(majorReleaseDate);
		}
		catch (ParseException e)
		{
			// A string that cannot be parsed makes the constructor throw an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	public String getCompanyName()
	{
		return companyName;
	}
	
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
		cachedLicense = null;	// may now be valid (or invalid)...
	}
	
	public String getLicenseKey()
	{
		return this.licenseKey;
	}
	
	public void setLicenseKey(String key)
	{
		this.licenseKey = key;
		cachedLicense = null;	// may now be valid (or invalid)...
	}
	
	public byte getVersion()
	{
		return this.version;
	}
	
	public void checkLicense() throws InvalidLicenseException
	{
		final String licenseKey = getLicenseKey();
		final String companyName = getCompanyName();
		
		// without a key, a demo license is used unless one is explicitly required
		if ((null == licenseKey || licenseKey.length() == 0) && requireDemoLicense)
			throw new InvalidLicenseException("This product must be registered with a valid license key.", licenseKey);

		if (cachedLicense == null)
		{
			// A company name alone is enough to attempt a real license, so the demo is chosen only
			// when both strings are null or empty.
			if ((licenseKey != null && licenseKey.length() != 0) || (companyName != null && companyName.length() != 0))
				cachedLicense = createLicense(licenseKey, companyName);
			else
				cachedLicense = createDemoLicense();
	
			if (cachedLicense.getVariant() == 0)
			{
				log.info("Registered successfully with demo license; will run for two hours after launch.");
				// The demo deadline runs from when this Registration was created, not from the
				// license. With creation time C it becomes C + 7,200,000, and the next step lowers
				// it to the license's own expiration if that is earlier.
				if(0 == getExpirationDate())
				{
					setExpirationDate(createdDate + DEMO_TIMEOUT_MILLIS);
					log.log(Level.INFO, "Expiration date " + new Date(getExpirationDate()));
				}
				if(cachedLicense.getExpirationDate() < getExpirationDate())
					setExpirationDate(cachedLicense.getExpirationDate());
			}
			else
			{
				log.fine("Registered successfully.");
				setExpirationDate(cachedLicense.getExpirationDate());
			}
		}
		// a demo is also treated as expired if the clock was set back before its creation
		boolean isExpired = System.currentTimeMillis() > expirationDate ||
							(cachedLicense.getVariant() == 0 && System.currentTimeMillis() < createdDate);

		// A portfolio license skips the product-code, version and expiry checks only while
		// portfolio use is allowed. Otherwise it goes through the normal branch like any other
		// license.
		if(cachedLicense.isPortfolio() && isPortfolioAllowed())
		{
			if (cachedLicense.getVariant() == 0 || cachedLicense.getVersion() != 1)
				throw new InvalidLicenseException(
						"Portfolio licenses cannot use DEMO variants, and cannot have version numbers which are not '1'",
						cachedLicense);
			// continue with the remaining checks below
		}
		else
		{
			if(productCode != cachedLicense.getProductCode())
				throw new InvalidLicenseException("License key provided is for a different product (expected "
						+ productCode + "; found " + cachedLicense.getProductCode() + ")", licenseKey, companyName);
			
			// A license version of 0 accepts any product version. For product version 3, license
			// versions 3 or 4 pass and version 2 fails.
			if (cachedLicense.getVersion() > 0 && cachedLicense.getVersion() < version)
				throw new InvalidLicenseException("License is for an older product version.", licenseKey,
						companyName);
			
			if (isExpired)
			{
				if (cachedLicense.getVariant() == 0)
					throw new ExpiredLicenseException("DEMO mode expired! (" + productCode
							+ ") You can continue to run in demo mode by restarting FileMaker, or you can register"
							+ " with a valid license key from http://www.vendor.example.",
							cachedLicense.getEncryptedKey());
				else
					throw new ExpiredLicenseException("This license key expired on " +
							new Date(getExpirationDate()), cachedLicense.getEncryptedKey());
			}
		}
		
		// A maxReleaseDate of 0 turns this check off, as does a null release date.
		if (majorReleaseDate != null && cachedLicense.getMaxReleaseDate() != 0
				&& majorReleaseDate.getTime() > cachedLicense.getMaxReleaseDate())
		{
			DateFormat df = DateFormat.getDateInstance();
			throw new InvalidLicenseException("Your license covers products released up to " +
					df.format(new Date(cachedLicense.getMaxReleaseDate())) +
					", but the release date is " + df.format(majorReleaseDate),
					cachedLicense.getEncryptedKey());
		}
		// This variant is rejected only after every earlier check has passed.
		if (cachedLicense.getVariant() == 0x7F)
			throw new InvalidLicenseException("This license has been deactivated.", cachedLicense.getEncryptedKey());
	}
	
	protected License createLicense(String licenseKey, String companyName) throws InvalidLicenseException
	{
		return new License(licenseKey, companyName);
	}
	
	protected License createDemoLicense()
	{
		// Passes the current time and the current time plus two hours, along with this
		// registration's product code and version.
		return new License(0, productCode, (short) version, (byte) 0, System.currentTimeMillis(),
				System.currentTimeMillis() + DEMO_TIMEOUT_MILLIS, Long.MAX_VALUE, null, null);
	}
	
	public String getLicenseInfo()
	{
		try
		{
			checkLicense();
			StringBuffer result = new StringBuffer();
			result.append("Major Version: ").append(getVersion()).append("\n");
			result.append("Type: ").append(cachedLicense.getVariantName()).append("\n");
			result.append("Registered To: ").append(cachedLicense.getRegisteredTo()).append("\n");
			// Long.MAX_VALUE is treated as no expiry, so no date line is printed.
			if(expirationDate != Long.MAX_VALUE)
			{
				String expirationLabel = "Expires on: ";
				if(cachedLicense.isPortfolio())
					expirationLabel = "Portfolio renewal date: ";
				result.append(expirationLabel).append(DateFormat.getDateTimeInstance().format(new Date(expirationDate))).append("\n");
			}
			return result.toString();
		}
		catch (InvalidLicenseException e)
		{
			// On failure, the exception's message is returned in place of the info text.
			return e.getMessage();
		}
	}
	
	public License getLicense()
	{
		// The check runs only when nothing is cached. Because the license is cached before the
		// checks, this can return a license that failed them, or null if createLicense threw.
		if (cachedLicense == null)
		{
			try
			{
				checkLicense();
			}
			catch (InvalidLicenseException e)
			{
				log.log(Level.FINER, "License is invalid", e);
			}
		}
		return cachedLicense;
	}
	
	public long getExpirationDate()
	{
		return expirationDate;
	}
	
	private void setExpirationDate(long expirationDate)
	{
		this.expirationDate = expirationDate;
	}
	
	public boolean isRequireDemoLicense()
	{
		return requireDemoLicense;
	}
	
	public void setRequireDemoLicense(boolean requireDemoLicense)
	{
		this.requireDemoLicense = requireDemoLicense;
	}
	
	private boolean isPortfolioAllowed()
	{
		return portfolioAllowed;
	}
	
	public void setPortfolioAllowed(boolean portfolioAllowed)
	{
		this.portfolioAllowed = portfolioAllowed;
	}

}
