package youtube.model;

import java.util.List;

/**
 * Where a channel section is shown: the countries and regions it targets.
 */
public class RegionSupport {

    private List<String> countries;
    private List<String> regions;

    public List<String> getCountries() {
        return countries;
    }

    public List<String> getRegions() {
        return regions;
    }
}
