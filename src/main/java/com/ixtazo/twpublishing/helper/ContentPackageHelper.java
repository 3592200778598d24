/*
 * Static helpers that answer questions about content packages, their publications and their pages,
 * using the greenDAO session held by TWApplication, reached through
 * context.getApplicationContext(), plus a kiosk and a shelf manager as fallbacks. A second group
 * only builds File locations under the base directory or the per-package HTML5 directory for zips,
 * unzipped folders, advertising images and teaser lists, and some of them create folders on the
 * way. Two reader methods find a single "publication-" or "publicationTDM-" JSON file inside a
 * package's unzip folder, parse it with DownloadHelperParser and sort the result with the nested
 * comparators. The edition methods group packages of the default download token by calendar day
 * and choose between "Extra" and non-Extra formats. Every method is static; the shared state is
 * the database, the stored download tokens and the files on disk.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.SupportedProducts;
import com.ixtazo.twpublishing.api.model.TWPublicationPage;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONObject;

/**
 * Has no instance state: every method is static, and each database query goes through the
 * daoSession field of the TWApplication instance, so any Context passed in must have TWApplication
 * as its application context or the cast throws.
 */
public class ContentPackageHelper {
	
	private static final String TAG = "ContentpackageHelper";

	/**
	 * Gets the weekday name in the app locale, then formats the date with the archive pattern from
	 * TWAppManager, and puts the weekday in front only when the archive setting asks for it. For
	 * weekday W and formatted date D a tablet gets "W\nD" on two lines, any other device "W D",
	 * and with the setting off both get D alone.
	 */
	public static String getFormattedPubicationDate(Context context, Date publicationDate, boolean isTablet) {
		Locale locale = TWUtils.getAppLocale(context);
		// One formatter is used for both strings: it formats with the full weekday pattern first
		// and only then switches to the archive pattern, so the weekday must be taken before
		// applyPattern runs.
		SimpleDateFormat format = new SimpleDateFormat("EEEE", locale);
		String weekDay = format.format(publicationDate);
		String dateFormat = TWAppManager.getArchiveDateFormat(context);
		format.applyPattern(dateFormat);
		String date = format.format(publicationDate);
		if (isTablet) {
			if (TWAppManager.isArchiveDateShowWeekday(context)) {
				date = weekDay + "\n" + date;
			}
		} else {
			if (TWAppManager.isArchiveDateShowWeekday(context)) {
				date = weekDay + " " + date;
			}
		}
		return date;
	}

	/**
	 * Builds a new formatter on each call, so the pattern is parsed again each time, and uses the
	 * app locale from TWUtils rather than the device locale.
	 */
	public static String getFormattedPubicationDateWithPattern(Date publicationDate, String pattern, Context context) {
		Locale locale = TWUtils.getAppLocale(context);
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);

		return format.format(publicationDate);
	}

	/**
	 * Existence check only: a "Main" publication of the package whose title format matches the
	 * configured replica format through SQL LIKE, so any % or _ in that configured format acts as
	 * a wildcard. Whether the publication is downloaded is not looked at.
	 */
	public static boolean pdfPublicationsAvailable(ContentPackage contentPackage, Context context) {

		TWApplication app = (TWApplication)context.getApplicationContext();
		long contentPackageId = contentPackage.getContentPackageID();
		// limit(1) is enough because the caller only needs to know whether one row exists.
		List<ContentPackagePublication> publications = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
				ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
				ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModePDF, context))).limit(1).list();

		Log.d(TAG, "publications: " + publications.size());

		if (publications == null || publications.size() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false when none of the three sources used by contentPackageForContentPackageId knows
	 * the id, so the PDF query never runs for an unknown package.
	 */
	public static boolean pdfPublicationsAvailableForContentPackageId(long contentPackageId, Context context) {
		ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, context);
		return cp != null && ContentPackageHelper.pdfPublicationsAvailable(cp, context);
	}

	/**
	 * Looks for the same LIKE-matched "Main" replica row as pdfPublicationsAvailable but reads its
	 * Downloaded flag; a missing row, a null flag and false all give false. unique() returns null
	 * when no row matches.
	 */
	public static boolean mainPdfPublicationDownloaded(ContentPackage contentPackage, Context context){

		TWApplication app = (TWApplication)context.getApplicationContext();
		long contentPackageId = contentPackage.getContentPackageID();
		ContentPackagePublication publications = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
				ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
				ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModePDF, context))).limit(1).unique();

		if(publications != null && publications.getDownloaded() != null && publications.getDownloaded()){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Same as mainPdfPublicationDownloaded for the "TabletOptimized" format, but it compares the
	 * format with eq, so the match must be exact.
	 */
	public static boolean mainTOPublicationDownloaded(ContentPackage contentPackage, Context context){

		TWApplication app = (TWApplication)context.getApplicationContext();
		long contentPackageId = contentPackage.getContentPackageID();
		ContentPackagePublication publications = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
				ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
				ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context))).limit(1).unique();

		if(publications != null && publications.getDownloaded() != null && publications.getDownloaded()){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Existence check for a "Main" publication in the "TabletOptimized" format, compared exactly;
	 * downloaded or not makes no difference.
	 */
	public static boolean toPublicationAvailable(ContentPackage contentPackage, Context context) {

		TWApplication app = (TWApplication)context.getApplicationContext();
		long contentPackageId = contentPackage.getContentPackageID();
		List<ContentPackagePublication> publications = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
				ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
				ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context))).limit(1).list();

		if (publications == null || publications.size() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Resolves the package through the database, kiosk and shelf lookup first and then runs the
	 * same existence query as toPublicationAvailable.
	 */
	public static boolean toPublicationAvailableForContentPackageId(long contentPackageId, Context context) {
		ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, context);
		return ContentPackageHelper.toPublicationAvailable(cp, context);
	}

	/**
	 * Maps a download mode to the value stored in PublicationTitleFormat, which every query in
	 * this class compares against. DownloadModePDF takes the configured replica title format;
	 * every other mode, DownloadModeTabletOptimized included, falls through to the literal
	 * "TabletOptimized".
	 */
	public static String stringForDownloadMode(TWDownloadHelper.DownloadMode mode, Context context) {
		String string = "TabletOptimized";
		switch (mode) {
		case DownloadModePDF:
			string = TWAppManager.getReplicaPublicationTitleFormat(context);
			break;
		}
		return string;
	}
	
	/**
	 * Looks up the package in three places in a fixed order: the local ContentPackage table, then
	 * the kiosk manager, then the non-expired shelf manager. The first non-null result wins, so a
	 * stored row always takes precedence over the other two; null comes back only when all three
	 * miss.
	 */
	public static ContentPackage contentPackageForContentPackageId(long contentPackageId, Context context) {
        ContentPackage contentPackage = null;

        try {
            TWApplication app = (TWApplication)context.getApplicationContext();
            contentPackage = app.daoSession.getContentPackageDao().queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId)).unique();
        }catch (Exception e){
            // A failure of the database lookup, such as unique() finding more than one row, is
            // printed and treated as a miss, so the two fallbacks below still run.
            e.printStackTrace();
        }

        if(contentPackage == null) {
            contentPackage = TWKiosqueManager.getInstance(context).getAsContentPackage(contentPackageId);
        }

        if(contentPackage == null) {
            contentPackage = TWNonExpiredShelfPublicationsManager.getInstance(context).getAsContentPackage(contentPackageId);
        }

        return contentPackage;
	}

	/**
	 * Looks the publication up by its own PublicationID; unique() expects at most one row.
	 */
	public static ContentPackagePublication publicationForPublicationId(long publicationId, Context context) {
		ContentPackagePublication publication = null;
		try {
            // Any exception is swallowed and yields null.
            TWApplication app = (TWApplication)context.getApplicationContext();
			publication = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();

		} catch (Exception e) {
		}
		return publication;
	}

	/**
	 * Chooses the "Main" publication of the package with the given mode's exact title format and
	 * the lowest PublicationPosition. Returns null when there is none and also when the query
	 * throws, so callers cannot tell those two cases apart.
	 */
	public static ContentPackagePublication mainPublicationForContentPackage(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
		ContentPackagePublication publication = null;
		try {
			TWApplication app = (TWApplication)context.getApplicationContext();
			List<ContentPackagePublication> publications = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(
					ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId), 
					ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
					ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(stringForDownloadMode(mode, context))).orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).limit(1).list();
			if (publications != null && publications.size() > 0) {
				publication = publications.get(0);
			}
		} catch (Exception e) {
		}
		return publication;
	}

	/**
	 * Boolean.TRUE.equals counts a null Downloaded flag as not downloaded, and a missing
	 * publication gives false.
	 */
	public static boolean isPublicationDownloaded(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
		boolean downloaded = false;
		ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, mode, context);
		if (publication != null) {
			downloaded = Boolean.TRUE.equals(publication.getDownloaded());
			
		}
		return downloaded;
	}

	/**
	 * True when mainPublicationForContentPackage finds a row; the Downloaded flag does not matter
	 * here.
	 */
	public static boolean isPublicationAvailable(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
		boolean available = false;
		ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, mode, context);
		if (publication != null) {
			available = true;
		}
		return available;
	}
	/**
	 * Runs the same query as mainPublicationForContentPackage inline and checks only whether it
	 * returns a row; any exception leaves the answer at false.
	 */
	public static boolean publicationAvailableWithContentPackageId(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
		boolean available = false;

		TWApplication app;
		try {
			app = (TWApplication)context.getApplicationContext();
			List<ContentPackagePublication> publications = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
				ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
				ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(ContentPackageHelper.stringForDownloadMode(mode, context))).orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).limit(1).list();
			available = (publications!=null && publications.size()>0);
		} catch (Exception e) {
		}
		
		return available;
	}	

	/**
	 * Returns the package's publication of type "hometo", with no format filter. unique() gives
	 * null when there is none and throws if the package has more than one.
	 */
	public static ContentPackagePublication homeToPublicationForContentPackage(long contentPackageId, Context context) {

		TWApplication app = (TWApplication)context.getApplicationContext();
		ContentPackagePublication homePublication = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
				ContentPackagePublicationDao.Properties.PublicationType.eq("hometo")).unique();

		return homePublication;
	}


	/**
	 * Viewable means downloaded and with at least one page. Where the pages come from depends on
	 * the format: "TabletOptimized" publications count the pages parsed from the package's
	 * publication JSON file, and other formats count PublicationPage rows. A file that cannot be
	 * read or parsed makes the publication not viewable.
	 */
	public static boolean isPublicationViewable(ContentPackagePublication publication, Context context) {
		boolean streamReadable = false;

		int pageCount = 0;
		if (publication.getPublicationTitleFormat().equals(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context))) {
			try {
				ArrayList<PublicationPage> pages = publicationPagesForTOContentPackageID((int)publication.getContentPackageID(), context);
				// A null list means no single "publication-" file was found in the unzip folder,
				// so the page count stays 0.
				if (pages != null) {
					pageCount = pages.size();
				}
			} catch (TWApiException e) {
				return false;
			}
		} else {
			List<PublicationPage> pages = ContentPackageHelper.publicationPagesForPublicationId(publication.getPublicationID(), context);
			pageCount = pages.size();
		}
		
		boolean isDownloaded = Boolean.TRUE.equals(publication.getDownloaded());
		
		if (isDownloaded) {
			if (pageCount > 0) {
				streamReadable = true;
			}
		}

		return streamReadable;
	}

	/**
	 * A package may open once more than 20 percent of its main PDF publication's pages are
	 * downloaded. The division is integer division and truncates: with 50 pages, 10 downloaded
	 * gives 20 and is refused, while 11 gives 22 and is accepted. Zero known pages gives 0
	 * percent, which also avoids dividing by zero.
	 */
	public static boolean contentPackageMayOpen(ContentPackage contentPackage, Context context) {
		ContentPackagePublication publicationToPresent = mainPublicationForContentPackage((int)contentPackage.getContentPackageID(),
				TWDownloadHelper.DownloadMode.DownloadModePDF, context);
		if (publicationToPresent != null) {
			int maxPageCount = ContentPackageHelper.publicationPagesForPublicationId(
					publicationToPresent.getPublicationID(),
					context).size();

			final int pageCountDownloaded = PublicationHelper.pagesDownloadedForPublicationID(
					publicationToPresent.getPublicationID(),
					context).size();
			final int percentageDownloaded = maxPageCount > 0 ? pageCountDownloaded * 100 / maxPageCount : 0;

			Log.e(TAG, "percentageDownloaded " + percentageDownloaded
					+ " pageCountDownloaded " + pageCountDownloaded
					+ " maxPageCount " + maxPageCount);

			// The comparison is strict, so exactly 20 percent is still not enough; without a main
			// PDF publication the method returns false.
			return percentageDownloaded > 20;
		}
		return false;
	}

	/**
	 * Builds the path only and creates nothing. Outside the night edition the zip lies flat in the
	 * base directory with the id in its name, for example id 42 gives
	 * "to_zip_contentPackageId_42.zip". In the night edition it is "42.zip" inside that package's
	 * HTML5 directory.
	 */
	public static File zipFilePathForContentPackageID(final long contentPackageId, Context context, boolean nightEdition) {
		File zipFile;
		if (!nightEdition) {
			File baseDirectory = FileLocationHelper.minolixBaseDirectory(context);
			zipFile = new File(baseDirectory, "to_zip_contentPackageId_" + contentPackageId + ".zip");
		} else {
			File directoryFile = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageId);
			zipFile = new File(directoryFile, contentPackageId + ".zip");
		}

		return zipFile;
	}


	/**
	 * Returns the folder a package's zip unpacks into and creates it when it is missing, so every
	 * caller, including the publication file lookups, has this side effect. mkdir creates only the
	 * last level and its result is not checked, so the parent directory must already exist.
	 */
	public static File unzipFilePathForContentPackageID(long contentPackageId, Context context, boolean nightEdition) {
		Log.e(TAG, "unzipFilePathForContentPackageID " + contentPackageId + " nightEdition " + nightEdition);
		
		File zipFile;
		if (!nightEdition) {
			File baseDirectory = FileLocationHelper.minolixBaseDirectory(context);
			zipFile = new File(baseDirectory, "zip_contentPackageId_" + contentPackageId);
			if (!zipFile.exists()) {
				zipFile.mkdir();
			}
		} else {
			File htmlTODirectory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageId);
			zipFile = new File(htmlTODirectory, "" + contentPackageId);
			if (!zipFile.exists()) {
				zipFile.mkdir();
			}
		}


		return zipFile;
	}
	
	/**
	 * Always uses the night-edition unzip folder, whatever edition is active, and creates its
	 * "thumbnails" subfolder on first use.
	 */
	public static File supplementsThumbnailPathForTOContentPackage(long contentPackageId, Context context) {
		File zipFile = unzipFilePathForContentPackageID(contentPackageId, context, true);
		File supplementsThumbnailFolder = new File(zipFile, "thumbnails");
		if (!supplementsThumbnailFolder.exists()) {
			supplementsThumbnailFolder.mkdir();
		}
		return supplementsThumbnailFolder;
	}

	/**
	 * Path of the HTML zip: flat in the base directory with the id in its name outside the night
	 * edition, or a fixed "html.zip" inside the package's HTML5 directory in the night edition.
	 * Nothing is created.
	 */
	public static File zipHTMLFilePathForContentPackageID(long contentPackageId, Context context, boolean nightEdition) {
		File zipHTMLFile;

		if (!nightEdition) {
			File baseDirectory = FileLocationHelper.minolixBaseDirectory(context);
			zipHTMLFile = new File(baseDirectory, "to_zip_html_contentPackageId_" + contentPackageId + ".zip");
		} else {
			File htmlTODirectory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageId);

			zipHTMLFile = new File(htmlTODirectory, "html.zip");
		}

		return zipHTMLFile;
	}

	/**
	 * Folder the HTML zip unpacks into, laid out the same way as
	 * zipHTMLFilePathForContentPackageID; unlike unzipFilePathForContentPackageID it does not
	 * create the folder.
	 */
	public static File unzipHTMLFilePathForContentPackageID(long contentPackageId, Context context, boolean nightEdition) {
		File zipHTMLFile;

		if (!nightEdition) {
			File baseDirectory = FileLocationHelper.minolixBaseDirectory(context);
			zipHTMLFile = new File(baseDirectory, "zip_html_contentPackageId_" + contentPackageId);
		} else {
			File htmlTODirectory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageId);

			zipHTMLFile = new File(htmlTODirectory, "html");
		}

		return zipHTMLFile;
	}

	/**
	 * Per-package advertising folder in the base directory; only the path is built.
	 */
	public static File advertiseFilePathForContentPackageID(long contentPackageId, Context context) {
		File baseDirectory = FileLocationHelper.minolixBaseDirectory(context);
		File advertiseFile = new File(baseDirectory, "advertise_contentPackageId_" + contentPackageId);

		return advertiseFile;
	}
	
	/**
	 * Subfolder of one advertisement inside the package's advertising folder, joined with "/"
	 * inside the child name. For package 42 and advertisement "7" it is
	 * "advertise_contentPackageId_42/advertise_7".
	 */
	public static File advertiseFilePathForContentPackageID(long contentPackageId, String advertiseId, Context context) {
		File baseDirectory = FileLocationHelper.minolixBaseDirectory(context);
		File advertiseFile = new File(baseDirectory, "advertise_contentPackageId_" + contentPackageId + "/advertise_" + advertiseId);

		return advertiseFile;
	}
	
	/**
	 * Full-size image name: "advertise_" plus the id, then "_p" for portrait, then ".jpg"; id "7"
	 * gives "advertise_7_p.jpg" in portrait and "advertise_7.jpg" in landscape.
	 */
	public static File advertiseImageFilePath(File advertiseDir, String advertiseId, boolean portrait) {
		String fileName = "advertise_" + advertiseId;
		if (portrait) {
			fileName += "_p";
		}
		File imageFile = new File(advertiseDir, fileName + ".jpg");
		
		return imageFile;
	}
	
	/**
	 * Thumbnail name with "_thumb" before the portrait suffix, so id "7" in portrait gives
	 * "advertise_7_thumb_p.jpg".
	 */
	public static File advertiseImageThumbFilePath(File advertiseDir, String advertiseId, boolean portrait) {
		String fileName = "advertise_" + advertiseId + "_thumb";
		if (portrait) {
			fileName += "_p";
		}
		File imageFile = new File(advertiseDir, fileName + ".jpg");
		
		return imageFile;
	}

	/**
	 * Only Honeycomb tablets pick by orientation: landscape gets the thumbnail without "_p" and
	 * any other orientation the portrait one. Every other device always gets the portrait
	 * thumbnail. The file may not exist; its existence is only logged.
	 */
	public static File getDeviceSpecificAdvertiseThumbFile(long contentPackageId, String advertiseId, Context context) {
		File advertiseDir = ContentPackageHelper.advertiseFilePathForContentPackageID(contentPackageId, advertiseId, context);
		Log.e(TAG, "advertiseFilePath " + advertiseDir);

		File imageFile;
		int orientation = context.getResources().getConfiguration().orientation;
		if (TWUtils.isHoneycombTablet(context)) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				imageFile = ContentPackageHelper.advertiseImageThumbFilePath(advertiseDir, advertiseId, false);
			} else {
				imageFile = ContentPackageHelper.advertiseImageThumbFilePath(advertiseDir, advertiseId, true);
			}
		} else {
			imageFile = ContentPackageHelper.advertiseImageThumbFilePath(advertiseDir, advertiseId, true);
		}

		Log.e(TAG, "imageFile " + imageFile.getAbsolutePath());
		Log.e(TAG, "imageFile exists " + imageFile.exists());

		return imageFile;
	}

	/**
	 * Lists the unzip folder, creating it if needed, for names starting with "publication-" and
	 * returns the match only when there is exactly one; zero or several matches, or a listing that
	 * fails and gives null, all return null. A "publicationTDM-" name does not start with
	 * "publication-", so those files are not matched here.
	 */
	public static File publicationFileForContentPackageId(long contentPackageId, Context context, boolean nightEdition) {
		File zipFileDirectory = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, context, nightEdition);

		File[] contents = zipFileDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("publication-");
			}
		});

		File publicationFile = null;
		if (contents != null && contents.length == 1 && contents.length == 1) {
			publicationFile = contents[0];
		}

		return publicationFile;
	}


	/**
	 * Same exactly-one rule as publicationFileForContentPackageId, for names starting with
	 * "publicationTDM-".
	 */
	public static File publicationTDMFileForContentPackageId(long contentPackageId, Context context, boolean nightEdition) {
		File zipFileDirectory = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, context, nightEdition);

		File[] contents = zipFileDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("publicationTDM-");
			}
		});

		File publicationFile = null;
		if (contents != null && contents.length == 1 && contents.length == 1) {
			publicationFile = contents[0];
		}

		return publicationFile;
	}


	/**
	 * True only when one "publicationTDM-" file was found in the unzip folder of the given edition
	 * and it still exists.
	 */
	public static boolean isPublicationTDMFileForContentPackageIdExists(long contentPackageId, Context context, boolean nightEdition) {
		File tWPublicationPageFile = publicationTDMFileForContentPackageId(contentPackageId, context, nightEdition);

		return tWPublicationPageFile != null && tWPublicationPageFile.exists();
	}

	/**
	 * Resolves the main PDF publication of the package and checks its first pages; a package
	 * without one counts as not downloaded.
	 */
	public static boolean firstPagesAreDownloadedForContentPackageId(long contentPackageId, Context context) {
		ContentPackagePublication publicationToPresent = ContentPackageHelper.mainPublicationForContentPackage((int)contentPackageId,
				TWDownloadHelper.DownloadMode.DownloadModePDF, context);

		boolean firstPagesDownloaded = false;

		if (publicationToPresent != null) {
			firstPagesDownloaded = firstPagesAreDownloadedForContentPackageId(contentPackageId, publicationToPresent.getPublicationID(), context);
		}
		return firstPagesDownloaded;
	}

    /**
     * Totals the page counts of every publication in the package, but an optional publication
     * counts only once it is downloaded. Mandatory publications of 40 pages, an optional
     * downloaded one of 8 and an optional missing one of 12 give 48.
     */
    public static int getNumberOfPagesForAllPublications(long contentPackageId, Context context) {
        TWApplication app = (TWApplication)context.getApplicationContext();
        List<ContentPackagePublication> publications = app.daoSession
                .getContentPackagePublicationDao()
                .queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId)).list();

        int pagesCount = 0;

        for (ContentPackagePublication pub : publications) {
            if (pub.getOptional() == false) {
                pagesCount += pub.getNumberOfPages();
            } else if (pub.getOptional() == true && Boolean.TRUE.equals(pub.getDownloaded())) {
                pagesCount += pub.getNumberOfPages();
            }
        }

        return pagesCount;
    }

	/**
	 * Reads the five lowest-numbered pages of the publication and returns true only if there is at
	 * least one and every one of them has PDFDownloaded set to true. With fewer than five pages
	 * only those are checked. If pages 1 to 5 are all present except page 3, the result is false.
	 */
	public static boolean firstPagesAreDownloadedForContentPackageId(long contentPackageId, long publicationId, Context context) {
		TWApplication app = (TWApplication)context.getApplicationContext();
		List<PublicationPage> pages = app.daoSession.getPublicationPageDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).orderAsc(
				PublicationPageDao.Properties.PageNumber).limit(5).list();

		boolean firstPagesAvailable = false;

		if (pages.size() > 0) {
			firstPagesAvailable = true;

			// The loop does not stop at the first missing page, but once the flag is false nothing
			// sets it back to true.
			for (PublicationPage p : pages) {
				if (p.getPDFDownloaded() != null && p.getPDFDownloaded() == true) {
					continue;
				} else {
					firstPagesAvailable = false;
				}
			}
		}

		return firstPagesAvailable;
	}

	/**
	 * All pages of the publication in ascending page number order.
	 */
	public static List<PublicationPage> publicationPagesForPublicationId(long publicationId, Context context) {
		TWApplication app = (TWApplication)context.getApplicationContext();
		List<PublicationPage> publications = app.daoSession.getPublicationPageDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).orderAsc(
				PublicationPageDao.Properties.PageNumber).list();
		return publications;
	}

	/**
	 * Same order as publicationPagesForPublicationId, but only pages whose PDFDownloaded is true.
	 */
	public static List<PublicationPage> downloadedPublicationPagesForPublicationId(long publicationId, Context context) {
		TWApplication app = (TWApplication)context.getApplicationContext();
		List<PublicationPage> publications = app.daoSession.getPublicationPageDao().queryBuilder().where(
				ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId),
				PublicationPageDao.Properties.PDFDownloaded.eq(true)).orderAsc(
				PublicationPageDao.Properties.PageNumber).list();
		return publications;
	}

	/**
	 * Reads the single "publication-" file from the unzip folder of whichever edition is currently
	 * active, parses it as JSON, turns it into pages with DownloadHelperParser and sorts them by
	 * page number. Returns null when no single file is found. Any failure while reading or parsing
	 * is printed and rethrown as TWApiException carrying only the original message.
	 */
	public static ArrayList<PublicationPage> publicationPagesForTOContentPackageID(long contentPackageId, Context context) throws TWApiException {

		FileInputStream stream = null;
		BufferedReader reader = null;
		JSONObject publicationObject;
		try {
			String line = "";
			boolean nightEdition = TWAppManager.isNightEdition(context);
			File publicationFile = ContentPackageHelper.publicationFileForContentPackageId(contentPackageId, context, nightEdition);

			if (publicationFile != null) {
				stream = new FileInputStream(publicationFile);
				reader = new BufferedReader(new InputStreamReader(stream));
				line = new String();
				StringBuffer buffer = new StringBuffer();

				// readLine drops the line breaks, which is harmless for JSON because newlines
				// there can only be whitespace between tokens. InputStreamReader uses the platform
				// charset, which is UTF-8 on Android.
				while ((line = reader.readLine()) != null) {
					buffer = buffer.append(line);
				}
				publicationObject = new JSONObject(buffer.toString());

				DownloadHelperParser parser = new DownloadHelperParser(context);

				List<PublicationPage> newPublicationPages = parser.publicationPagesForContentpackageId(publicationObject);
				Collections.sort(newPublicationPages, new PublicationPageNumberComparator());
				return new ArrayList(newPublicationPages);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new TWApiException(e.getMessage());
		} finally {
			// The reader is closed before the stream it wraps. An IOException here is thrown as a
			// new TWApiException, and that one takes the place of any exception already leaving
			// the try block.
			try {
				if (reader != null) {
					reader.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new TWApiException(e.getMessage());
			}
		}

		return null;
	}


    /**
     * Counterpart of publicationPagesForTOContentPackageID that always reads the night-edition
     * folder, parses the "publicationTDM-" file into page templates and sorts them by publication
     * page id instead of page number. It returns null and throws in the same cases.
     */
    public static ArrayList<TWPublicationPage> pageTemplatesForTOContentPackageId(long contentPackageId, Context context) throws TWApiException {

        FileInputStream stream = null;
        BufferedReader reader = null;
        JSONObject publicationObject;
        try {
            String line = "";

            File publicationFile = ContentPackageHelper.publicationTDMFileForContentPackageId(contentPackageId, context, true);

            if (publicationFile != null) {
                stream = new FileInputStream(publicationFile);
                reader = new BufferedReader(new InputStreamReader(stream));
                line = new String();
                StringBuffer buffer = new StringBuffer();

                while ((line = reader.readLine()) != null) {
                    buffer = buffer.append(line);
                }
                publicationObject = new JSONObject(buffer.toString());

                DownloadHelperParser parser = new DownloadHelperParser(context);

                List<TWPublicationPage> newPublicationPages = parser.pageTemplatesForContentPackageId(publicationObject);
                Collections.sort(newPublicationPages, new TWPublicationPageNumberComparator());
                return new ArrayList<TWPublicationPage>(newPublicationPages);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new TWApiException(e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new TWApiException(e.getMessage());
            }
        }

        return null;
    }

	/**
	 * Newest package of quality "1" for the stored default download token, or null when there is
	 * none. An IllegalArgumentException raised while building the query also gives null.
	 */
	public static ContentPackage latestContentPackage(Context context) {

		ContentPackage publication = null;
		try {
			TWApplication app = (TWApplication)context.getApplicationContext();
			publication = app.daoSession.getContentPackageDao().queryBuilder().where(
					 ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(context)),
					 ContentPackageDao.Properties.Quality.eq("1")).orderDesc(

					ContentPackageDao.Properties.ContentPackagePublicationDate).limit(1).unique();
		} catch (IllegalArgumentException e) {
		}
		return publication;
	}

    /**
     * Every quality "1" package whose token is not one of the additional download tokens, newest
     * publication date first and with no row limit.
     */
    public static List<ContentPackage> getAllContentPackagesWithoutHorsSeries(Context context) {
        TWApplication app = (TWApplication)context.getApplicationContext();
        List<ContentPackage> publications = app.daoSession.getContentPackageDao().queryBuilder().where(
                 ContentPackageDao.Properties.DownloadToken.notIn(TWPreferencesHelper.getAdditionalDownloadTokens(context)),
                 ContentPackageDao.Properties.Quality.eq("1")).orderDesc(

                ContentPackageDao.Properties.ContentPackagePublicationDate).list();

        return publications;
    }

	/**
	 * Returns an empty list, not null, when no default download token is stored; otherwise at most
	 * limit quality "1" packages, newest first.
	 */
	public static List<ContentPackage> getAllContentPackagesForDefaultDownloadToken(Context context, int limit) {
		String downloadToken = TWPreferencesHelper.getDownloadToken(context);

		if (downloadToken == null) {
			return new ArrayList<ContentPackage>();
		}

		TWApplication app = (TWApplication)context.getApplicationContext();
		List<ContentPackage> publications = app.daoSession.getContentPackageDao().queryBuilder().where(
				 ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
				 ContentPackageDao.Properties.Quality.eq("1")).orderDesc(

				ContentPackageDao.Properties.ContentPackagePublicationDate).limit(limit).list();
		return publications;
	}



	/**
	 * Uses the package count configured in TWAppManager as the row limit.
	 */
	public static List<ContentPackage> getAllContentPackagesForDefaultDownloadToken(Context context) {
		int limit = TWAppManager.numberOfContentPackages(context);

		return getAllContentPackagesForDefaultDownloadToken(context, limit);
	}

	/**
	 * Same query as the default-token version, but for the given token and always capped at the
	 * configured package count.
	 */
	public static List<ContentPackage> getAllContentPackagesForDownloadToken(Context context, String downloadToken) {
		Log.e(TAG, "getAllContentPackagesForDownloadToken " + downloadToken);
		TWApplication app = (TWApplication)context.getApplicationContext();

		List<ContentPackage> publications = app.daoSession.getContentPackageDao().queryBuilder().where(
				 ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
				 ContentPackageDao.Properties.Quality.eq("1")).orderDesc(

				ContentPackageDao.Properties.ContentPackagePublicationDate).limit(TWAppManager.numberOfContentPackages(context)).list();
		return publications;
	}

	/**
	 * Keeps packages whose expiration date is at or after the current moment rather than the start
	 * of today, so a package that expired earlier today is already left out.
	 */
	public static List<ContentPackage> getAllNonExpiredContentPackagesForDownloadToken(Context context, String downloadToken) {
		Log.e(TAG, "getAllNonExpiredContentPackagesForDownloadToken " + downloadToken);
		Date todayDate = new Date();
		TWApplication app = (TWApplication)context.getApplicationContext();

		List<ContentPackage> publications = app.daoSession.getContentPackageDao().queryBuilder().where(
				ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
				ContentPackageDao.Properties.Quality.eq("1"),
				ContentPackageDao.Properties.ContentPackageExpirationDate.ge(todayDate)).orderDesc(

				ContentPackageDao.Properties.ContentPackagePublicationDate).limit(TWAppManager.numberOfContentPackages(context)).list();

		Log.d(TAG, "elements: " + publications);

		return publications;
	}

	/**
	 * Same token, quality, order and cap as getAllContentPackagesForDownloadToken, keeping only
	 * packages whose ContentPackageDownloaded flag is true.
	 */
	public static List<ContentPackage> getAllDownloadedContentPackagesForDownloadToken(Context context, String downloadToken) {
		Log.e(TAG, "getAllDownloadedContentPackagesForDownloadToken " + downloadToken);
		TWApplication app = (TWApplication)context.getApplicationContext();

		List<ContentPackage> publications = app.daoSession.getContentPackageDao().queryBuilder().where(
				ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
				ContentPackageDao.Properties.Quality.eq("1"),
				ContentPackageDao.Properties.ContentPackageDownloaded.eq(true)).orderDesc(

				ContentPackageDao.Properties.ContentPackagePublicationDate).limit(TWAppManager.numberOfContentPackages(context)).list();

		Log.d(TAG, "elements: " + publications);

		return publications;
	}

	/**
	 * With the TWAppManager setting on, a package qualifies when it is downloaded or not yet
	 * expired, each branch still requiring the token and quality "1". With the setting off only
	 * non-expired packages qualify, so a downloaded but expired package is dropped. The order and
	 * the cap then apply to whichever condition was used.
	 */
	public static List<ContentPackage> getAllDownloadedOrNotExpiredContentPackagesForDownloadToken(Context context, String downloadToken) {
		Log.e(TAG, "getAllDownloadedOrNotExpiredContentPackagesForDownloadToken " + downloadToken);
		Date todayDate = new Date();
		TWApplication app = (TWApplication)context.getApplicationContext();
		QueryBuilder<ContentPackage> queryBuilder = app.daoSession.getContentPackageDao().queryBuilder();

		if (TWAppManager.showNotExpiredOrDownloadedHorsSeries(context)) {
			queryBuilder.whereOr(queryBuilder.and(
					ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
					ContentPackageDao.Properties.Quality.eq("1"),
					ContentPackageDao.Properties.ContentPackageDownloaded.eq(true)),
					queryBuilder.and(
							ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
							ContentPackageDao.Properties.Quality.eq("1"),
							ContentPackageDao.Properties.ContentPackageExpirationDate.ge(todayDate)));
		} else {
			  queryBuilder.where(
					ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
					ContentPackageDao.Properties.Quality.eq("1"),
					ContentPackageDao.Properties.ContentPackageExpirationDate.ge(todayDate));
		}

		queryBuilder.orderDesc(

				ContentPackageDao.Properties.ContentPackagePublicationDate).limit(TWAppManager.numberOfContentPackages(context));

		List<ContentPackage> publications = queryBuilder.list();
		return publications;
	}

	/**
	 * Downloaded packages of the token, newest first, with no quality filter. A limit of zero or
	 * below means no limit.
	 */
	public static List<ContentPackage> getAllContentPackagesToKeepForDownloadToken(Context context, String downloadToken, int limit) {
		Log.e(TAG, "getAllContentPackagesForDownloadToken " + downloadToken);
		TWApplication app = (TWApplication)context.getApplicationContext();
        QueryBuilder<ContentPackage> queryBuilder = app.daoSession
                .getContentPackageDao()
                .queryBuilder()
                .where(
				ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
				ContentPackageDao.Properties.ContentPackageDownloaded.eq(true))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate);

        if (limit > 0) {
            queryBuilder.limit(limit);
        }

        List<ContentPackage> publications = queryBuilder.list();
		return publications;
	}

    /**
     * Every package published strictly after the given date, whatever its token or quality; the
     * token only appears in the log line.
     */
    public static List<ContentPackage> getAllContentPackagesToKeepForDate(Context context, String downloadToken, Date date) {
        Log.e(TAG, "getAllContentPackagesForDownloadToken " + downloadToken);
        TWApplication app = (TWApplication)context.getApplicationContext();
        QueryBuilder<ContentPackage> queryBuilder = app.daoSession
                .getContentPackageDao()
                .queryBuilder()
                .where(
                        ContentPackageDao.Properties.ContentPackagePublicationDate.gt(date));

        List<ContentPackage> publications = queryBuilder.list();
        return publications;
    }

	/**
	 * Newest quality "1" package for the live-news download token. A null context or an
	 * IllegalArgumentException raised while building the query gives null.
	 */
	public static ContentPackage latestLiveNewsContentPackage(Context context) {
        ContentPackage publication = null;

        if (context != null) {

            try {
                TWApplication app = (TWApplication)context.getApplicationContext();
                publication = app.daoSession.getContentPackageDao().queryBuilder().where(
                        ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getLiveNewsDownloadToken(context)),
                        ContentPackageDao.Properties.Quality.eq("1")).orderDesc(

                        ContentPackageDao.Properties.ContentPackagePublicationDate).limit(1).unique();
            } catch (IllegalArgumentException e) {
            }
        }
		return publication;
	}

	/**
	 * Returns "teaser_<id>.json" in the teaser list folder and creates it empty when it is
	 * missing, so callers may get an existing but empty file. Null means the file could not be
	 * created.
	 */
	public static File teaserListFileForContentPackageId(long contentPackageId, Context context) {
		File teaserListDirectory = TWDownloadFileManager.getTeaserListDirectory(context);
		File teaserListFile = new File(teaserListDirectory, "teaser_" + contentPackageId + ".json");

		if (!teaserListFile.exists()) {
			try {
				teaserListFile.createNewFile();
			} catch (IOException e)  {
				teaserListFile = null;
			}
		}

		return teaserListFile;
	}

    /**
     * Gathers the default-token packages published on the same calendar day as the given one. With
     * at most one match the input comes back unchanged. Otherwise it takes the last "Extra"
     * package in list order and the first non-Extra one, and returns the input only when the input
     * is that Extra package, or else the first non-Extra one. For the same-day list [Extra A,
     * Daily B], input B gives B and input A gives A.
     */
    public static ContentPackage getMostRecentEditionForContentPackage(Context context, ContentPackage contentPackage) {
        Log.d(TAG, "getExtraContentPackage " + contentPackage);
        if (contentPackage == null) {
            return null;
        }
        ContentPackage mostRecentContentPackage = contentPackage;
        ArrayList<ContentPackage> contentPackagesForDate = new ArrayList<>();
        List<ContentPackage> contentPackages = getAllContentPackagesForDefaultDownloadToken(context);
        for (ContentPackage cp : contentPackages) {
            if (DateUtils.isSameDay(contentPackage.getContentPackagePublicationDate(), cp.getContentPackagePublicationDate())) {
                contentPackagesForDate.add(cp);
            }
        }
        // Only several same-day editions need a choice; this is also where the result can turn
        // null, when every same-day package is an "Extra" one and the input is not the last of
        // them.
        if (contentPackagesForDate.size() > 1) {
            ContentPackage firstNonExtraContentPackage = null;
            mostRecentContentPackage = null;
            for (ContentPackage cp : contentPackagesForDate) {
                if (cp.getContentPackageFormat().startsWith("Extra")) {
                    mostRecentContentPackage = cp;
                } else {
                    if (firstNonExtraContentPackage == null) {
                        firstNonExtraContentPackage = cp;
                    }
                }
            }
            if (mostRecentContentPackage == null || contentPackage.getContentPackageID() != mostRecentContentPackage.getContentPackageID()) {
                mostRecentContentPackage = firstNonExtraContentPackage;
            }
        }
        return mostRecentContentPackage;
    }

    /**
     * Counts the default-token packages on the same calendar day as the given one, the given
     * package included when it is among them. Only the packages within the configured count limit
     * are looked at.
     */
    public static int getNumberOfEditionsForContentPackage(Context context, ContentPackage contentPackage) {
        ArrayList<ContentPackage> contentPackagesForDate = new ArrayList<>();
        List<ContentPackage> contentPackages = getAllContentPackagesForDefaultDownloadToken(context);
        for (ContentPackage cp : contentPackages) {
            if (DateUtils.isSameDay(contentPackage.getContentPackagePublicationDate(), cp.getContentPackagePublicationDate())) {
                contentPackagesForDate.add(cp);
            }
        }
        return contentPackagesForDate.size();
    }

    /**
     * Same-day default-token packages without the given one. remove uses ContentPackage.equals,
     * and if no element matches, the list keeps every same-day package.
     */
    public static ArrayList<ContentPackage> getExtraContentPackages(Context context, ContentPackage contentPackage) {
        ArrayList<ContentPackage> contentPackagesForDate = new ArrayList<>();
        List<ContentPackage> contentPackages = getAllContentPackagesForDefaultDownloadToken(context);
        for (ContentPackage cp : contentPackages) {
            if (DateUtils.isSameDay(contentPackage.getContentPackagePublicationDate(), cp.getContentPackagePublicationDate())) {
                contentPackagesForDate.add(cp);
            }
        }
        contentPackagesForDate.remove(contentPackage);
        return contentPackagesForDate;
    }

	/**
	 * Joins the per-token lists in the order the additional tokens are stored. Each part is newest
	 * first and capped separately, and the joined list is not sorted again.
	 */
	public static ArrayList<ContentPackage> getAdditionalContentPackages(Context context) {
		List<String> downloadTokens = TWPreferencesHelper.getAdditionalDownloadTokens(context);
		ArrayList<ContentPackage> contentPackages = new ArrayList<>();

		for (String downloadToken : downloadTokens) {
			List<ContentPackage> additionalContentPackages = getAllContentPackagesForDownloadToken(context, downloadToken);
			contentPackages.addAll(additionalContentPackages);
		}


		return contentPackages;
	}

	/**
	 * Same concatenation as getAdditionalContentPackages, built from the downloaded-or-not-expired
	 * query for each token.
	 */
	public static ArrayList<ContentPackage> getAdditionalDownloadedOrNotExpiredContentPackages(Context context) {
		List<String> downloadTokens = TWPreferencesHelper.getAdditionalDownloadTokens(context);
		ArrayList<ContentPackage> contentPackages = new ArrayList<>();

		for (String downloadToken : downloadTokens) {
			List<ContentPackage> additionalContentPackages = getAllDownloadedOrNotExpiredContentPackagesForDownloadToken(context, downloadToken);
			contentPackages.addAll(additionalContentPackages);
		}


		return contentPackages;
	}

	/**
	 * Keeps "ExtraFree" packages always and "ExtraSubscription" packages only when the logged-in
	 * subscription id is non-zero and the locally stored supported products allow the extra
	 * subscription; packages of any other format are dropped.
	 */
	public static ArrayList<ContentPackage> getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(Context context) {
		List<ContentPackage> contentPackages = getAdditionalDownloadedOrNotExpiredContentPackages(context);
		ArrayList<ContentPackage> filteredContentPackages = new ArrayList<>();

		int subscriptionId = TWLoginHelper.getSubscriptionID(context);
		boolean subscriptionFieldCheck = subscriptionId != 0 && SupportedProducts.getLocalSupportedProducts(context).getExtraSubscription();

		for (ContentPackage cp : contentPackages) {
			if ("ExtraFree".equals(cp.getContentPackageFormat())) {
				filteredContentPackages.add(cp);
			} else if (subscriptionFieldCheck && "ExtraSubscription".equals(cp.getContentPackageFormat())) {
                filteredContentPackages.add(cp);
            }
		}

		return filteredContentPackages;
	}

    /**
     * Returns the first element of the concatenation, which is the newest package of the first
     * additional token that has any packages, not necessarily the newest across all tokens; null
     * when none has any.
     */
    public static ContentPackage getLastAdditionalContentPackage(Context context) {
        List<String> downloadTokens = TWPreferencesHelper.getAdditionalDownloadTokens(context);
        ArrayList<ContentPackage> contentPackages = new ArrayList<>();

        for (String downloadToken : downloadTokens) {
            List<ContentPackage> additionalContentPackages = getAllContentPackagesForDownloadToken(context, downloadToken);
            contentPackages.addAll(additionalContentPackages);
        }

        return (contentPackages != null && contentPackages.size() > 0)
                ? contentPackages.get(0)
                : null;
    }

    /**
     * Scans the ten newest quality "1" default-token packages and returns the first whose format
     * is set and does not start with "Extra". Null when all ten are skipped or when building the
     * query throws IllegalArgumentException.
     */
    public static ContentPackage latestDailyContentPackage(Context context) {
        try {
            TWApplication app = (TWApplication) context.getApplicationContext();
            List<ContentPackage> publications = app.daoSession.getContentPackageDao().queryBuilder().where(
                    ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(context)),
                    ContentPackageDao.Properties.Quality.eq("1")).orderDesc(

                    ContentPackageDao.Properties.ContentPackagePublicationDate).limit(10).list();

			/* skip "Extra" editions and packages without a format */

            for (ContentPackage p : publications) {
                if (p.getContentPackageFormat() != null && p.getContentPackageFormat().startsWith("Extra") == false) {
                    return p;
                }
            }

        } catch (IllegalArgumentException e) {
        }
        return null;
    }

	/**
	 * Takes the latest daily package, collects the default-token packages of the same calendar day
	 * and returns the first of them, in newest-first order, whose format is set and does not start
	 * with "Extra". Null when there is no daily package or no such same-day package.
	 */
	public static ContentPackage getOldestContentPackageForLatestDate(Context context) {
		ContentPackage cp = latestDailyContentPackage(context);
		if (cp != null) {
			ArrayList<ContentPackage> contentPackagesForDate = new ArrayList<>();
			List<ContentPackage> contentPackages = getAllContentPackagesForDefaultDownloadToken(context);
			for (ContentPackage contentPackage : contentPackages) {
				if (DateUtils.isSameDay(cp.getContentPackagePublicationDate(), contentPackage.getContentPackagePublicationDate())) {
					Log.d(TAG, "contentPackagesForDate " + contentPackage.getContentPackagePublicationDate());
					contentPackagesForDate.add(contentPackage);
				}
			}
			if (contentPackagesForDate != null) {
				for (ContentPackage p : contentPackagesForDate) {
					if (p.getContentPackageFormat() != null && !p.getContentPackageFormat().startsWith("Extra")) {
						return p;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Null only for a null context; otherwise a new ArrayList of at most ten default-token
	 * packages, newest first, which is empty when no token is stored.
	 */
	public static ArrayList<ContentPackage> getLastContentPackages(Context context, ContentPackage fromContentPackage) {

		if (context == null) {
			return null;
		}

        List<ContentPackage> lastPublications = getAllContentPackagesForDefaultDownloadToken(
                context, 10);
        return new ArrayList<ContentPackage>(lastPublications);
    }

	/**
	 * A package is hors-série when its token equals one of the stored additional download tokens,
	 * ignoring case; a null package gives false.
	 */
	public static boolean isContentPackageHorsSerie(Context context, ContentPackage contentPackage) {
		boolean isHs = false;

		if (contentPackage == null) {
			return isHs;
		}

		List<String> tokens = TWPreferencesHelper.getAdditionalDownloadTokens(context);
		String cpToken = contentPackage.getDownloadToken();

		if (contentPackage != null) {
			for (String token : tokens) {
				if (token.equalsIgnoreCase(cpToken)) {
					isHs = true;
					break;
				}
			}
		}

		return isHs;
	}

    /**
     * Sorts template pages in ascending order of publication page id.
     */
    public static class TWPublicationPageNumberComparator implements Comparator<TWPublicationPage> {

        @Override
        public int compare(TWPublicationPage left, TWPublicationPage right) {
            return Integer.valueOf(left.getPublicationPageId()).compareTo(Integer.valueOf(right.getPublicationPageId()));
        }

    }

	/**
	 * Sorts pages in ascending order of page number; pageTemplatesForTOContentPackageId uses the
	 * other comparator.
	 */
	public static class PublicationPageNumberComparator implements Comparator<PublicationPage> {

		@Override
		public int compare(PublicationPage left, PublicationPage right) {
            return Integer.valueOf(left.getPageNumber()).compareTo(Integer.valueOf(right.getPageNumber()));
		}

	}
}
