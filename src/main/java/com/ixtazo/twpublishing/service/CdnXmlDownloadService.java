/*
 * Fetches the four XML documents that describe one publication from the CDN in parallel and
 * returns them together. getPublicationXmls calls compromiseCredentials, then submits one task per
 * XML name to a static pool. Each task builds a URL from the XML pattern in fresh credentials and
 * parses the response into an XmlDom, retrying failed requests. The caller blocks until all four
 * finish, and an exception while waiting becomes a TWApiException.
 */
package com.ixtazo.twpublishing.service;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.api.TWApiException;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CdnXmlDownloadService {

	private Context mContext;
	/**
	 * Shared by every instance and created lazily in getPublicationXmls. It is never shut down in
	 * this class.
	 */
	private static ExecutorService EXECUTOR;
	private static final int TIMEOUT_INTERVAL = 5 * 1000;
	/**
	 * Total attempts per XML document, counting the first.
	 */
	private static final int RETRIALS = 3;
	private int mTimeoutInterval = TIMEOUT_INTERVAL;




	public CdnXmlDownloadService(Context context) {
		mContext = context;
	}

	/**
	 * Plain holder for the parsed documents, filled by the constructor.
	 */
	public class PublicationXmls{
		public XmlDom publicationPages;
		public XmlDom publicationPageContent;
		public XmlDom publicationPageContentItems;
		public XmlDom publicationPageExtraContentItems;
		
		
		public PublicationXmls(XmlDom publicationPages,
				XmlDom publicationPageContent,
				XmlDom publicationPageContentItems,
				XmlDom publicationPageExtraContentItems) {
			super();
			this.publicationPages = publicationPages;
			this.publicationPageContent = publicationPageContent;
			this.publicationPageContentItems = publicationPageContentItems;
			this.publicationPageExtraContentItems = publicationPageExtraContentItems;
		}
	}

	public PublicationXmls getPublicationXmls(int publicationId) throws TWApiException {
		// The static pool is created on first use. It has three threads for four requests, so one
		// request waits for a free thread.
		if (EXECUTOR == null) {
			EXECUTOR = Executors.newFixedThreadPool(3);
		}
		try{
			// compromiseCredentials is called before every batch, not only after a 403 as in
			// getXmlFromCdnAttempt.
			CdnDownloadHelper.compromiseCredentials(); 
			long start = System.currentTimeMillis();
			Log.d(CdnDownloadService.class.getSimpleName(), "Start for xml files: 1");
			Future<XmlDom> publicationPagesFuture = getPublicationPages(publicationId);
			Log.d(CdnDownloadService.class.getSimpleName(), "Start for xml files: 2");
			Future<XmlDom> publicationPageContentFuture = getPublicationPageContent(publicationId);
			Log.d(CdnDownloadService.class.getSimpleName(), "Start for xml files: 3");
			Future<XmlDom> publicationContentItemsFuture = getPublicationContentItems(publicationId);
			Log.d(CdnDownloadService.class.getSimpleName(), "Start for xml files: 4");
			Future<XmlDom> publicationPageContentItemsFuture = getPublicationPageContentItems(publicationId);
			try{
				// Waits in a fixed order. A document whose attempts all failed comes back as null
				// rather than as an exception, so the holder can contain null fields.
				XmlDom publicationPages = publicationPagesFuture.get();
				XmlDom publicationPageContent = publicationPageContentFuture.get();
				XmlDom publicationContentItems = publicationContentItemsFuture.get();
				XmlDom publicationPageContentItems = publicationPageContentItemsFuture.get();

				Log.d(CdnDownloadService.class.getSimpleName(), "Finish for xml files: "+(System.currentTimeMillis()-start));
				return new PublicationXmls(publicationPages, publicationPageContent, publicationContentItems, publicationPageContentItems);
			}catch(Exception e){
				throw new TWApiException("Failed");
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new TWApiException("Retrieving xmls for publication "+publicationId+"failed.");
		}

	}
	
	private Future<XmlDom> getPublicationPages(final int publicationId) throws TWApiException {
		// Names take the form prefix, dash, ID; for example, publication 17 gives
		// GetPublicationPages-17, which fills %XML_NAME% in the pattern.
		final String xmlName = "GetPublicationPages-"+publicationId;
		return getXmlFromCdn(new Pair<String, String>("%XML_NAME%",xmlName));
	}
	
	private Future<XmlDom> getPublicationPageContent(final int publicationId) throws TWApiException {
		final String xmlName = "GetPublicationPageContent-"+publicationId;
		return getXmlFromCdn(new Pair<String, String>("%XML_NAME%",xmlName));
	}
	
	private Future<XmlDom> getPublicationContentItems(final int publicationId) throws TWApiException {
		final String xmlName = "GetPublicationContentItems-"+publicationId;
		return getXmlFromCdn(new Pair<String, String>("%XML_NAME%",xmlName));
	}
	
	private Future<XmlDom> getPublicationPageContentItems(final int publicationId) throws TWApiException {
		final String xmlName = "GetPublicationPageContentItems-"+publicationId;
		return getXmlFromCdn(new Pair<String, String>("%XML_NAME%",xmlName));
	}

	/**
	 * Returns at once, and the request runs on the pool starting at attempt 1.
	 */
	private Future<XmlDom> getXmlFromCdn(final Pair<String, String>... pairs) throws TWApiException {
		return EXECUTOR.submit(
				new Callable<XmlDom>() {
					@Override public XmlDom call() throws Exception {
						return getXmlFromCdnAttempt(1, pairs);
					}
				});
	}

	private XmlDom getXmlFromCdnAttempt(final int retrial, final Pair<String, String>... pairs) throws TWApiException{
		HttpGet httpget;
		XmlDom xmlContent = null;
		// Each attempt asks CdnDownloadHelper for a new client and credentials, so a retry after a
		// 403 uses whatever it then supplies.
		CdnDownloadHelper.DownloadCredentialsHttpClient downloadCredentialsHttpClient = CdnDownloadHelper.getHttpClientWithFreshSignedCookie(mContext); 
		HttpClient httpClient = downloadCredentialsHttpClient.httpClient;
		String xmlPattern = downloadCredentialsHttpClient.downloadCredentials.xmlPattern;
		String url = xmlPattern;
		for (Pair<String, String> pair : pairs) {
			url = xmlPattern.replace(pair.first, pair.second);
		}
		Log.d("getXmlFromCdnAttempt","For "+url);
		httpget = new HttpGet(url);
		HttpResponse response;
		try {
			response = httpClient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();

			// Only a 2xx body is parsed. The stream is closed even when parsing throws.
			if (statusCode >= 200 && statusCode < 300) {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				try {
					xmlContent = new XmlDom(is);
				} finally {
					is.close();
				}
			}else{
				if (statusCode == 403) {
					CdnDownloadHelper.compromiseCredentials(); 
				}
				throw new Exception("Failed status: "+statusCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(xmlContent == null){
			// With RETRIALS at 3, attempts 1 and 2 recurse, and the third returns its result,
			// which is null if it failed.
			if(retrial < RETRIALS){
				xmlContent = getXmlFromCdnAttempt(retrial+1, pairs);
			}
		}
		return xmlContent;
	}
	
	

}
