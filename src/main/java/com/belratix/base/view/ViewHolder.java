/*
 * Wraps a reusable ImageView together with the image's full URL and a file name taken from it.
 * Every setImage overload ends in setImage(Drawable), with a null image or resource id 0 clearing
 * the view, and the cache methods fetch a drawable from ImageUtil by URL.
 */
package com.belratix.base.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ViewHolder {
    /**
     * The image view can be an ImageView or one of its subclasses
     */
    protected ImageView view; // reusable image view
    protected String fullURL; // url of the complete image
    protected String filename; // file name of the image
    protected View activityIndicatorView; // an activity indicator attached to this view
    protected ProgressBar activityIndicator;
    
    public ViewHolder(ImageView imageView) {
        fullURL = "";
        filename = "";
        activityIndicatorView = null;
        activityIndicator = null;
        
        this.view = imageView;
    }

    public View getView() {
        return view;
    }

    public void setFullUrl(String url) {
        fullURL = url;
        // save a file name
        Uri uri = Uri.parse(fullURL);
        String segment = uri.getLastPathSegment();
        if (segment != null) {
            int index = segment.indexOf('?');
            if (index >= 0)
                filename = segment.substring(0, index);
            else
                filename = segment;
        }
        else
            filename = url;
    }
    
    public String getFullUrl() {
        return fullURL;
    }
    
    public void setFileName(String fname) {
        filename = fname;
    }
    
    public String getFileName() {
        return filename;
    }
    
    public void setShowActivity(boolean show) {
    }
    
    public void setImageFromCacheWithParams(String[] params) {
        // params[0] is the URL and params[1] an integer as text; Integer.valueOf throws
        // NumberFormatException when it is not.
        setImageFromCacheWithUrl(params[0], Integer.valueOf(params[1]));
    }
    
    public void setImageFromCacheWithUrl(String url, int w) {
        Drawable image = ImageUtil.savedImageAtUrl(url);
        setImage(image);
    }
    
    public void setImage(Drawable image) {
        view.setImageDrawable(image);
    }
    
    public void setImage(Bitmap image) {
        if(image != null)
            setImage(new BitmapDrawable(image));
        else
            setImage((Drawable) null);
    }
    
    public void setImage(int resId) {
        // Resource id 0 clears the image instead of looking up a drawable.
        if(resId != 0)
            setImage(view.getResources().getDrawable(resId));
        else
            setImage((Drawable) null);
    }
    
    public void setBackgroundImage(Bitmap image) {
        // A null bitmap clears the background.
        if(image != null)
            view.setBackgroundDrawable(new BitmapDrawable(image));
        else
            view.setBackgroundDrawable(null);
    }
    
    public void clearImageNow() {
        setImage((Drawable) null);
    }
}
