/*
 * Pairs one PassDefinition with state owned by the installed copy: two notification flags, a
 * version number and two storage folders. The assisted-inject constructor takes the definition
 * plus internal and external root paths and appends the type and serial to each, so the definition
 * must carry both before construction. Display code reads pass data through getters that delegate
 * to the definition. The static formatField turns a field value into display text using the
 * field's date and time styles.
 */
package com.melvevex.passes.pass;

import android.content.Context;
import android.net.Uri;

import com.oblavo.android.R;
import com.melvevex.dates.IsoDateUtils;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import roboguice.util.Ln;

/**
 * Wraps a PassDefinition with per-install state (notify flags, version) and storage paths. Most
 * getters delegate to the definition.
 */
public class PassInstance implements Serializable {
    private final PassDefinition definition;
    private long version;
    private final String internalBasePath, externalBasePath;
    /**
     * Both flags start true, so a new instance notifies about updates and location until told
     * otherwise.
     */
    private boolean notifyUpdates = true;
    private boolean notifyLocation = true;
    
    /**
     * Formats a field's date for display. Relative fields get a relative word or a localized date,
     * optionally followed by a space and the time. A parse failure gives an empty string.
     */
    public static String formatField(Context context, PassField field) {
		String fieldData;
		if( field.isRelative()) {
			fieldData = "";
			boolean showDate = false;
			boolean showTime = false;
			
			try {
				// A style of None turns that part off; with both off, control still reaches the
				// append at the end.
				if(field.getDateStyle() != DateStyle.None) {
					showDate = true;
				}
				if(field.getTimeStyle() != DateStyle.None) {
					showTime = true;
				}
				
				String format;
				// Parsed before any style is checked, so a bad value throws ParseException even
				// when no style is shown, and the catch then returns an empty string.
				Date date = IsoDateUtils.parseDate(field.getValue());
				// Holds the current time in the default time zone, and isSameDay compares the
				// parsed date against it.
				Calendar calendar = Calendar.getInstance();
				
				if(showDate) {
					boolean isToday = false;
					boolean isYesterday = false;
					boolean isTomorrow = false;
					// check whether the date is today, yesterday or tomorrow
					if(isSameDay(date, calendar)) {
						isToday = true;
					} else {
						// Steps back one day to test for yesterday, then forward two to
						// test for tomorrow, across month and year ends.
						calendar.add(Calendar.DATE, -1);
						if(isSameDay(date, calendar)) {
							isYesterday = true;
						} else {
							calendar.add(Calendar.DATE, 2);
							if(isSameDay(date, calendar)) {
								isTomorrow = true;
							}
						}
					}
					// Set the date to today, yesterday, or tomorrow if those fit.
	    			if(isToday) {
	    				fieldData = context.getString(R.string.date_today);					
	    			} else if(isYesterday) {
	    				fieldData = context.getString(R.string.date_yesterday);
	    			} else if(isTomorrow) {
	    				fieldData = context.getString(R.string.date_tomorrow);
	    			}
	    			
	        		// No relative word matched (for example, a date three days ago), so the
	        		// localized date in the field's date style is used.
	        		if(fieldData.length() == 0) {
						format = DateFormat.getDateInstance(PassParser.dateStyleToCode(field.getDateStyle()), Locale.getDefault()).format(date);
						fieldData = format;
	        		}
	        		// Date only: for example, today's date with time style None returns just the
	        		// today string, with no trailing space.
	        		if(!showTime) {
	        			return fieldData;
	        		}
				}
				
				if(showTime) {
					// Time only: returned without the leading space that the combined form gets.
					format = DateFormat.getTimeInstance(PassParser.dateStyleToCode(field.getTimeStyle()), Locale.getDefault()).format(date);
					if(!showDate) {
						return format;
					}
				} else {
					// Reached only when both styles are None, because a date style without a time
					// style already returned above.
					format = "";
				}
				// Combined form: for example, a tomorrow date with both styles set gives the
				// tomorrow string, a space, then the localized time.
				fieldData += " " + format;
			} catch (ParseException e) {
				Ln.e(e, "Failed to parse field (" + field.getName() + ") date:" + field.getValue());
				fieldData = "";
			}				
    	} else {
    		// Other fields return the stored value as is, possibly null.
    		fieldData = field.getValue();
    	}				
		return fieldData;
    }

    /**
     * Compares calendar year, month and day. Date.getYear counts from 1900, hence the offset, and
     * both getMonth and Calendar.MONTH are zero-based. Both sides use the default time zone.
     */
    private static boolean isSameDay(Date date, Calendar calendar) {
		return (date.getYear() + 1900) == calendar.get(Calendar.YEAR)
				&& date.getMonth() == calendar.get(Calendar.MONTH)
				&& date.getDate() == calendar.get(Calendar.DATE);
    }

    
    @Inject public PassInstance(@Assisted PassDefinition definition, @Assisted("internalBasePath") String internalBasePath, @Assisted("externalBasePath") String externalBasePath) {
		this.definition = definition;
		// Runs after definition is assigned, because getTypeIdentifier and getSerialNumber read
		// it. Roots "/in/" and "/ex/" with type "t" and serial "s" give "/in/t/s" and "/ex/t/s/";
		// only the external path ends with a separator, and both roots must end with one.
		this.internalBasePath = internalBasePath + getTypeIdentifier() + File.separator + getSerialNumber();
		this.externalBasePath = externalBasePath + getTypeIdentifier() + File.separator + getSerialNumber() + File.separator;
	}
	
	String getInternalBasePath() {
		return internalBasePath;
	}
	
	String getExternalBasePath() {
		return externalBasePath;
	}
	
	public PassDefinition getDefinition() {
    	return definition;
    }
    
    public String getTypeIdentifier() {
    	return definition.getTypeIdentifier(); 
    }
    
    public String getSerialNumber() {
    	return definition.getSerialNumber();
    }
    
    public PassType getTemplate() {
		return definition.getTemplate();
	}
    
    public String getWebServiceUrl() {
		return definition.getWebServiceUrl();
	}
	
	public String getAuthenticationToken() {
		return definition.getAuthenticationToken();
	}
	
	public String getLogoText() {
		return definition.getLogoText();
	}
	
	public int getLabelColor() {
		return definition.getLabelColor();
	}
	
	public int getForegroundColor() {
		return definition.getForegroundColor();
	}
	
	public int getBackgroundColor() {
		return definition.getBackgroundColor();
	}
	
	public HashMap<String, PassField> getBackFields() {
		return definition.getBackFields();
	}
	
	public Map<String, PassField> getHeaderFields() {
		return definition.getHeaderFields();
	}
	
	public Map<String, PassField> getPrimaryFields() {
		return definition.getPrimaryFields();
	}
	
	public Map<String, PassField> getSecondaryFields() {
		return definition.getSecondaryFields();
	}
	
	public Map<String, PassField> getAuxiliaryFields() {
		return definition.getAuxiliaryFields();
	}
	
	public PassSummary getBarcode() {
		return definition.getBarcode();
	}
	
	public void setNotifyUpdates(boolean value) {
		notifyUpdates = value;
	}
	
	public boolean isNotifyUpdates() {
		return notifyUpdates;
	}
	
	public void setNotifyLocation(boolean value) {
		notifyLocation = value;
	}

	public boolean isNotifyLocation() {
		return notifyLocation;
	}
	
	public String getOrganizationName() {
		return definition.getOrganizationName();
	}
	
	public void setVersion(long v) {
		version =  v;
	}
	
	/**
	 * Same "type/serial" form that LocationNotificationService uses as its notification tag; for
	 * example, type "t" and serial "123" give "t/123".
	 */
	public String getPassKey() {
		return definition.getTypeIdentifier() + "/" + definition.getSerialNumber();
	}
	
	@Override
	public String toString() {
		return "Pass: " + getPassKey();
	}
	
	/**
	 * The organization name is appended as the first path segment, not set as the URI authority, followed
	 * by type and serial.
	 */
	public Uri getPassUri() {
		Uri.Builder uriBuilder = new Uri.Builder();
	    // appendPath encodes each segment, so a slash inside the organization name stays within
	    // its own segment.
	    uriBuilder.scheme("content");
		uriBuilder.appendPath(definition.getOrganizationName());
		uriBuilder.appendPath(definition.getTypeIdentifier());
		uriBuilder.appendPath(definition.getSerialNumber());
		return uriBuilder.build();
	}
}
