/*
 * Builds an image button for the top right corner of a RelativeLayout. The flag picks a 40dp
 * square close image or a 150x50dp skip ad image. Setup runs inside a CrashReportTemplate through
 * execute(), and Debugger.methodStart is given a SkipAdButtonViewState around this view.
 */
package com.smaato.soma.internal.vast;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.smaato.soma.CrashReportTemplate;
import com.smaato.soma.debug.Debugger;
import com.smaato.soma.exception.CloseButtonViewInitFailed;
import com.smaato.soma.internal.utilities.Converter;
import com.smaato.soma.toaster.CloseButtonImage;

public class SkipAdButtonView extends ImageView {

	/**
	 * Creates a new SkipAdButtonView showing either the close button image
	 * or the skip ad image, aligned to the top right of its parent.
	 */
	public SkipAdButtonView(Context context, boolean showCloseButton) {
		super(context);
		
		new CrashReportTemplate<Void>() {

            @Override
            public Void process() throws Exception {
				try {
					Debugger.methodStart(new SkipAdButtonViewState(SkipAdButtonView.this));
					// Both stay 0 below Froyo, which leaves the view with no image and zero size.
					int width = 0, height = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
						if(showCloseButton){
							SkipAdButtonView.this.setImageBitmap(CloseButtonImage.getInstance().getBitmap(getResources(), SkipAdButtonView.this.getContext()).getBitmap());
							// dpToPixel scales for screen density, so the close button is 40dp
							// square on any device.
							width = Converter.getInstance().dpToPixel(getContext(), 40);
							height = width;
						}else{
							SkipAdButtonView.this.setImageBitmap(CloseButtonImage.getInstance().getSkipAdBitmap(getResources(), SkipAdButtonView.this.getContext()).getBitmap());
							width = Converter.getInstance().dpToPixel(getContext(), 150);
							height = Converter.getInstance().dpToPixel(getContext(), 50);
						}
					}
					// The layout params must be set before the two rules are added, because those
					// casts read back the params just assigned.
					SkipAdButtonView.this.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
					((RelativeLayout.LayoutParams) getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					((RelativeLayout.LayoutParams) getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} catch (RuntimeException e) {
					// Runtime exceptions pass through unchanged. Only checked exceptions are
					// wrapped in CloseButtonViewInitFailed below.
					throw e;
				} catch (Exception e) {
					throw new CloseButtonViewInitFailed(e);
				}
				
                return null;
            }
        }.execute();
	}
	
	
}
