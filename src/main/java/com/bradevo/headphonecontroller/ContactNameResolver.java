/*
 * Finds a display name for an incoming phone number by trying up to three contact sources in turn.
 * While no readMethod2 marker file exists in the app's data directory, it first walks the
 * ContactsContract contacts. The first time that walk finds nothing, the marker is written, so
 * later calls skip it. They go straight to the legacy Contacts.Phones table, then the SIM's ADN
 * list. Numbers are matched with PhoneNumberUtils.compare instead of string equality, and any
 * exception yields the localized unknown-caller string.
 */
package com.bradevo.headphonecontroller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.bradevo.utils.AdUtils;

public final class ContactNameResolver {
	  private Context context;
	  ContactNameResolver(Context cxt) {
		  context = cxt;
	  }
	  
	/**
	 * An empty string from the ContactsContract lookup means no match and lets the code fall
	 * through to the legacy lookups. The unknown string is returned when the legacy table has no
	 * rows, when no source matches, or when any step throws.
	 */
	public final String resolveCallerName(String incomingNumber){
		  String contactName="";
		  try {
				
			if(!AdUtils.fileExists(context.getApplicationContext().getApplicationInfo().dataDir + "/readMethod2" )) {
				
				  contactName = lookupContactsProviderName(incomingNumber);

				if(!contactName.equals("")) {
					
					return contactName;
			  }
			}
			// Reached whenever the ContactsContract walk was skipped or found nothing, so every
			// later call goes straight to the legacy tables.
			AdUtils.writeFile(context.getApplicationContext().getApplicationInfo().dataDir + "/readMethod2", "" );
			AdUtils.fileExists(context.getApplicationContext().getApplicationInfo().dataDir + "/noads" );
			  
		      String[] PROJECTION = new String[] { Contacts.People.DISPLAY_NAME , Contacts.Phones.NUMBER };
		      Uri lookupUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, incomingNumber);
		      ContentResolver resolver = context.getContentResolver();
		      // All phone rows are read with no selection, and matching happens in Java, so
		      // numbers stored in a different format than the caller's can still compare equal.
		      Cursor c = resolver.query(Contacts.Phones.CONTENT_URI, PROJECTION, null, null, null);
		      // With no phone rows at all, the SIM is not consulted and the unknown string is
		      // returned directly.
		      if (c.getCount() > 0) {
		    	  contactName="";
		    	  while (c.moveToNext()) {
		    		//get contacts phone number
		    		String contactNumber = c.getString(c.getColumnIndex(Contacts.Phones.NUMBER));
		    		
		    		boolean phoneNumbersEqual = PhoneNumberUtils.compare(incomingNumber, contactNumber); 
		    		//if both numbers are equal
		    		if(phoneNumbersEqual){
		    			contactName = c.getString(c.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
		    			break;
		    		}
		    	}
		    	c.close();
		        // The SIM is read only when no stored number matched.
		        if(contactName.equals("")){
					contactName = lookupSimContactName(incomingNumber);
		        }		        
			} else {
		        c.close();
		        contactName = context.getResources().getString(R.string.unknow);
		    }
		  }catch(Exception e){
			  contactName = context.getResources().getString(R.string.unknow);
		  }
		return contactName;
	}
	
    /**
     * Scans the SIM's ADN provider row by row, and the first number that compares equal yields its
     * name column. Unlike the ContactsContract lookup, it never returns an empty string: no match
     * gives the unknown string.
     */
    private String lookupSimContactName(String callerNumber) {
        String provider = "content://icc/adn";
        String name = "";
        Uri uri = Uri.parse(provider);
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            //get contacts phone number
            String contactNumber = cursor.getString(cursor.getColumnIndex("number"));
            
            boolean phoneNumbersEqual = PhoneNumberUtils.compare(callerNumber, contactNumber);

            //if both numbers are equal
            if(phoneNumbersEqual){
                name = cursor.getString(cursor.getColumnIndex("name"));
                break;
            }else {
            	name = ""; 
            }
        }
        cursor.close();
        if(name.equals("")) name = context.getResources().getString(R.string.unknow);
        return name;
    }
	/**
	 * Walks every contact. For each one that has a phone number, it queries that contact's phone
	 * rows and stops at the first number that matches. Returns that contact's display name on a
	 * match and an empty string otherwise.
	 */
	private String lookupContactsProviderName(String phoneNumber) {
        String name = "";

        ContentResolver contentResolver = context.getContentResolver();
        Cursor contactLookup = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        String id = "";

        if (contactLookup.getCount() > 0) {

        	String phone = null;
        	while (contactLookup.moveToNext()) {
        		// Errors for a single contact are swallowed so the walk continues with the next
        		// contact.
        		try {
        			id = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts._ID));
        			name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        			if (Integer.parseInt(contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
        				Cursor cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

        				while (cursorPhone.moveToNext()) {
        					phone = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        					if (PhoneNumberUtils.compare(phone, phoneNumber)) break;
        				}

        				cursorPhone.close();
        			}

        		} catch(Exception e) {
        			//do nothing
        		}
        		
        		// phone holds the last number read, and a break above leaves it on the matching
        		// number, so this test detects the match after the inner loop ends.
        		boolean phoneNumbersEqual = PhoneNumberUtils.compare(phone, phoneNumber);

        		//if both numbers are equal
        		if(phoneNumbersEqual){
        			// The cursor is closed before returning, because the early return skips the
        			// close at the end.
        			contactLookup.close();
        			return name;
        		}
        	} 

        }
        contactLookup.close();
        return "";
    
	} 
	
	
}
