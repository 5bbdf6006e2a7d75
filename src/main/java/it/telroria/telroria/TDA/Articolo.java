/*
 * Holds one post as plain mutable properties with no checks, filled through setters and read
 * through getters. A field that is never set keeps its Java default: null for the references and 0
 * for id and countComments.
 */
package it.telroria.telroria.TDA;

import java.util.ArrayList;
import java.util.Date;

/**
 * One blog post as JSONParser and FullArticleActivity read it.
 */
public class Articolo {

    private int id;
    private String titolo;
    private String contenuto;
    private Date dataPubblicazione;
    private String autore;
    private String link;
    private long countComments;
    /**
     * Null until setImmagini is called.
     */
    private ArrayList<ImmagineJSON> immagini;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getContenuto() {
        return contenuto;
    }

    public void setContenuto(String contenuto) {
        this.contenuto = contenuto;
    }

    public Date getDataPubblicazione() {
        return dataPubblicazione;
    }

    public void setDataPubblicazione(Date dataPubblicazione) {
        this.dataPubblicazione = dataPubblicazione;
    }

    public String getAutore() {
        return autore;
    }

    public void setAutore(String autore) {
        this.autore = autore;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getCountComments() {
        return countComments;
    }

    public void setCountComments(long countComments) {
        this.countComments = countComments;
    }

    public ArrayList<ImmagineJSON> getImmagini() {
        return immagini;
    }

    /**
     * Stores the given list itself, so a caller that later changes that list changes this post's
     * images too.
     */
    public void setImmagini(ArrayList<ImmagineJSON> immagini) {
        this.immagini = immagini;
    }
}
