/*
 * Declares fixed int identifiers, grouped by kind into nested holder classes, plus int arrays in
 * Styleable that list some of those identifiers alongside values not defined here. Every value is
 * a literal, and nothing in the file computes or changes one at run time. The int fields are
 * compile-time constants, so Java copies their values into any class that reads them; an edited
 * value reaches those classes only after they are recompiled too.
 */
package app.res;

/**
 * Final with a private constructor, so it is never instantiated or subclassed and only serves as a
 * namespace for the nested classes.
 */
public final class ResourceIds {
    private ResourceIds() {}

    /**
     * Every value shares the upper sixteen bits 0x7f03 and rises with the suffix, but not in steps
     * of one: ATTR_0 stands apart and 0x7f030085 is skipped between ATTR_1 and ATTR_2. Several of
     * these reappear inside the Styleable arrays, so a value changed here must also be changed in
     * the matching array entry.
     */
    public static final class Attrs {
        private Attrs() {}

        public static final int ATTR_0 = 0x7f030027;
        public static final int ATTR_1 = 0x7f030084;
        public static final int ATTR_2 = 0x7f030086;
        public static final int ATTR_3 = 0x7f030087;
        public static final int ATTR_4 = 0x7f030088;
        public static final int ATTR_5 = 0x7f030089;
        public static final int ATTR_6 = 0x7f03008a;
        public static final int ATTR_7 = 0x7f03008b;
        public static final int ATTR_8 = 0x7f03008c;
        public static final int ATTR_9 = 0x7f03008d;
        public static final int ATTR_10 = 0x7f03008e;
        public static final int ATTR_11 = 0x7f03012e;
    }

    /**
     * The suffix is only an ordinal within this class, not an offset: BOOL_1 is 0x7f05004e but
     * BOOL_2 jumps to 0x7f05005d.
     */
    public static final class Bools {
        private Bools() {}

        public static final int BOOL_0 = 0x7f05004d;
        public static final int BOOL_1 = 0x7f05004e;
        public static final int BOOL_2 = 0x7f05005d;
        public static final int BOOL_3 = 0x7f05005f;
    }

    /**
     * Two consecutive runs: COLOR_0 to COLOR_6 cover 0x7f060050 to 0x7f060056, and COLOR_7 to
     * COLOR_21 cover the fifteen values 0x7f06007e to 0x7f06008c.
     */
    public static final class Colors {
        private Colors() {}

        public static final int COLOR_0 = 0x7f060050;
        public static final int COLOR_1 = 0x7f060051;
        public static final int COLOR_2 = 0x7f060052;
        public static final int COLOR_3 = 0x7f060053;
        public static final int COLOR_4 = 0x7f060054;
        public static final int COLOR_5 = 0x7f060055;
        public static final int COLOR_6 = 0x7f060056;
        public static final int COLOR_7 = 0x7f06007e;
        public static final int COLOR_8 = 0x7f06007f;
        public static final int COLOR_9 = 0x7f060080;
        public static final int COLOR_10 = 0x7f060081;
        public static final int COLOR_11 = 0x7f060082;
        public static final int COLOR_12 = 0x7f060083;
        public static final int COLOR_13 = 0x7f060084;
        public static final int COLOR_14 = 0x7f060085;
        public static final int COLOR_15 = 0x7f060086;
        public static final int COLOR_16 = 0x7f060087;
        public static final int COLOR_17 = 0x7f060088;
        public static final int COLOR_18 = 0x7f060089;
        public static final int COLOR_19 = 0x7f06008a;
        public static final int COLOR_20 = 0x7f06008b;
        public static final int COLOR_21 = 0x7f06008c;
    }

    /**
     * A single consecutive run: DIMEN_0 at 0x7f070172 plus 11 gives DIMEN_11 at 0x7f07017d.
     */
    public static final class Dimens {
        private Dimens() {}

        public static final int DIMEN_0 = 0x7f070172;
        public static final int DIMEN_1 = 0x7f070173;
        public static final int DIMEN_2 = 0x7f070174;
        public static final int DIMEN_3 = 0x7f070175;
        public static final int DIMEN_4 = 0x7f070176;
        public static final int DIMEN_5 = 0x7f070177;
        public static final int DIMEN_6 = 0x7f070178;
        public static final int DIMEN_7 = 0x7f070179;
        public static final int DIMEN_8 = 0x7f07017a;
        public static final int DIMEN_9 = 0x7f07017b;
        public static final int DIMEN_10 = 0x7f07017c;
        public static final int DIMEN_11 = 0x7f07017d;
    }

    /**
     * Gaps are irregular, so no value can be worked out from its suffix; the longest consecutive
     * run is DRAWABLE_21 to DRAWABLE_25.
     */
    public static final class Drawables {

        private Drawables() {}

        public static final int DRAWABLE_0 = 0x7f080040;
        public static final int DRAWABLE_1 = 0x7f080042;
        public static final int DRAWABLE_2 = 0x7f080043;
        public static final int DRAWABLE_3 = 0x7f08004d;
        public static final int DRAWABLE_4 = 0x7f08004e;
        public static final int DRAWABLE_5 = 0x7f08005a;
        public static final int DRAWABLE_6 = 0x7f08006c;
        public static final int DRAWABLE_7 = 0x7f08008d;
        public static final int DRAWABLE_8 = 0x7f0800e9;
        public static final int DRAWABLE_9 = 0x7f080102;
        public static final int DRAWABLE_10 = 0x7f080103;
        public static final int DRAWABLE_11 = 0x7f080114;
        public static final int DRAWABLE_12 = 0x7f080121;
        public static final int DRAWABLE_13 = 0x7f080130;
        public static final int DRAWABLE_14 = 0x7f080131;
        public static final int DRAWABLE_15 = 0x7f080234;
        public static final int DRAWABLE_16 = 0x7f080235;
        public static final int DRAWABLE_17 = 0x7f080236;
        public static final int DRAWABLE_18 = 0x7f080237;
        public static final int DRAWABLE_19 = 0x7f0802fe;
        public static final int DRAWABLE_20 = 0x7f0802ff;
        public static final int DRAWABLE_21 = 0x7f080373;
        public static final int DRAWABLE_22 = 0x7f080374;
        public static final int DRAWABLE_23 = 0x7f080375;
        public static final int DRAWABLE_24 = 0x7f080376;
        public static final int DRAWABLE_25 = 0x7f080377;
        public static final int DRAWABLE_26 = 0x7f080384;
        public static final int DRAWABLE_27 = 0x7f080386;
    }

    public static final class Ids {
        private Ids() {}

        public static final int ID_0 = 0x7f090008;
    }

    /**
     * Three consecutive pairs: LAYOUT_0 and LAYOUT_1, LAYOUT_2 and LAYOUT_3, LAYOUT_4 and
     * LAYOUT_5.
     */
    public static final class Layouts {
        private Layouts() {}

        public static final int LAYOUT_0 = 0x7f0b007d;
        public static final int LAYOUT_1 = 0x7f0b007e;
        public static final int LAYOUT_2 = 0x7f0b0085;
        public static final int LAYOUT_3 = 0x7f0b0086;
        public static final int LAYOUT_4 = 0x7f0b008a;
        public static final int LAYOUT_5 = 0x7f0b008b;
    }

    public static final class Strings {
        private Strings() {}

        public static final int STRING_0 = 0x7f0f034c;
    }

    /**
     * Only STYLE_0 with STYLE_1 and STYLE_5 with STYLE_6 are adjacent values; the rest stand
     * apart.
     */
    public static final class Styles {
        private Styles() {}

        public static final int STYLE_0 = 0x7f1000f8;
        public static final int STYLE_1 = 0x7f1000f9;
        public static final int STYLE_2 = 0x7f1000fb;
        public static final int STYLE_3 = 0x7f1000fe;
        public static final int STYLE_4 = 0x7f100100;
        public static final int STYLE_5 = 0x7f100173;
        public static final int STYLE_6 = 0x7f100174;
    }

    /**
     * Each array is followed by INDEX constants, and each INDEX constant is simply the position of
     * one element in its array. Each array is in ascending numeric order, with the 0x0101 values
     * ahead of the 0x7f03 ones. Inserting or removing an element therefore means renumbering every
     * later INDEX constant of that array.
     */
    public static final class Styleable {
        private Styleable() {}

        /**
         * The last element equals Attrs.ATTR_0, so STYLEABLE_0_INDEX_2 locates that attribute.
         */
        public static final int[] STYLEABLE_0 = { 0x10101a5, 0x101031f, 0x7f030027 };
        public static final int STYLEABLE_0_INDEX_0 = 0;
        public static final int STYLEABLE_0_INDEX_1 = 1;
        public static final int STYLEABLE_0_INDEX_2 = 2;

        /**
         * Holds exactly Attrs.ATTR_2 to Attrs.ATTR_7 in order, so STYLEABLE_1_INDEX_k points at
         * ATTR_(k+2). For example, index 3 holds 0x7f030089, which is ATTR_5.
         */
        public static final int[] STYLEABLE_1 = { 0x7f030086, 0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b };
        public static final int STYLEABLE_1_INDEX_0 = 0;
        public static final int STYLEABLE_1_INDEX_1 = 1;
        public static final int STYLEABLE_1_INDEX_2 = 2;
        public static final int STYLEABLE_1_INDEX_3 = 3;
        public static final int STYLEABLE_1_INDEX_4 = 4;
        public static final int STYLEABLE_1_INDEX_5 = 5;

        /**
         * Five values not defined in this file come first, then Attrs.ATTR_1, ATTR_8, ATTR_9,
         * ATTR_10 and ATTR_11, which STYLEABLE_2_INDEX_5 to STYLEABLE_2_INDEX_9 locate in that
         * order.
         */
        public static final int[] STYLEABLE_2 = {
                0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570,
                0x7f030084, 0x7f03008c, 0x7f03008d, 0x7f03008e, 0x7f03012e,
        };
        public static final int STYLEABLE_2_INDEX_0 = 0;
        public static final int STYLEABLE_2_INDEX_1 = 1;
        public static final int STYLEABLE_2_INDEX_2 = 2;
        public static final int STYLEABLE_2_INDEX_3 = 3;
        public static final int STYLEABLE_2_INDEX_4 = 4;
        public static final int STYLEABLE_2_INDEX_5 = 5;
        public static final int STYLEABLE_2_INDEX_6 = 6;
        public static final int STYLEABLE_2_INDEX_7 = 7;
        public static final int STYLEABLE_2_INDEX_8 = 8;
        public static final int STYLEABLE_2_INDEX_9 = 9;

        /**
         * None of its twelve entries is an Attrs constant.
         */
        public static final int[] STYLEABLE_3 = {
                0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3,
                0x10101a4, 0x1010201, 0x101020b, 0x1010510, 0x1010511,
                0x1010512, 0x1010513,
        };
        public static final int STYLEABLE_3_INDEX_0 = 0;
        public static final int STYLEABLE_3_INDEX_1 = 1;
        public static final int STYLEABLE_3_INDEX_2 = 2;
        public static final int STYLEABLE_3_INDEX_3 = 3;
        public static final int STYLEABLE_3_INDEX_4 = 4;
        public static final int STYLEABLE_3_INDEX_5 = 5;
        public static final int STYLEABLE_3_INDEX_6 = 6;
        public static final int STYLEABLE_3_INDEX_7 = 7;
        public static final int STYLEABLE_3_INDEX_8 = 8;
        public static final int STYLEABLE_3_INDEX_9 = 9;
        public static final int STYLEABLE_3_INDEX_10 = 10;
        public static final int STYLEABLE_3_INDEX_11 = 11;

        /**
         * Starts with the same 0x10101a5 as STYLEABLE_0, yet an INDEX constant is only meaningful
         * with its own array: STYLEABLE_4_INDEX_1 used on STYLEABLE_0 would land on 0x101031f
         * rather than 0x1010514.
         */
        public static final int[] STYLEABLE_4 = { 0x10101a5, 0x1010514 };
        public static final int STYLEABLE_4_INDEX_0 = 0;
        public static final int STYLEABLE_4_INDEX_1 = 1;
    }
}
