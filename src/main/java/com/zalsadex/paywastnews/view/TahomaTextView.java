/*
 * Applies the bundled tahoma.ttf font and a gravity chosen by the default language: left for en,
 * right for fa and ps. The two static Typeface fields cache the font, so each field loads the
 * asset once for all views. setTypeface is overridden so only en keeps a caller's typeface; other
 * languages re-run init, which re-applies Tahoma with the requested style.
 */
package com.zalsadex.paywastnews.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zalsadex.paywastnews.service.PropertiesService;

public class TahomaTextView extends TextView {

	public static Typeface typefacefa;
	public static Typeface typefaceps;
	
	// No initializer: one would reset, after super(), the style that the superclass constructor
	// stored through setTypeface.
	private int style;

	
    public TahomaTextView(Context context) {
        super(context);
        init();
    }

    public TahomaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TahomaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setTypeface (Typeface tf, int style){
		String language=PropertiesService.getDefaultLanguageId();
		// Stored before branching because init reads it when it re-applies the font.
		this.style=style;
		if(language.equals("en"))super.setTypeface(tf, this.style);
		else {
			init();	
		}
    }
    
    public void init() {
    	// Paint flags are set for every language, including any other than en, fa and ps, which
    	// get no font or gravity change.
    	this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		String language=PropertiesService.getDefaultLanguageId();
		if(language.equals("en")){
	        this.setGravity(Gravity.LEFT);
	        // Filled lazily on first use; en and fa share typefacefa.
	        if(typefacefa==null)typefacefa=Typeface.createFromAsset(getContext().getAssets(),"tahoma.ttf");
	        super.setTypeface(typefacefa,style);
		}else if(language.equals("fa")){
			if(typefacefa==null)typefacefa=Typeface.createFromAsset(getContext().getAssets(),"tahoma.ttf");
			this.setGravity(Gravity.RIGHT);
            super.setTypeface(typefacefa,style);			
		}else if(language.equals("ps")){
	        if(typefaceps==null)typefaceps=Typeface.createFromAsset(getContext().getAssets(),"tahoma.ttf");
			this.setGravity(Gravity.RIGHT);
            super.setTypeface(typefaceps,style);
		}
    }    
}
