/*
 * Shows one blog article fetched by id. onCreate reads the id from the launching intent's extras,
 * starts a FetchDataTask, loads a banner ad and sends analytics hits. The task downloads the post
 * JSON off the main thread. Back on the main thread it replaces the shared articolo field, wraps
 * the title, first image, content and a comment link in a styled HTML page, and loads that page
 * into the WebView with scripts off. The same articolo then feeds the share intent, so the share
 * menu provider must exist by the time the download finishes. onStart and onStop report the
 * activity to Google Analytics.
 */
package it.telroria.telroria.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obvezo.pushnotifications.PushNotifications;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import it.telroria.telroria.R;
import it.telroria.telroria.TDA.Articolo;
import it.telroria.telroria.TDA.ImmagineJSON;
import it.telroria.telroria.Telroria;
import it.telroria.telroria.Utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullArticleActivity extends ActionBarActivity {

	WebView mWebViewContent;
	ProgressBar mProgressBar;
	/**
	 * Replaced as a whole by parseJSON once the download finishes; getDefaultIntent reads
	 * whichever instance is current at call time.
	 */
	Articolo articolo;
	AdView mAdView;
	/**
	 * Set in onCreateOptionsMenu and used by onPostExecute, so the menu must be created before the
	 * download completes.
	 */
	private ShareActionProvider mShareActionProvider;
	Tracker t;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_article);
		
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        // enable navigation bar tint
        tintManager.setNavigationBarTintEnabled(true);
        // set a custom tint color for navigation bar
        tintManager.setTintColor(getResources().getColor(R.color.primary_dark));
		
		mWebViewContent=(WebView) findViewById(R.id.webViewContent);
		mProgressBar=(ProgressBar)findViewById(R.id.progress_bar_full_article);
		articolo=new Articolo();
		
		// Only starts the download; the article is filled in later by onPostExecute, after
		// onCreate has returned.
		getFullArticle();
		mAdView = (AdView) findViewById(R.id.adViewFullArticle);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    // The application object must be a Telroria instance or this cast fails.
	    t = ((Telroria) getApplication()).getTracker(Telroria.TrackerName.APP_TRACKER);

	  
	    
	    //event
	    t.send(new HitBuilders.EventBuilder()
	    	    .setCategory("OpenArticle")
	    	    .setAction(articolo.getTitolo())
	    	    .setLabel(articolo.getAutore())
	    	    .setValue(1)
	    	    .build());
	    
	    t.enableAdvertisingIdCollection(true);

	    // The screen name set here is carried by the screen view hit sent on the next line.
	    t.setScreenName("FullArticle");
	    t.send(new HitBuilders.ScreenViewBuilder().build());
	    
	}

	private void getFullArticle(){
		// A notification passes the id as PushNotifications.ID; with neither extra getInt returns 0,
		// so only an explicit -1 skips the fetch.
		int id=getIntent().getExtras().getInt(Utility.ID_ARTICOLO, getIntent().getExtras().getInt(PushNotifications.ID));

			// The post URL is BLOG_URL, then POST_FROM_ID, then the decimal id; an id of 0 from
			// missing extras is still fetched.
			if(id!=-1){
				new FetchDataTask().execute(Utility.BLOG_URL+Utility.POST_FROM_ID+id);
			}
		
	}
	
	/**
	 * Non-static so its callbacks can reach the activity's views and articolo field;
	 * doInBackground runs off the main thread, onPostExecute on it.
	 */
	public class FetchDataTask extends AsyncTask<String, Void, String>{

		private static final String TAG = "FetchDataTask";

		/**
		 * Returns the raw response body, or the text "Failed to fetch data" when the connection or
		 * read fails. That text is not JSON, so parseJSON's outer catch logs it and the page is
		 * built from the blank Articolo created in onCreate.
		 */
		@Override
		protected String  doInBackground(String... params) {
			
			InputStream inputStream=null;
			URL mUrlToFetch;
			
			try{
				mUrlToFetch=new URL(params[0]);
				
				HttpURLConnection urlConnection = (HttpURLConnection) mUrlToFetch.openConnection();
				inputStream = new BufferedInputStream(urlConnection.getInputStream());
				
				
			}catch(Exception e){
				// Connection errors are only logged; inputStream stays null, which selects the
				// failure text below.
				Log.e(TAG, e.getLocalizedMessage());
				
			}
			
			
			
			try {
				if(inputStream!=null){
					String newsFetched=convertInputStreamToString(inputStream);
					Log.i(TAG, "Data received:"+newsFetched);
					return newsFetched;
					
				}
				else{
					
					return "Failed to fetch data";
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "Failed to fetch data";
			
		}
		
		@Override
		protected void onPostExecute(String dataFetched) {
			// Runs whether or not the fetch succeeded, so the content area is shown even for a
			// failed load.
			mProgressBar.setVisibility(View.GONE);
			mAdView.setVisibility(View.VISIBLE);
			mWebViewContent.setVisibility(View.VISIBLE);
			parseJSON(dataFetched);
			
			// Built after parseJSON so the shared text uses the fetched title and link;
			// mShareActionProvider must already be set by onCreateOptionsMenu.
			mShareActionProvider.setShareIntent(getDefaultIntent());
		}
		
		/**
		 * readLine drops line terminators and they are not added back, so the result is the body
		 * with its lines joined end to end. Bytes are decoded with the platform default charset,
		 * and the stream is closed only when reading finishes without an exception.
		 */
		private String convertInputStreamToString(InputStream stream) throws IOException{
			BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			String line = "";
			String result = "";
			while ((line = br.readLine()) != null)
			    result += line;

			stream.close();
			return result;
		}
		
		/**
		 * Expects an object whose "post" member holds id, title, content, date, author.name and
		 * url. A missing key throws to the outer catch, which keeps the fields already set and
		 * skips the rest, images included.
		 */
		private void parseJSON(String jsonStream){
			//parsing json
			

			try{
				JSONObject jsonChild = new JSONObject(jsonStream);
				JSONObject jsonChildNode = jsonChild.getJSONObject("post");
				
				// A fresh instance, so no field from an earlier article survives; it is created
				// only after the post object is found.
				articolo=new Articolo();

				articolo.setId(jsonChildNode.getInt("id"));
				articolo.setTitolo(jsonChildNode.getString("title"));
				articolo.setContenuto(jsonChildNode.getString("content"));
				
				//data
				String dataPubblicazione=jsonChildNode.getString("date");
				// A date in any other shape fails to parse here, leaving the publication date
				// unset while parsing continues.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					articolo.setDataPubblicazione(formatter.parse(dataPubblicazione));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				//nome autore
				JSONObject jsonAuthorNode = jsonChildNode.getJSONObject("author");
				articolo.setAutore(jsonAuthorNode.getString("name"));
				articolo.setLink(jsonChildNode.getString("url"));
				
				
				//immagini
				try{
					// Each attachment adds one image per entry of its images array, using that
					// entry's medium size. An attachment with an empty images array adds its own
					// url with -1 for width and height. For example, attachments [{images of 3
					// entries}, {images: []}] yield 4 images, the last sized -1 by -1. Any missing
					// key skips setImmagini entirely.
					ArrayList<ImmagineJSON> imm=new ArrayList<ImmagineJSON>();
					JSONArray imgJsonArray = jsonChildNode.getJSONArray("attachments");
					
					for(int j=0;j<imgJsonArray.length();j++){
						JSONObject imgJsonChild=imgJsonArray.getJSONObject(j);
						JSONArray imageSizes=imgJsonChild.getJSONArray("images");
						if (imageSizes.length()!=0){
							int i=0;
							while(i<imageSizes.length()){
								JSONObject imgJsonChildChild=imageSizes.getJSONObject(i);
								JSONObject imgWidthJsonChild=imgJsonChildChild.getJSONObject("medium");
								ImmagineJSON immagine=new ImmagineJSON(imgWidthJsonChild.getString("url"),imgWidthJsonChild.getInt("width"),imgWidthJsonChild.getInt("height"));
								imm.add(immagine);
								i++;
							}
						}
						else{
							imgJsonChild.getString("url");
							ImmagineJSON immagine=new ImmagineJSON(imgJsonChild.getString("url"),-1,-1);
							imm.add(immagine);
						}
					}
				articolo.setImmagini(imm);
				}
				
				catch(JSONException exception){
					exception.printStackTrace();
				}
				
			}catch (JSONException e) {
				Log.i(TAG,"Error parsing data "+e.getMessage());
			}
			
			// Built even after a parse failure, from whatever the current articolo holds.
			StringBuilder sb = new StringBuilder();
			sb.append("<HTML><HEAD><style type=\"text/css\">");
			// The 56.25% bottom padding ties the box height to its width: at 320px wide the video
			// area is 180px plus 25px top padding. The three media blocks set .inner to 301, 461
			// and 924px; widths up to 320px and from 769 to 1024px match none of them. The later a
			// rule wins over the earlier one by cascade order and adds the bold 12px font.
			sb.append(".video-container {\n"
					+ "	position: relative;\n"
					+ "	padding-bottom: 56.25%; /* 16:9 */\n"
					+ "	padding-top: 25px;\n"
					+ "	height: 0;\n"
					+ "}\n"
					+ ".video-container iframe {\n"
					+ "	position: absolute;\n"
					+ "	top: 0;\n"
					+ "	left: 0;\n"
					+ "	width: 100%;\n"
					+ "	height: 100%;\n"
					+ "}\n\n"
					+ "@media only screen and (min-width: 321px) and (max-width: 480px) {\n"
					+ "   \n"
					+ "   .inner {\n"
					+ "      width:301px;\n"
					+ "   }\n"
					+ " \n"
					+ "p {\n"
					+ "     padding-top: 2px;\n"
					+ "    padding-right: 7px;\n"
					+ "    padding-bottom: 1px;\n"
					+ "    padding-left: 7px;\n"
					+ "}\n"
					+ " \n"
					+"\n"
					+ " \n"
					+ "   img {\n"
					+ "    max-width:100%;\n"
					+ "    height:auto;\n"
					+ "}\n"
					+"}\n"
					+"\n"
					+"@media only screen and (min-width: 481px) and (max-width: 768px) {\n"
					+ "   .inner {\n"
					+ "      width:461px;\n"
					+ "   }\n"
					+ " \n"
					+ "p {\n"
					+ "  padding-top: 2px;\n"
					+ "    padding-right: 7px;\n"
					+ "    padding-bottom: 1px;\n"
					+ "    padding-left: 7px;\n"
					+ "}\n"
					+ " \n"
					+"   \n"
					+ " \n"
					+ " img {\n"
					+ "    max-width:100%;\n"
					+ "    height:auto;\n"
					+ "}\n"
					+ " \n"
					+ " \n"
					+"}\n"
					+"\n"

					+"@media only screen and (min-width: 1025px) {\n"
					+ "   .inner {\n"
					+ "      width:924px;\n"
					+ "   }\n"
					+ "   \n"
					+ "p {\n"
					+ "   padding-top: 3px;\n"
					+ "    padding-right: 7px;\n"
					+ "    padding-bottom: 1px;\n"
					+ "    padding-left: 7px;\n"
					+ "}\n"
					+ " \n"
					+"   \n"
					+"\n"

					+" \n"
					+ "  img {\n"
					+ "   	max-width:100%;\n"
					+ "    height:auto;\n"
					+ "	display: block;\n"
					+ "  margin:0 auto;\n"
					+ "}\n"
					+"\n"
					+"\n"
					+"\n"
					+"}\n"
					+ " \n"
					+ "  \n"
					+ " \n"
					+"\n"
					+"\n"
					+"\n"
					+"\n"
					+"body {\n"
					+ "	background-color:#ffffff; /* sfondo pagina*/\n"
					+ "	color:#303030;\n"
					+ "	font-family:Helvetica, Arial, sans-serif;\n"
					+ "	font-size:0.9em;\n"
					+ "}\n"
					+"\n"
					+"h1, h2, h3 {\n"
					+ "	\n"
					+ "	font-family:'BebasNeueRegular', Arial, sans-serif;\n"
					+ "	margin-bottom:1px;\n"
					+ "	padding-right: 7px; \n"
					+ "     padding-left: 7px;\n"
					+ "	\n"
					+ "}\n"
					+"\n"
					+"h1 {\n"
					+ "	color:#2779c7;\n"
					+ "	font-size:1.2em;\n"
					+ "	text-transform:uppercase;\n"
					+ "}\n"
					+"\n"
					+"h2 {\n"
					+ "	color:#2e94f6;\n"
					+ "	font-size:1.0em;\n"

					+ "	text-align:justify;\n"
					+ "	\n"
					+ "	 \n"
					+ "		\n"
					+ "}\n"
					+"\n"
					+"h3 {\n"
					+ "	font-size:1.1em;\n"
					+ "}\n"
					+"\n"
					+"a {\n"
					+ "	color:#2e94f6; /* colore link */\n"
					+ "	text-decoration:none;\n"
					+ "}\n"
					+"\n"
					+"p {\n"
					+ "	line-height:1.4em;\n"
					+ "	text-align:justify\n"
					+ "}\n"
					+"\n"
					+".sharedaddy{\n"
					+ "   \n"
					+ "display:none\n"
					+ "}\n"
					+"\n"
					+".jetpack-slideshow-noscript {\n"
					+ "display: none\n"
					+ "}\n"
					+"\n"
					+ " #container {\n"
					+ "	width: 100%;\n"
					+ "	text-align: center;\n"
					+ "	background-color: #ffffff;\n"
					+ "}\n"
					+ "#pulsante {\n"
					+ " width: 40%;\n"
					+ " margin:0 auto;\n"
					+ " text-align: center;\n"
					+ " text-decoration: none;\n"
					+ " font: bold 12px Arial, Helvetica, sans-serif;\n"
					+ " padding: 10px 20px;\n"
					+ " border: solid 1px #0076a3;\n"
					+ " background: #fff;\n"
					+ "}"
					+ "a {\n"
					+ "    color: #2e94f6;\n"
					+ "	text-decoration: none;\n"
					+ "	font: bold 12px Arial, Helvetica, sans-serif;\n"
					+ "	\n"
					+ "}");
			sb.append("</style></head><body>");
			// Title and content are inserted as they are, so the content renders as the post's own
			// HTML.
			sb.append("<h1>"+articolo.getTitolo()+"</h1>");
			// Only the first image is shown, above the content; a null or empty list shows none.
			if(articolo.getImmagini()!=null&&!articolo.getImmagini().isEmpty()){
						sb.append("<img src=\""+articolo.getImmagini().get(0).getURL()+"\" />");
			}
			sb.append(articolo.getContenuto());
			// Centered button linking to the article's page on the site.
			sb.append("<div id=\"container\">\n"
					+ "<div id=\"pulsante\"> <a href=\""+articolo.getLink()+"\">Commenta l'articolo sul sito</a></div>\n"
					+ "</div>");
			sb.append("</body></HTML>");
			WebSettings ws = mWebViewContent.getSettings();
			  // Applied before the load below, so the page is loaded with scripts already off.
			  ws.setJavaScriptEnabled(false);
			  ws.setJavaScriptCanOpenWindowsAutomatically(false);
			  
			// Given as plain text with its charset, so '#' and '%' in the page are not read as URL syntax.
			mWebViewContent.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
		}
		
	}
	
	 /**
	  * Stores the share provider that onPostExecute fills; menu_full_article must contain
	  * action_share, or findItem returns null.
	  */
	 @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_full_article, menu);

	    // Locate MenuItem with ShareActionProvider
	    MenuItem item = menu.findItem(R.id.action_share);

	    // Fetch and store ShareActionProvider
	    mShareActionProvider =
	        (ShareActionProvider) MenuItemCompat.getActionProvider(item);
	 
	   
	    return super.onCreateOptionsMenu(menu);
	  }
	 
	 // Builds the share intent for the current article
	 private Intent getDefaultIntent() {
	   // The shared text is a fixed prefix followed by the title and link, read from articolo at
	   // call time.
	   Intent intent = new Intent(Intent.ACTION_SEND);
	   intent.putExtra(Intent.EXTRA_TEXT, "Dai un'occhiata a questo articolo su Telroria: "+articolo.getTitolo()+", "+articolo.getLink());
	   intent.setType("text/plain");
	   return intent;
	 }
	 
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle action bar item clicks here. The action bar will
	    // automatically handle clicks on the Home/Up button, so long
	    // as you specify a parent activity in AndroidManifest.xml.
	    return super.onOptionsItemSelected(item);
	  }

	 
	 @Override
	 protected void onStart() {
	    // Paired with reportActivityStop in onStop so Analytics sees when this screen is visible.
	    super.onStart();
	    // Note that you could also send a screen view track here if you
	    // call it in response to multiple activity life cycle events and
	    // only call HitBuilders.ScreenViewBuilder.build() in the appropriate
	    // one.   
	    GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStart(this);
	    
	 }
	 
	 @Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStop(this);
	}
}
