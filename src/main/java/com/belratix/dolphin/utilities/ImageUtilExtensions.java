/*
 * Builds full image URLs from the configured path prefixes plus a content version, and maps an
 * avatar description to bundled drawable ids. Each URL builder reads GameContext's appConstants
 * and contentCdnVersion at the moment of the call, so the result depends on that context already
 * being populated.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.model.GameContext;

public class ImageUtilExtensions extends ImageUtil 
{
	// item
    public static String itemThumbnailImageUrlWithFileName(String fileName) {
        // Prefix, file name and a ?v= version parameter are joined with no separator added, so
        // each prefix must carry its own trailing separator. A null or empty name yields an empty
        // string rather than a bare prefix. A new contentCdnVersion gives the same file a new URL.
        String url;
        if ((fileName == null) || (fileName.length() == 0)) {
            url = "";
        } else  {
            AppConstants appConstants=GameContext.instance().appConstants;
            url = appConstants.itemThumbnailImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return url;
    }
	
    public static String itemPreviewImageUrlWithFileName(String fileName) {
        String url;
        if ((fileName == null) || (fileName.length() == 0)) {
            url = "";
        } else  {
            AppConstants appConstants=GameContext.instance().appConstants;
            url = appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return url;
    }
    
    public static String itemCategoryImageUrlWithFileName(String fileName) {
        String url;
        if ((fileName == null) || (fileName.length() == 0)) {
            url = "";
        } else  {
            AppConstants appConstants=GameContext.instance().appConstants;
            url = appConstants.itemCategoryImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return url;
    }
    
    public static String itemImageUrlWithFileName(String fileName) {
        String url;
        if ((fileName == null) || (fileName.length() == 0)) {
            url = "";
        } else  {
            AppConstants appConstants=GameContext.instance().appConstants;
            url = appConstants.itemImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return url;
    }    
    
    public static String colorButtonImageUrlWithFileName(String fileName) {
        String url;
        if ((fileName == null) || (fileName.length() == 0)) {
            url = "";
        } else  {
            AppConstants appConstants=GameContext.instance().appConstants;
            url = appConstants.colorButtonImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return url;
    }    
    
    // avatar image
    public static int avatarThumbnailImageWithAvatar(String avatar) {
        // Only the exact string {"gender":"male"} selects the boy image. Null, any other text, and
        // the same JSON with different spacing or key order all fall through to the girl image.
        if ((avatar != null) && (avatar.equals("{\"gender\":\"male\"}"))) {
            return R.drawable.avatar_boy_thumb;
        } else {
            return R.drawable.avatar_girl_thumb;
        }
    }
    
    public static int avatarProfileImageWithAvatar(String avatar) {
        if ((avatar != null) && (avatar.equals("{\"gender\":\"male\"}"))) {
            return R.drawable.avatar_boy;
        } else {
            return R.drawable.avatar_girl;
        }
    }

    /**
     * Unlike the item builders, this has no empty-name check. The name is looked up in
     * uiImagePaths, and the result is appended to serverImagePathRoot rather than to a per-kind
     * prefix.
     */
    public static String uiImagePathWithName(String name) {
    	GameContext gc=GameContext.instance();
    	AppConstants appConstants=gc.appConstants;
    	String relativePath = appConstants.uiImagePaths.getString(name);
    	return appConstants.serverImagePathRoot + relativePath + "?v=" + gc.contentCdnVersion;
    }

}
