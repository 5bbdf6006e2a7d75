package it.telroria.telroria.TDA;

/**
 * An image of a post; width and height are -1 when the size is unknown.
 */
public class ImmagineJSON {

    private String url;
    private int width;
    private int height;

    public ImmagineJSON(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getURL() {
        return url;
    }
}
