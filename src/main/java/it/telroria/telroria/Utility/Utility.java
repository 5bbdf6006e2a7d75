/*
 * Shared constants: the blog base URL and the API paths appended to it, a key string, a contact
 * address, a notification id, a sender id and the push registration URL.
 */
package it.telroria.telroria.Utility;

public class Utility {
    public static final String BLOG_URL = "http://www.newsblog.example/";
    public static final String RECENT_POSTS = "api/get_recent_posts/";
    public static final String POST_FROM_ID = "api/get_post/?post_id=";
    /**
     * A page number is appended after "=". For example, BLOG_URL + POSTS_FROM_PAGE + 2 requests
     * page 2.
     */
    public static final String POSTS_FROM_PAGE = "api/get_recent_posts/?page=";
    public static final String ID_ARTICOLO = "article_id";
    public static final String TELRORIA_INFO_MAIL = "info@newsblog.example";
    public static final int NOTIFICATION_ID = 123456;
    public static final String GCM_SENDER_ID = "123456789012";
    public static final String PUSH_REGISTER_URL = BLOG_URL + "api/push/register/";
}
