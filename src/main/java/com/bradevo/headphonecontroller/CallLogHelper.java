/*
 * Reads one row of the device call log into a CallInfo holder made only of strings, and places a
 * phone call to a given number. getLastCall queries with no projection, filter or sort order and
 * keeps only the first row the provider returns. dial starts the call activity directly from
 * whatever context was passed to the constructor.
 */
package com.bradevo.headphonecontroller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Date;

public final class CallLogHelper {
    private Context context;
    /**
     * Every field starts as "", so an empty call log yields a CallInfo whose fields are all empty
     * instead of an error.
     */
    public final class CallInfo {
	public String callType = "", number = "", typeCode = "", date = "",
	        duration = "";
    }
    public CallLogHelper(Context context) {
	this.context = context;
    }
    public final CallInfo getLastCall() {
	CallInfo callInfo = new CallInfo();
	Cursor cursor = context.getContentResolver().query(
	        CallLog.Calls.CONTENT_URI, null, null, null, null);
	int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
	int code = cursor.getColumnIndex(CallLog.Calls.TYPE);
	int date = cursor.getColumnIndex(CallLog.Calls.DATE);
	int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);
	if (cursor.moveToNext()) {
	    callInfo.number = cursor.getString(number);
	    callInfo.typeCode = cursor.getString(code);
	    callInfo.date = cursor.getString(date);
	    Date callDate = new Date(Long.valueOf(callInfo.date));
	    callInfo.duration = cursor.getString(duration);

	    // callType stays "" for any type code other than the three handled below.
	    int type = Integer.parseInt(callInfo.typeCode);
	    switch (type) {
	    case CallLog.Calls.OUTGOING_TYPE:
		callInfo.callType = "OUTGOING";
		break;
	    case CallLog.Calls.INCOMING_TYPE:
		callInfo.callType = "INCOMING";
		break;
	    case CallLog.Calls.MISSED_TYPE:
		callInfo.callType = "MISSED";
		break;
	    }
	}
	cursor.close();

	return callInfo;
    }
    public final void dial(String number) {
	Intent callIntent = new Intent(Intent.ACTION_CALL);
	// Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
	callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	callIntent.setData(Uri.parse("tel:" + number));
	context.startActivity(callIntent);
    }
}
