/*
 * Shows a paged list of blog articles in a RecyclerView, fetched one page at a time over HTTP.
 * loadArticle builds the page URL from nextPage and starts FetchDataTask, which reads the response
 * body in the background. Its onPostExecute hands the body to JSONParser, which appends to the
 * articoli list that the fragment and ArticoloAdapterCard share. While MORE_ITEM is true the
 * adapter adds a footer row whose button calls loadArticle again. Pull-to-refresh resets nextPage
 * and the list and starts over from page 1, and tapping an article logs an analytics event and
 * opens FullArticleActivity.
 */
package it.telroria.telroria.Fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.telroria.telroria.Activities.FullArticleActivity;
import it.telroria.telroria.R;
import it.telroria.telroria.TDA.Articolo;
import it.telroria.telroria.Telroria;
import it.telroria.telroria.Utility.CircleTransform;
import it.telroria.telroria.Utility.JSONParser;
import it.telroria.telroria.Utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Assigned only in onCreate and afterwards cleared and filled in place, so the adapter holding
     * the same object keeps seeing its contents.
     */
    private ArrayList<Articolo> articoli = null;
    private RecyclerView mRecyclerView = null;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Page number for the next request, starting at 1; loadArticle advances it, and an empty page
     * steps it back.
     */
    private int nextPage;

    private Button buttonShowMore;

    private AdView mAdView;
    private RelativeLayout mRelativeLayout;

    //Default constructor
    public NewsFragment() {
    }

    /**
     * The two strings go into the arguments bundle so onCreate can read them back, also after the
     * system recreates the fragment.
     */
    public static NewsFragment newInstance(String param1, String param2) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The first page is requested here rather than in onCreateView, so it is fetched once per
        // fragment instance and not again each time the view is rebuilt.
        nextPage = 1;
        articoli = new ArrayList<>();
        loadArticle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_news, container, false);
        mRelativeLayout = (RelativeLayout)v.findViewById(R.id.relative_layout_news);

        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar_news);

        mRecyclerView= (RecyclerView)v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdView = (AdView) v.findViewById(R.id.adViewNews);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        buttonShowMore = new Button(getActivity());
        buttonShowMore.setText(getString(R.string.load_more));
        buttonShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadArticle();
            }
        });

        // The adapter receives this same list object, so articles parsed into articoli show up
        // after a notify call without being handed over again.
        mAdapter = new ArticoloAdapterCard(articoli);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        // Pull gestures are routed to onRefresh of this fragment.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return v;
    }

    public void loadArticle() {
        // Post-increment means the request uses the current page and leaves nextPage one higher:
        // with nextPage at 1 the URL ends in 1 and nextPage becomes 2.
        new FetchDataTask().execute(Utility.BLOG_URL + Utility.POSTS_FROM_PAGE + nextPage++);
    }

    public class FetchDataTask extends AsyncTask<String,Void,String> {

        private static final String TAG = "FetchDataTask";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Result rules: the body text on success, and the "Failed to fetch data" string if no
            // stream was opened or reading failed.
            String json = "";
            // Stays null when the connection or stream could not be opened, which the next block
            // turns into the failure string.
            InputStream inputStream = null;

            try {

                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                inputStream = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception ex) {
                // Any failure to build the URL or open the connection is only logged here; the
                // result is decided in the block below.
                Log.e(TAG,ex.getLocalizedMessage());
            }

            try {
                if(inputStream != null) {
                    json = convertInputStreamToString(inputStream);
                    Log.i(TAG, "Data received:" + json);
                }
                else {
                    json = "Failed to fetch data";
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                json = "Failed to fetch data";
            }

            return json;
        }

        @Override
        protected void onPostExecute(String dataFetched) {
            // A fragment that has left its activity drops the result.
            if(!isAdded()) {
                return;
            }
            // The progress bar is hidden and the list, white background and ad are shown whatever
            // the outcome, ending the loading state that onRefresh sets up.
            mProgressBar.setVisibility(View.GONE);
            mRelativeLayout.setBackgroundResource(R.color.white);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdView.setVisibility(View.VISIBLE);
            if(dataFetched != "Failed to fetch data") {
                // JSONParser appends the page's articles to articoli, and a returned count of 0 is
                // taken to mean there are no further pages.
                int posts = JSONParser.parseJSON(articoli, dataFetched);
                if(posts == 0) {
                    Toast.makeText(getActivity(), getString(R.string.no_more_posts), Toast.LENGTH_SHORT).show();
                    // The request already advanced nextPage, so this steps it back to the empty
                    // page: if page 3 came back empty, the request used 3, nextPage became 4, and
                    // it returns to 3.
                    nextPage--;
                    ((ArticoloAdapterCard) mAdapter).removeButtonFooter();
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                // Only this success branch clears the swipe indicator.
                if(mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }
            else {
                // On failure the list keeps the items it already has.
                Toast.makeText(getActivity(), getString(R.string.network_error_text), Toast.LENGTH_SHORT).show();
            }
        }

        //Method that converts a InputStream object to a String object
        private String convertInputStreamToString(InputStream inputStream) throws IOException {

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            String result = "";

            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while ((line = bufferedReader.readLine()) != null)
                result += line;

            inputStream.close();

            return result;

        }
    }

    @Override
    public void onRefresh() {

        // A visible progress bar means a load is in progress, so a pull during it is ignored
        // rather than starting a second fetch.
        if(mProgressBar.getVisibility() != View.VISIBLE) {
            nextPage = 1;
            // Cleared in place, since the adapter holds this same list object.
            articoli.clear();
            ((ArticoloAdapterCard) mAdapter).MORE_ITEM = true;
            mAdapter.notifyDataSetChanged();

            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mAdView.setVisibility(View.GONE);

            // The progress bar takes over as the loading indicator, so the swipe spinner is
            // stopped at once.
            if(mSwipeLayout.isRefreshing()) {
                mSwipeLayout.setRefreshing(false);
            }

            loadArticle();
        }

    }

    //Adapter for the article cards
    public class ArticoloAdapterCard extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * While true, getItemCount reserves one extra position after the articles for the
         * load-more footer.
         */
        public boolean MORE_ITEM = true;
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;

        ArrayList<Articolo> articoli;

        public ArticoloAdapterCard(ArrayList<Articolo> articoliArrayList) {
            this.articoli = articoliArrayList;
        }

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            TextView titolo;
            TextView data;
            ImageView imageView;
            /**
             * Set on every bind, so the click listener attached once in the constructor acts on
             * the article the row currently shows.
             */
            Articolo articoloCorrente;
            public ViewHolderItem(View v) {
                super(v);
                titolo = (TextView)v.findViewById(R.id.titolo);
                imageView = (ImageView)v.findViewById(R.id.imageViewArticle);
                data = (TextView)v.findViewById(R.id.data);

                //Open full article
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs an event labelled with the article title before opening the full
                        // article by its id.
                        Tracker t = ((Telroria)getActivity().getApplication()).getTracker(Telroria.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Articoli")
                                .setAction("Articolo aperti")
                                .setLabel(articoloCorrente.getTitolo())
                                .build());
                        Intent intent = new Intent(getActivity(), FullArticleActivity.class);
                        intent.putExtra(Utility.ID_ARTICOLO,articoloCorrente.getId());
                        getActivity().startActivity(intent);

                    }
                });
            }
        }

        public class ViewHolderFooter extends RecyclerView.ViewHolder {
            Button buttonFooter;
            public ViewHolderFooter(View v) {
                super(v);
                buttonFooter = (Button)v.findViewById(R.id.button_footer);
            }
        }

        public void removeButtonFooter() {
            // Flipping the flag shrinks getItemCount by one, so the value passed next is the
            // footer's old position: with 10 articles the count goes from 11 to 10 and position 10
            // is reported removed.
            MORE_ITEM = ! MORE_ITEM;
            notifyItemRemoved(getItemCount());
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            RecyclerView.ViewHolder holder = null;
            // Any type other than TYPE_ITEM gets the footer layout.
            if (viewType == TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row, parent, false);
                holder = new ViewHolderItem(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.button_footer, parent, false);
                holder = new ViewHolderFooter(v);
            }

            return holder;

        }

        @Override
        public int getItemCount() {
            // With 10 articles and MORE_ITEM true the count is 11; with no articles it is 1, the
            // footer alone.
            return (MORE_ITEM) ? articoli.size()+1 : articoli.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The position just past the last article is the footer: with 10 articles, positions 0
            // to 9 are articles and 10 is the footer, and with an empty list position 0 is the
            // footer.
            return (position == articoli.size()) ? TYPE_FOOTER : TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {


            // Article rows show the HTML-decoded title and a line with the publication date as
            // day, full month name and four-digit year, followed by the author.
            if(holder instanceof ViewHolderItem) {
                ((ViewHolderItem) holder).titolo.setText(Html.fromHtml(articoli.get(i).getTitolo()));

                ((ViewHolderItem) holder).data.setText(new SimpleDateFormat("dd LLLL yyyy").format(articoli.get(i).getDataPubblicazione())+" - " + getString(R.string.from) + " " + articoli.get(i).getAutore());
                ((ViewHolderItem) holder).imageView.setImageBitmap(null);
                // The image was cleared just above so a recycled row never shows another article's
                // picture; only the first image, if there is one, is loaded, cropped to fill the
                // view and shaped into a circle.
                if(articoli.get(i).getImmagini() != null) {
                    if(articoli.get(i).getImmagini().size() != 0) {
                        Picasso.with(getActivity())
                                .load(articoli.get(i).getImmagini().get(0).getURL())
                                .placeholder(R.drawable.progress_animation)
                                .fit()
                                .centerCrop()
                                .transform(new CircleTransform())
                                .into(((ViewHolderItem) holder).imageView);
                    }
                }

                ((ViewHolderItem) holder).articoloCorrente = articoli.get(i);

            } else if(holder instanceof ViewHolderFooter) {
                ((ViewHolderFooter) holder).buttonFooter.setText(getActivity().getString(R.string.load_more));
                ((ViewHolderFooter) holder).buttonFooter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is set again on each bind, so a recycled footer row always
                        // requests the next page.
                        loadArticle();
                    }
                });
            }
        }
    }
}
