/*
 * Converts a JSON response holding a "posts" array into Articolo objects appended to a list the
 * caller supplies, and returns how many posts that array held. Each post supplies id, title,
 * content, author name, url, comment count and date, and its attachments become ImmagineJSON
 * entries. A failure inside a post's attachments affects only that post. Any other missing field
 * ends parsing, and the articles added before it stay in the list.
 */
package it.telroria.telroria.Utility;

import android.util.Log;

import it.telroria.telroria.TDA.Articolo;
import it.telroria.telroria.TDA.ImmagineJSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {


    private static final String TAG = "JSONParser";

    /**
     * The caller owns the list. It is appended to and never cleared, so repeated calls accumulate
     * articles.
     */
    public static int parseJSON(ArrayList<Articolo> articoli, String data) {
        int count = 0;

        try {
            JSONObject jsonResponse = new JSONObject(data);
            JSONArray jsonMainNode = jsonResponse.optJSONArray("posts");
            Integer.parseInt(jsonResponse.getString("count"));
            count = jsonMainNode.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                // The author object is required. If it is missing, the resulting JSONException
                // ends the whole parse.
                JSONObject jsonAuthorNode = jsonChildNode.getJSONObject("author");
                Articolo articolo = new Articolo();
                articolo.setId(jsonChildNode.getInt("id"));
                articolo.setTitolo(jsonChildNode.getString("title"));
                articolo.setContenuto(jsonChildNode.getString("content"));

                String dateString = jsonChildNode.getString("date");
                // The "kk" pattern reads the hour as 1-24. This first parse result is overwritten
                // a few lines later.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                try {
                    articolo.setDataPubblicazione(format.parse(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                articolo.setAutore(jsonAuthorNode.getString("name"));
                articolo.setLink(jsonChildNode.getString("url"));
                String dateStr = jsonChildNode.getString("date");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                articolo.setCountComments(jsonChildNode.getLong("comment_count"));
                // Defaults to the current time, so an unparseable date still leaves the article
                // dated "now".
                Date datePublish = new Date();
                try {
                    datePublish = sdf.parse(dateStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This value replaces the one set earlier and is the publication date the article
                // keeps.
                articolo.setDataPubblicazione(datePublish);

                // A missing attachments or images key lands in the inner catch. The article is
                // then added without having its images set.
                try {
                    //ho delle immagini
                    ArrayList<ImmagineJSON> immagini = new ArrayList<>();
                    JSONArray attachmentsArray = jsonChildNode.getJSONArray("attachments");
                    for (int j=0; j < attachmentsArray.length(); j++) {
                        JSONObject attachmentFull = attachmentsArray.getJSONObject(j);
                        JSONArray images = attachmentFull.getJSONArray("images");
                        // An attachment with images adds one entry per image, using that image's
                        // medium-size url, width and height. An attachment without images adds the
                        // attachment's own url.
                        if (images.length() != 0) {
                            int k=0;
                            while (k < images.length()) {
                                JSONObject imageFull = images.getJSONObject(k);
                                JSONObject imageMedium = imageFull.getJSONObject("medium");
                                ImmagineJSON immagine = new ImmagineJSON(imageMedium.getString("url"),imageMedium.getInt("width"),imageMedium.getInt("height"));
                                immagini.add(immagine);
                                k++;
                            }
                        } else {
                            //questo è solo un allegato
                            attachmentFull.getString("url");
                            // Width and height of -1 mark an entry that has no known dimensions.
                            ImmagineJSON immagine = new ImmagineJSON(attachmentFull.getString("url"), -1, -1);
                            immagini.add(immagine);

                        }

                    }
                    //popolo l'articolo con le immagini

                    articolo.setImmagini(immagini);
                } catch (JSONException e) {
                    //non ho immagini da aggiungere
                    e.printStackTrace();
                }
                //articolo completato lo aggiungo alla fine dell'array
                articoli.add(articolo);
            }
        } catch (JSONException e) {
            // Articles parsed before the error remain in the list.
            Log.i(TAG, "Error parsing data " + e.getMessage());
        }

        // This is the length of the posts array, even when an error stopped the loop before every
        // post was added.
        return count;
    }
}
