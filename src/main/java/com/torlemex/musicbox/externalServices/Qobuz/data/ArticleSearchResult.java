/*
 * Wraps the JSON root whose articles key holds an ArticlePage; getArticles returns null when that
 * key is missing from the response.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArticleSearchResult {

    @Expose
    @SerializedName("articles")
    private ArticlePage articles;

    public ArticlePage getArticles() {
        return articles;
    }

    public void setArticles(ArticlePage articles) {
        this.articles = articles;
    }

}
