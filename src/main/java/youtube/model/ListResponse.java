package youtube.model;

import java.util.List;

/**
 * One page of a list call: the items, the page info and the token of the next page.
 */
public class ListResponse<T> {

    private String etag;
    private String nextPageToken;
    private String prevPageToken;
    private PageInfo pageInfo;
    private List<T> items;

    public String getEtag() {
        return etag;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public String getPrevPageToken() {
        return prevPageToken;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public List<T> getItems() {
        return items;
    }

    public static class PageInfo {

        private int totalResults;
        private int resultsPerPage;

        public int getTotalResults() {
            return totalResults;
        }

        public int getResultsPerPage() {
            return resultsPerPage;
        }
    }
}
