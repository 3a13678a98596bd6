package com.bradevo.headphonecontroller;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.bradevo.utils.AdUtils;

/**
 * Performs no data sync itself. Each sync only starts BradeVoService on a new thread.
 */
final class BradeVoSyncAdapter extends AbstractThreadedSyncAdapter {
	private final ContentResolver contentResolver;
	private Context context;
		
	    public BradeVoSyncAdapter(Context context, boolean autoInitialize) {
	        // Always passes true to the superclass, whatever autoInitialize is.
	        super(context, true);
	        this.context = context;	        
	        contentResolver = context.getContentResolver();
	    }

	    @Override
	    public final void onPerformSync(Account account, Bundle extras, String authority,
	        ContentProviderClient provider, SyncResult syncResult) {
	    	try {
	    		// onPerformSync returns at once, so the system sees the sync as finished.
	    		new Thread(new Runnable(){
						@Override
						public void run() {
		    		    	// A Looper is prepared so Looper.loop() can run below. It is quit first, so
		    		    	// loop() runs what was posted to it and the thread ends.
		    		    	if(Looper.myLooper() == null) {
		    		            Looper.prepare();
		    		        }
		    		    	try {  
			    		    	if(HeadSetController.bradeVoService==null){
			    		    	AdUtils.startServiceCompat(context, BradeVoService.class);
			    		    	// wait up to 45 seconds for the service to come up
			    		    	for(int i=0;i<45;i++){
			    		    		SystemClock.sleep(1000);
			    		        	if(HeadSetController.bradeVoService!=null) break;
			    		    	}
		    		    	}
		    		    	}catch(Exception e){};
		    		    	
		    		    	try {  
		    		    		Looper.myLooper().quitSafely();
		    		    		if(Looper.myLooper() != null) Looper.loop();
		    		    	}catch(Exception e){};

		    		}
	    		}).start();
	        }catch(Exception e){
	        	
	        }
	    }
	}
