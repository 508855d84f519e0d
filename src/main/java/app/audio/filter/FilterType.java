/*
 * Pairs each filter kind with a display label and an integer code, and maps a code back to its
 * kind.
 */
package app.audio.filter;

public enum FilterType {
    BUTTERWORTH("Butterworth", 1), CHEBYCHEV("Chebyshev", 2);
    private final String label;
    private final int type;

    FilterType(String label, int type) {
        this.label = label;
        this.type = type;
    }

    public static FilterType fromType(int filterType) {
        for (FilterType type : values()) {
            if (filterType == type.getType())
                return type;
        }
        // Reached when no constant has the code, e.g. fromType(3); InternalError is an Error, so
        // catch (Exception) does not stop it.
        throw new InternalError("Filter with type " + filterType + " does not exist!");
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
