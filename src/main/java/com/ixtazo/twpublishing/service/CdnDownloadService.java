/*
 * Downloads the files of one content package's publications from a CDN on a background thread and
 * reports the outcome on the main thread. downloadContentForContentPackage keeps the publications
 * of the requested package and passes them to newDownloadContentForPublications, which handles
 * them one at a time. For each publication, downloadContentForPublication submits one task per
 * page to a page pool. Each page task submits its file downloads to a shared file pool: the PDF, a
 * small preview and, when article images are enabled, content images. A page is marked once all
 * its files arrive, and the publication once all its pages succeed. Every file goes through
 * downloadFileAttempt, which retries failed requests.
 */
package com.ixtazo.twpublishing.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * One instance can start several runs, and they queue on the class lock, because the completion
 * services below are static and shared by every instance.
 */
public class CdnDownloadService{

	
	private Context mContext;
	private ContentDownloadListener<Boolean> mContentDownloadListener;
	private PageDownloadListener<Boolean> mPageDownloadListener;
	/**
	 * Set only inside the class-locked block in downloadContentForContentPackage. Page tasks are
	 * submitted here and awaited through take().
	 */
	private static ExecutorCompletionService PAGE_EXECUTOR;
	/**
	 * File tasks are awaited through the Future each submit returns, never through take(), so
	 * their completed results stay queued in this service until the run ends and it is replaced.
	 */
	private static ExecutorCompletionService FILE_EXECUTOR;
	private static final int TIMEOUT_INTERVAL = 5 * 1000;
	/**
	 * Total attempts per file in downloadFileAttempt, counting the first.
	 */
	private static final int RETRIES = 3;
	private int mTimeoutInterval = TIMEOUT_INTERVAL;

	/**
	 * Both listeners are called on the main looper of the given context. The page listener is
	 * called once per finished page.
	 */
	public CdnDownloadService(Context context, ContentDownloadListener<Boolean> contentDownloadListener, PageDownloadListener<Boolean> pageDownloadListener) {
		mContext = context;
		mContentDownloadListener = contentDownloadListener;
		mPageDownloadListener  = pageDownloadListener;
	}

	/**
	 * Only publications whose content package ID equals packageID are kept, so a list spanning
	 * several packages can be passed in. The call returns at once, and the result arrives later
	 * through the content listener.
	 */
	public void downloadContentForContentPackage(int packageID, final List<ContentPackagePublication> publicationsInContentPackageToDownload) throws TWApiException {

		final List<ContentPackagePublication> publicationsToDownload = new ArrayList<ContentPackagePublication>();

		for (ContentPackagePublication contentPackage : publicationsInContentPackageToDownload) {
			if (contentPackage.getContentPackageID() == packageID) {
				publicationsToDownload.add(contentPackage);
			}
		}
		// Each call gets its own plain thread, so concurrent calls wait on the class lock rather
		// than share pools.
		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean resultDownloadContentForPublications = false;
				try {
					// Without a network connection the listener gets a failure and no request is
					// made.
					if (TWUtils.haveNetworkConnection(mContext)) {
						// Both completion services are static and rebuilt for every run, one run at a time,
						// and their pools are shut down when the run ends. At most three page tasks
						// run at once, and all their file downloads share a separate pool of three threads.
						synchronized (CdnDownloadService.class) {
							ExecutorService pagePool = Executors.newFixedThreadPool(3);
							ExecutorService filePool = Executors.newFixedThreadPool(3);
							PAGE_EXECUTOR =  new ExecutorCompletionService(pagePool);
							FILE_EXECUTOR =  new ExecutorCompletionService(filePool);
							try {
								resultDownloadContentForPublications = newDownloadContentForPublications(publicationsToDownload, RETRIES);
							} finally {
								pagePool.shutdownNow();
								filePool.shutdownNow();
							}
						}
					}else{
						resultDownloadContentForPublications = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultDownloadContentForPublications = false;
				}
				final boolean fResult = resultDownloadContentForPublications;
				// Posting to the main looper makes the listener run on the main thread instead of
				// this worker thread.
				Handler mainProcessHandler = new Handler(mContext.getMainLooper());
				mainProcessHandler.post(new Runnable() {
					@Override
					public void run() {
						if (fResult) {
							mContentDownloadListener.onContentDownloadSuccess(true);
						} else {
							mContentDownloadListener.onContentDownloadFailure();
						}
					}
				});		
			}
		}).start();
	}


	/** Downloads the given publications one after another and marks each as downloaded. **/
	private boolean newDownloadContentForPublications(List<ContentPackagePublication> publicationsPending, final int r) throws TWApiException {
		// Each publication is downloaded fully before the next starts. If one throws, the loop
		// stops and the later ones are neither downloaded nor marked.
		while (publicationsPending.size() > 0) {
			ContentPackagePublication publication = publicationsPending.get(0);
			long start = System.currentTimeMillis(); 
			Log.d(CdnDownloadService.class.getSimpleName(), "Start for publication: " +publication.getPublicationID());
			downloadContentForPublication(publication);
			markPublicationDownloaded(publication);
			// subList gives a view past the first item, so the loop runs once per publication and
			// the caller's list is left unchanged.
			publicationsPending = publicationsPending.subList(1, publicationsPending.size());	
			Log.d(CdnDownloadService.class.getSimpleName(), "Finish for publication: " +publication.getPublicationID()+"time: "+(System.currentTimeMillis()-start));
		}
		boolean succeeded = false;
		if (publicationsPending.size() == 0) {
			succeeded = true;
		}
		return succeeded;
	}
	
	/**
	 * Reached only after every page of the publication finished without an exception, so a
	 * publication with a failed page keeps its old flag.
	 */
	private void markPublicationDownloaded(ContentPackagePublication publication) {
		TWApplication application = ((TWApplication) mContext.getApplicationContext());
		final ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
		
			publication.setDownloaded(true);
			publicationDao.update(publication);
		
		
	}

	private void downloadContentForPublication(ContentPackagePublication publication) throws TWApiException {
		// If the helper returns no pages, nothing is submitted and the caller still marks the
		// publication downloaded.
		List<PublicationPage> pages = PublicationHelper.pagesNotDownloadedForPublicationID(publication.getPublicationID(), mContext);
		if(pages.size()>0){
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (final PublicationPage page: pages) {
				// A page task runs on the page pool but only submits file tasks and waits on them.
				// Up to three page threads can therefore block while the three file threads do the
				// transfers.
				Callable<Void> downloadPage = new Callable<Void>() {
					@Override public Void call() throws TWApiException {
						Log.d(CdnDownloadService.class.getSimpleName(), "Start for publication page: "+page.getPublicationPageID());
						final int publicationID = (int) page.getPublicationID();
						final int publicationPageID = (int) page.getPublicationPageID();
						
						Log.d(CdnDownloadService.class.getSimpleName(), "Start for publication page image thumbnail: "+publicationPageID);
						List<Future> futures = new ArrayList<Future>();
						// The PDF and the small preview thumbnail are fetched for every page.
						futures.add(FILE_EXECUTOR.submit(new Callable(){
							@Override public Object call() throws Exception {						
								downloadPdfFile(publicationID, publicationPageID);
								return null;
							}
						}));
						
						futures.add(FILE_EXECUTOR.submit(new Callable(){
							@Override public Object call() throws Exception {							
								downloadPreviewThumbnailFile(publicationID, publicationPageID);
								return null;
							}
						}));
						Log.d(CdnDownloadService.class.getSimpleName(), "Finish for publication page image thumbnail: "+publicationPageID);
						// Content images are added only when the app enables article images. Both
						// queries read the local database, and each resulting image gets its own
						// file task.
						if(TWAppManager.pdfArticleImagesAvailable(mContext)){
							List<ContentItem> contentItems = downloadContentItems(publicationID, publicationPageID);
							contentItems.addAll(downloadEnrichmentContentItems(publicationID, publicationPageID));
							for (final ContentItem contentItem : contentItems) {
								Log.d(CdnDownloadService.class.getSimpleName(), "Start for publication page image: "+contentItem.getContentItemId());
								futures.add(FILE_EXECUTOR.submit(new Callable(){
									@Override public Object call() throws Exception {						
										downloadContentItemImage((int) contentItem.getContentItemId(), publicationID);
										return null;
									}
								}));
								Log.d(CdnDownloadService.class.getSimpleName(), "Finish for publication page image: "+contentItem.getContentItemId());
							}
						}

						boolean cancelRemaining = false;
						

						// Futures are awaited in submission order, so a failure in a later file
						// shows up only after the earlier files finish.
						for (int i = 0; i < futures.size(); i++) {
							Log.d(CdnDownloadService.class.getSimpleName(), "FILE_EXECUTOR take "+i);
							try {
								futures.get(i).get();
							} catch (InterruptedException e) {
								Log.d(CdnDownloadService.class.getSimpleName(), "FILE_EXECUTOR InterruptedException take "+i);
								e.printStackTrace();
								cancelRemaining = true;
								for (Future future : futures) {
									future.cancel(true);
								}
								break;
							} catch (ExecutionException e) {
								cancelRemaining = true;
								Log.d(CdnDownloadService.class.getSimpleName(), "FILE_EXECUTOR ExecutionException take "+i);
								e.printStackTrace();
								if (cancelRemaining) {
									for (Future future : futures) { 
										future.cancel(true); 
									}
								}
								throw new TWApiException("Failed downloading publication");
							}
						}
						// The page is marked, and the page listener called, only when no wait was
						// interrupted.
						if(!cancelRemaining){
							markPreviewAsDownloaded(publicationPageID);
						}

						Log.d(CdnDownloadService.class.getSimpleName(), "Finish for publication page: "+page.getPublicationPageID());
						return null;
					}
				};
				futures.add(PAGE_EXECUTOR.submit(downloadPage));
			}


			// There is one take per submitted page, and take returns tasks in completion order,
			// not submission order.
			for (int i = 0; i < futures.size(); i++) {
				try {
					PAGE_EXECUTOR.take().get();
				} catch (InterruptedException e) {
					e.printStackTrace();
					//continue
				} catch (ExecutionException e) {
					e.printStackTrace();
					boolean cancelRemaining = true;
					if (cancelRemaining) {
						for (Future<?> future : futures) { 
							future.cancel(true); 
						}
					}
					throw new TWApiException("Failed downloading publication");
				}
			}
		}
	}
	
	/**
	 * Only queries the local database: image content items linked to the page through
	 * PUBLICATION_PAGE_CONTENT, with both IDs bound as string arguments.
	 */
	private List<ContentItem> downloadContentItems(int publicationID, int publicationPageID) {
		TWApplication application = ((TWApplication) mContext.getApplicationContext());
		final ContentItemDao pagesDao = application.daoSession.getContentItemDao();
		String publicationIDString = Integer.toString(publicationID);
		String publicationPageIDString = Integer.toString(publicationPageID);

		// Query
		final String[] selectionArgs = new String[] { publicationIDString, publicationPageIDString };
		List<ContentItem> contentItems = pagesDao.queryRaw("WHERE CONTENT_TYPE = 'ContentItemImage' AND CONTENT_ID IN (SELECT CONTENT_ID FROM PUBLICATION_PAGE_CONTENT WHERE PUBLICATION_ID=? AND PUBLICATION_PAGE_ID =?)", selectionArgs);
		return contentItems;
	}
	
	/**
	 * Same query as downloadContentItems but for enrichment images. An empty result adds nothing
	 * to the merged list.
	 */
	private List<ContentItem> downloadEnrichmentContentItems(int publicationID, int publicationPageID) {
		TWApplication application = ((TWApplication) mContext.getApplicationContext());
		final ContentItemDao pagesDao = application.daoSession.getContentItemDao();
		String publicationIDString = Integer.toString(publicationID);
		String publicationPageIDString = Integer.toString(publicationPageID);

		// Query
		final String[] selectionArgs = new String[] { publicationIDString, publicationPageIDString };
		List<ContentItem> contentItems = pagesDao.queryRaw("WHERE CONTENT_TYPE = 'ContentItemImageEnrichment' AND CONTENT_ID IN (SELECT CONTENT_ID FROM PUBLICATION_PAGE_CONTENT WHERE PUBLICATION_ID=? AND PUBLICATION_PAGE_ID =?)", selectionArgs);
		return contentItems;
	}
	
	/**
	 * Loads the page by its ID and sets its PDF flag. In this run this is the only per-page
	 * completion mark.
	 */
	private void markPreviewAsDownloaded( int publicationPageID) {
		TWApplication application = ((TWApplication) mContext.getApplicationContext());
		final PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
		PublicationPage publicationPage = pagesDao.load((long) publicationPageID);
		publicationPage.setPDFDownloaded(true);
		pagesDao.update(publicationPage);
		// One success callback per finished page is posted from the page pool thread to the main
		// looper.
		Handler mainProcessHandler = new Handler(mContext.getMainLooper());
		mainProcessHandler.post(new Runnable() {
			@Override
			public void run() {
				mPageDownloadListener.onPageDownloadSuccess(true);
			}
		});
	}

	/**
	 * Each file fetch takes a client with a freshly signed cookie from CdnDownloadHelper and fills
	 * the page ID into a URL pattern from its credentials.
	 */
	private void downloadPdfFile(int publicationID, int publicationPageID) throws TWApiException {
		File previewFileInfo = PublicationPageHelper.pdfFilePathForPublicationPageID(publicationID, publicationPageID, mContext);		
		CdnDownloadHelper.DownloadCredentialsHttpClient downloadCredentialsHttpClient = CdnDownloadHelper.getHttpClientWithFreshSignedCookie(mContext);
		String url = downloadCredentialsHttpClient.downloadCredentials.pdfPattern
				.replace("%PUBPAGE_ID%", ""+publicationPageID);
		downloadCdnFile(downloadCredentialsHttpClient.httpClient, url, previewFileInfo);
	}

	private void downloadPreviewFile(int publicationID, int publicationPageID) throws TWApiException {
		File previewFileInfo = PublicationPageHelper.previewFilePathForPublicationPageID(publicationID, publicationPageID, mContext);		
		CdnDownloadHelper.DownloadCredentialsHttpClient downloadCredentialsHttpClient = CdnDownloadHelper.getHttpClientWithFreshSignedCookie(mContext);
		String url = downloadCredentialsHttpClient.downloadCredentials.previewPattern
				.replace("%SIZENAME%", getSizeForPreview())
				.replace("%PUBPAGE_ID%", ""+publicationPageID);
		downloadCdnFile(downloadCredentialsHttpClient.httpClient, url, previewFileInfo);
	}

	/**
	 * Uses the same preview pattern as the full preview, but with the size fixed to SMALL. For
	 * example, page 42 fills SMALL and 42 into the pattern.
	 */
	private void downloadPreviewThumbnailFile(int publicationID, int publicationPageID) throws TWApiException {
		File previewThumbnailFileInfo = PublicationPageHelper.previewThumbnailFilePathForPublicationPageID(publicationID, publicationPageID, mContext);		
		CdnDownloadHelper.DownloadCredentialsHttpClient downloadCredentialsHttpClient = CdnDownloadHelper.getHttpClientWithFreshSignedCookie(mContext);
		String url = downloadCredentialsHttpClient.downloadCredentials.previewPattern
				.replace("%SIZENAME%", "SMALL")
				.replace("%PUBPAGE_ID%", ""+publicationPageID);
		downloadCdnFile(downloadCredentialsHttpClient.httpClient, url, previewThumbnailFileInfo);
	}
	
	/**
	 * Image URLs use the content item ID with the LARGE size, while the target file path is keyed
	 * by publication and item.
	 */
	private void downloadContentItemImage(int contentItemId, int publicationID) throws TWApiException {
		File imageFileTarget = ContentHelper.filePathForContentItemId(publicationID, contentItemId, mContext);		
		CdnDownloadHelper.DownloadCredentialsHttpClient downloadCredentialsHttpClient = CdnDownloadHelper.getHttpClientWithFreshSignedCookie(mContext);
		String url = downloadCredentialsHttpClient.downloadCredentials.imagePattern
				.replace("%SIZENAME%", "LARGE")
				.replace("%IMAGE_ID%", ""+contentItemId);
		downloadCdnFile(downloadCredentialsHttpClient.httpClient, url, imageFileTarget);
	}

	/**
	 * The attempt count starts at 1, so with RETRIES at 3 a file gets at most three requests.
	 */
	private void downloadCdnFile(HttpClient httpClient, String url, File saveFileInfo) throws TWApiException {
		int retrial = 1;	
		downloadFileAttempt(httpClient, url, saveFileInfo, retrial);
	}

	private void downloadFileAttempt(HttpClient httpClient, String url, File saveFileInfo, int retrial) throws TWApiException {
		// This check sits outside the try, so a missing connection fails the current attempt at
		// once without further retries.
		if (!TWUtils.haveNetworkConnection(mContext)) { throw new TWApiException("No internet connection"); }
		InputStream is = null;
		OutputStream output = null;
		try{
			HttpGet httpget = new HttpGet(url);
			HttpResponse response;
			try{
				response = httpClient.execute(httpget);
			}catch (Exception e) {
				Log.d("CdnDownloadService", "url failed: "+url);
				throw new TWApiException("Failure: downloadCdnFile failed for "+url);
			}

			int statusCode = response.getStatusLine().getStatusCode();
			// Opened before the status check, so that closing it also releases the connection of
			// an error response.
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			// A 403 is reported to CdnDownloadHelper through compromiseCredentials before the
			// attempt fails. Other non-2xx codes fail without that call.
			if (statusCode == 403) {
				Log.d("CdnDownloadService", "url failed 403: "+url);
				CdnDownloadHelper.compromiseCredentials(); 
				throw new TWApiException("Failure: downloadCdnFile failed for "+url);
			}else if (!(statusCode >= 200 && statusCode < 300)) { 
				Log.d("CdnDownloadService", "url failed "+statusCode+": "+url);
				throw new TWApiException("Failure: downloadCdnFile failed for "+url);
			}else { 
				Log.d("CdnDownloadService", "url failed "+statusCode+": "+url);
			}
			
			// Parent folders are created first. A failed createNewFile is only logged, and opening
			// the FileOutputStream then succeeds or throws into the retry path. The stream
			// truncates any existing file.
			saveFileInfo.getParentFile().mkdirs();
			if(!saveFileInfo.exists()){
				try {
					saveFileInfo.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			output = new FileOutputStream(saveFileInfo);
			byte data[] = new byte[1024];
			int count;
			// Each chunk of up to 1024 bytes is counted by ReplicaLightController before it is
			// written.
			while ((count = is.read(data)) > 0){
				ReplicaLightController.getInstance().registerDownloadedDataSize(count);
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			is.close();

		} catch (Exception e) {
			// Attempt 1 fails, then 2, then 3, and the third failure throws. Retries use the
			// same URL with a new client that carries a freshly signed cookie.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(output);
			// Each retry runs inside the previous attempt's catch. The last failure throws a
			// generic TWApiException without the original cause.
			if(retrial < RETRIES){
				Log.d("CdnDownloadService", "Retrial "+retrial+" for url: "+url);
				downloadFileAttempt(CdnDownloadHelper.getHttpClientWithFreshSignedCookie(mContext).httpClient, url, saveFileInfo, retrial+1);
			}else{
				throw new TWApiException("Failure in processing downloadCdnFile");
			}
		}
	}
	
	/**
	 * Honeycomb tablets get XLARGE. Other devices map page quality 0, 1 and 2 to SMALL, MEDIUM and
	 * LARGE, and any other value to LARGE. Replica light on forces SMALL over all of these.
	 */
	private String getSizeForPreview() {
		String sizeName;
		if (TWUtils.isHoneycombTablet(mContext)) {
			sizeName = "XLARGE";
		}else if (TWPreferencesHelper.getPageQuality(mContext) == 0) {
			sizeName = "SMALL";
		}else if (TWPreferencesHelper.getPageQuality(mContext) == 1) {
			sizeName = "MEDIUM";
		}else if (TWPreferencesHelper.getPageQuality(mContext) == 2) {
			sizeName = "LARGE";
		}else{
			sizeName = "LARGE";
		}
		boolean isReplicaLightOn = ReplicaLightController.getInstance().getLight();
		if(isReplicaLightOn){
			sizeName = "SMALL";
		}
		return sizeName;
	}

	/**
	 * Receives the result of one downloadContentForContentPackage call, on the main thread.
	 */
	public interface ContentDownloadListener<T>{
		/** Called when download finishes successfully.
		 * @param obj */
		void onContentDownloadSuccess(T obj);
		/** Called when error occurs. **/
		void onContentDownloadFailure();
	}
	
	/**
	 * onPageDownloadSuccess is posted once per finished page.
	 */
	public interface PageDownloadListener<T>{
		/** Called when download finishes successfully.
		 * @param obj */
		void onPageDownloadSuccess(T obj);
		/** Called when error occurs. **/
		void onPageDownloadFailure();
	}
}
