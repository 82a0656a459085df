/*
 * Serializable broker key whose equality and hash come from its URL string alone, so two ids built
 * from the same URL select the same map entries.
 */
package monterey.venue.management;

import java.io.Serializable;

/**
 * Identifies a broker by its URL.
 */
public class BrokerId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String url;

    public BrokerId(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        // URLs are compared exactly, so differently written URLs for one broker count as
        // different.
        return obj instanceof BrokerId && java.util.Objects.equals(url, ((BrokerId) obj).url);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(url);
    }

    @Override
    public String toString() {
        return url;
    }
}
