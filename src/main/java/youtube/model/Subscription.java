/*
 * A subscription resource: BasicResource fields plus a settable snippet naming the subscribed-to
 * resource.
 */
package youtube.model;

public class Subscription extends BasicResource {

    private SubscriptionSnippet snippet;

    public SubscriptionSnippet getSnippet() {
        return snippet;
    }

    public void setSnippet(SubscriptionSnippet snippet) {
        this.snippet = snippet;
    }
}
