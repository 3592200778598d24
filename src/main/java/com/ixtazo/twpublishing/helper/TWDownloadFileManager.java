package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;

/**
 * Builds paths under the minolix base directory. Directory getters create a missing folder with a
 * single mkdir, so its parent must already exist. A failed mkdir is not reported, so the returned
 * folder may still be missing.
 */
public class TWDownloadFileManager {

    private static final String TAG = "TWDownloadFileManager";

    /**
     * This function returns the cover thumbnail directory
     * 
     * @param context
     * @return
     */
    public static File getCoverThumbnailDirectory(Context context) {
        // Going through getHtml5TODirectory creates HTML5TO first, so the single-level mkdir of
        // covers has a parent.
        File html5TODirectory = getHtml5TODirectory(context);
        File thumbDirectory = new File(html5TODirectory, "covers");

        if (!thumbDirectory.exists()) {
            thumbDirectory.mkdir();
        }

        return thumbDirectory;
    }
    
    /**
     * This function returns the teaser list thumbnail directory
     * 
     * @param context
     * @return
     */
    public static File getTeaserListDirectory(Context context) {
        // TeaserList sits directly under the base directory, not under HTML5TO.
        File directory = FileLocationHelper.minolixBaseDirectory(context);
        File thumbDirectory = new File(directory, "TeaserList");

        if (!thumbDirectory.exists()) {
            thumbDirectory.mkdir();
        }

        return thumbDirectory;
    }

    /**
     * This function returns the main HTML5TO folder
     * 
     * @param context
     * @return
     */
    public static File getHtml5TODirectory(Context context) {
        File directory = FileLocationHelper.minolixBaseDirectory(context);
        File html5TODirectory = new File(directory, "HTML5TO");

        if (!html5TODirectory.exists()) {
            html5TODirectory.mkdir();
        }

        return html5TODirectory;
    }

    /**
     * This function returns the DefaultReader folder inside the HTML5TO folder
     *
     * @param context
     * @return
     */
    public static File getDefaultReaderDirectory(Context context) {
        File html5TODirectory = getHtml5TODirectory(context);
        File html5TODefaultReaderDirectory = new File(html5TODirectory, "DefaultReader");

        if (!html5TODefaultReaderDirectory.exists()) {
            html5TODefaultReaderDirectory.mkdir();
        }

        return html5TODefaultReaderDirectory;
    }

    /**
     * This function returns the index.html  of DefaultReader folder
     *
     * @param context
     * @return
     */
    public static File getDefaultReaderHtmlFile(Context context) {
        File html5TODefaultReaderDirectory = getDefaultReaderDirectory(context);

        File index;
        // Picks the tablet or phone entry page; the file's existence is not checked.
        if(TWUtils.isHoneycombTablet(context)) {
            index = new File(html5TODefaultReaderDirectory, "html/index.html");
        } else {
            index = new File(html5TODefaultReaderDirectory, "html/index_phone.html");
        }

        return index;
    }

    /**
     * This function returns the HTML5TO directory for the contentPackageID
     * 
     * @param contentPackageId
     * @param context
     * @return
     */
    public static File getHtml5TODirectoryForContentPackageId(Context context, long contentPackageId) {
        File html5TODirectory = getHtml5TODirectory(context);
        // The long ID becomes the folder name, e.g. 42 gives HTML5TO/42.
        File html5TOContentPackageDirectory = new File(html5TODirectory, "" + contentPackageId);

        if (!html5TOContentPackageDirectory.exists()) {
            html5TOContentPackageDirectory.mkdir();
        }

        return html5TOContentPackageDirectory;
    }

    /**
     * This function returns the content directory for the contentPackageID
     * 
     * @param contentPackageId
     * @param context
     * @return
     */
    public static File getContentDirectoryForContentPackageId(Context context, long contentPackageId) {
        File html5TODirectory = getHtml5TODirectory(context);
        // Package 42 gives HTML5TO/42/42. mkdir creates only the last level, so HTML5TO/42 must
        // already exist, as getHtml5TODirectoryForContentPackageId leaves it.
        File html5TOContentPackageDirectory = new File(html5TODirectory, contentPackageId + "/" + contentPackageId);

        if (!html5TOContentPackageDirectory.exists()) {
            html5TOContentPackageDirectory.mkdir();
        }

        return html5TOContentPackageDirectory;
    }

    /**
     * This function returns the full path of contentPackage Cover Thumbnail
     * 
     * @param context
     * @return
     */
    public static File getContentPackageCoverThumbPathWithID(int thumbID, Context context) {
        File directory = getCoverThumbnailDirectory(context);
        // Thumbnail ID 7 gives HTML5TO/covers/cover-7.jpg. Only the covers folder is created as a
        // side effect, not the file.
        File thumbFile = new File(directory, "cover-" + thumbID + ".jpg");

        return thumbFile;
    }
    
    /**
     * This function returns the full path of contentPackage Cover Thumbnail Small
     * 
     * @param context
     * @return
     */
    public static File getContentPackageCoverThumbSmallPathWithID(int thumbID, Context context) {
        File directory = getCoverThumbnailDirectory(context);
        File thumbFile = new File(directory, "coversmall-" + thumbID + ".jpg");

        return thumbFile;
    }
    
    /**
     * This function returns the full path of teaser image thumbnail
     * 
     * @param context
     * @return
     */
    public static File getTeaserListThumbnailPathWithID(int contentId, Context context) {
        File directory = getTeaserListDirectory(context);
        File thumbFile = new File(directory, "teaser-image-" + contentId + ".jpg");

        return thumbFile;
    }

    /**
     * This function returns the full path of the thumbnail of a supplement for a TO contentPackage
     * 
     * @param publication
     * @param contentPackageId
     * @param context
     * @return
     */
    public static File getSupplementThumbnailPathForTOContentPackagePublication(ContentPackagePublication publication, long contentPackageId, Context context) {
        File supplementsThumbnailDirectory = ContentPackageHelper.supplementsThumbnailPathForTOContentPackage(contentPackageId, context);
        int thumbId = publication.getPublicationThumbnail();
        // Thumbnail ID 5 gives publication_thumbmail-5.png in the package's supplements thumbnail
        // folder.
        File thumbFile = new File(supplementsThumbnailDirectory, "publication_thumbmail-" + thumbId + ".png");

        return thumbFile;
    }

}
