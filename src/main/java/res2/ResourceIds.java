/*
 * Keeps integer resource ids as compile-time constants in nested holder classes, one per resource
 * kind: attributes, booleans, colors, dimensions, drawables, view ids, integers, layouts and
 * strings. A scalar constant's name ends in the lowercase hex spelling of its value, so names and
 * values can be checked against each other by reading them. The styleable holder couples int
 * arrays of attribute ids with index constants naming each id's position, letting a caller fetch a
 * value by array slot. Every class is final with a private constructor and holds only static
 * members.
 */
package res2;

/**
 * Because the int fields are static final with literal initialisers, Java copies their values into
 * every class that reads them; a caller sees a changed value only after being recompiled.
 */
public final class ResourceIds {
    /**
     * Private constructor: the class is a namespace and is never instantiated.
     */
    private ResourceIds() { }

    /**
     * Attribute ids under the common high half 0x7F03; the run 0x7F030086 to 0x7F03008B is
     * repeated in order in StyleableIds.attrSet_7f030086, and 0x7F030027 closes
     * StyleableIds.attrSet_7f030027.
     */
    public static final class AttrIds {
        private AttrIds() { }

        /**
         * Found again as the third slot of StyleableIds.attrSet_7f030027, whose
         * attrSet_7f030027_index2 constant is 2.
         */
        public static final int attr_7f030027 = 0x7F030027;
        public static final int attr_7f030084 = 0x7F030084;
        public static final int attr_7f030086 = 0x7F030086;
        public static final int attr_7f030087 = 0x7F030087;
        public static final int attr_7f030088 = 0x7F030088;
        public static final int attr_7f030089 = 0x7F030089;
        public static final int attr_7f03008a = 0x7F03008A;
        public static final int attr_7f03008b = 0x7F03008B;
        /**
         * This id and the two after it, 0x7F03008C to 0x7F03008E, extend the run above without
         * belonging to the styleable array that ends at 0x7F03008B.
         */
        public static final int attr_7f03008c = 0x7F03008C;
        public static final int attr_7f03008d = 0x7F03008D;
        public static final int attr_7f03008e = 0x7F03008E;
        public static final int attr_7f03012e = 0x7F03012E;
    }

    /**
     * Four boolean ids whose low bytes 0x4D, 0x4E, 0x5D and 0x5F leave gaps, so no id can be
     * derived from another by a fixed offset.
     */
    public static final class BoolIds {
        private BoolIds() { }

        public static final int bool_7f05004d = 0x7F05004D;
        public static final int bool_7f05004e = 0x7F05004E;
        public static final int bool_7f05005d = 0x7F05005D;
        public static final int bool_7f05005f = 0x7F05005F;
    }

    /**
     * Two unbroken color runs: seven ids from 0x7F060050 to 0x7F060056 and fifteen from 0x7F06007E
     * to 0x7F06008C, with no constant defined between them.
     */
    public static final class ColorIds {
        private ColorIds() { }

        public static final int color_7f060050 = 0x7F060050;
        public static final int color_7f060051 = 0x7F060051;
        public static final int color_7f060052 = 0x7F060052;
        public static final int color_7f060053 = 0x7F060053;
        public static final int color_7f060054 = 0x7F060054;
        public static final int color_7f060055 = 0x7F060055;
        public static final int color_7f060056 = 0x7F060056;
        public static final int color_7f06007e = 0x7F06007E;
        public static final int color_7f06007f = 0x7F06007F;
        public static final int color_7f060080 = 0x7F060080;
        public static final int color_7f060081 = 0x7F060081;
        public static final int color_7f060082 = 0x7F060082;
        public static final int color_7f060083 = 0x7F060083;
        public static final int color_7f060084 = 0x7F060084;
        public static final int color_7f060085 = 0x7F060085;
        public static final int color_7f060086 = 0x7F060086;
        public static final int color_7f060087 = 0x7F060087;
        public static final int color_7f060088 = 0x7F060088;
        public static final int color_7f060089 = 0x7F060089;
        public static final int color_7f06008a = 0x7F06008A;
        public static final int color_7f06008b = 0x7F06008B;
        public static final int color_7f06008c = 0x7F06008C;
    }

    /**
     * Twelve dimension ids with no gaps, 0x7F070172 up to 0x7F07017D.
     */
    public static final class DimenIds {
        private DimenIds() { }

        public static final int dimen_7f070172 = 0x7F070172;
        public static final int dimen_7f070173 = 0x7F070173;
        public static final int dimen_7f070174 = 0x7F070174;
        public static final int dimen_7f070175 = 0x7F070175;
        public static final int dimen_7f070176 = 0x7F070176;
        public static final int dimen_7f070177 = 0x7F070177;
        public static final int dimen_7f070178 = 0x7F070178;
        public static final int dimen_7f070179 = 0x7F070179;
        public static final int dimen_7f07017a = 0x7F07017A;
        public static final int dimen_7f07017b = 0x7F07017B;
        public static final int dimen_7f07017c = 0x7F07017C;
        public static final int dimen_7f07017d = 0x7F07017D;
    }

    /**
     * Drawable ids listed in ascending order; small adjacent groups such as 0x7F0802FE/0x7F0802FF
     * and 0x7F080373 to 0x7F080377 are mixed with isolated values.
     */
    public static final class DrawableIds {
        private DrawableIds() { }

        public static final int drawable_7f080040 = 0x7F080040;
        public static final int drawable_7f080042 = 0x7F080042;
        public static final int drawable_7f080043 = 0x7F080043;
        public static final int drawable_7f08004d = 0x7F08004D;
        public static final int drawable_7f08004e = 0x7F08004E;
        public static final int drawable_7f08005a = 0x7F08005A;
        public static final int drawable_7f08006c = 0x7F08006C;
        public static final int drawable_7f08008d = 0x7F08008D;
        public static final int drawable_7f0800e9 = 0x7F0800E9;
        public static final int drawable_7f080102 = 0x7F080102;
        public static final int drawable_7f080103 = 0x7F080103;
        public static final int drawable_7f080114 = 0x7F080114;
        public static final int drawable_7f080121 = 0x7F080121;
        public static final int drawable_7f080130 = 0x7F080130;
        public static final int drawable_7f080131 = 0x7F080131;
        public static final int drawable_7f080234 = 0x7F080234;
        public static final int drawable_7f080235 = 0x7F080235;
        public static final int drawable_7f080236 = 0x7F080236;
        public static final int drawable_7f080237 = 0x7F080237;
        public static final int drawable_7f0802fe = 0x7F0802FE;
        public static final int drawable_7f0802ff = 0x7F0802FF;
        public static final int drawable_7f080373 = 0x7F080373;
        public static final int drawable_7f080374 = 0x7F080374;
        public static final int drawable_7f080375 = 0x7F080375;
        public static final int drawable_7f080376 = 0x7F080376;
        public static final int drawable_7f080377 = 0x7F080377;
        public static final int drawable_7f080384 = 0x7F080384;
        public static final int drawable_7f080386 = 0x7F080386;
    }

    /**
     * One view id.
     */
    public static final class IdIds {
        private IdIds() { }

        public static final int id_7f090008 = 0x7F090008;
    }

    /**
     * Integer ids grouped as three adjacent pairs, low bytes 0x7D/0x7E, 0x85/0x86 and 0x8A/0x8B.
     */
    public static final class IntegerIds {
        private IntegerIds() { }

        public static final int integer_7f0b007d = 0x7F0B007D;
        public static final int integer_7f0b007e = 0x7F0B007E;
        public static final int integer_7f0b0085 = 0x7F0B0085;
        public static final int integer_7f0b0086 = 0x7F0B0086;
        public static final int integer_7f0b008a = 0x7F0B008A;
        public static final int integer_7f0b008b = 0x7F0B008B;
    }

    /**
     * One layout id.
     */
    public static final class LayoutIds {
        private LayoutIds() { }

        public static final int layout_7f0f034c = 0x7F0F034C;
    }

    /**
     * Seven string ids in ascending order; 0x7F100173 and 0x7F100174 form the only adjacent pair
     * after the gap.
     */
    public static final class StringIds {
        private StringIds() { }

        public static final int string_7f1000f8 = 0x7F1000F8;
        public static final int string_7f1000f9 = 0x7F1000F9;
        public static final int string_7f1000fb = 0x7F1000FB;
        public static final int string_7f1000fe = 0x7F1000FE;
        public static final int string_7f100100 = 0x7F100100;
        public static final int string_7f100173 = 0x7F100173;
        public static final int string_7f100174 = 0x7F100174;
    }

    /**
     * Every non-empty array holds attribute ids sorted ascending, and each companion constant
     * suffixed _indexN equals N, that id's slot in the array. Inserting or deleting an id moves
     * all later slots, so the index constants must be updated along with the array or lookups land
     * on a neighbouring attribute.
     */
    public static final class StyleableIds {
        private StyleableIds() { }

        /**
         * Sorted ascending, the two 0x0101 ids come first and 0x7F030027 lands in slot 2.
         */
        public static final int[] attrSet_7f030027 = { 0x010101A5, 0x0101031F, 0x7F030027 };
        /**
         * Hex-written but ordinary slot numbers 0, 1 and 2.
         */
        public static final int attrSet_7f030027_index0 = 0x00000000;
        public static final int attrSet_7f030027_index1 = 0x00000001;
        public static final int attrSet_7f030027_index2 = 0x00000002;
        /**
         * The six AttrIds values 0x7F030086 to 0x7F03008B in order; e.g. attrSet_7f030086_index5 =
         * 5 picks 0x7F03008B.
         */
        public static final int[] attrSet_7f030086 = { 0x7F030086, 0x7F030087, 0x7F030088, 0x7F030089, 0x7F03008A, 0x7F03008B };
        public static final int attrSet_7f030086_index0 = 0x00000000;
        public static final int attrSet_7f030086_index1 = 0x00000001;
        public static final int attrSet_7f030086_index2 = 0x00000002;
        public static final int attrSet_7f030086_index3 = 0x00000003;
        public static final int attrSet_7f030086_index4 = 0x00000004;
        public static final int attrSet_7f030086_index5 = 0x00000005;
        public static final int[] emptyAttrSetOfTen = { };
        public static final int emptyAttrSetOfTen_index0 = 0x00000000;
        public static final int emptyAttrSetOfTen_index1 = 0x00000001;
        public static final int emptyAttrSetOfTen_index2 = 0x00000002;
        public static final int emptyAttrSetOfTen_index3 = 0x00000003;
        public static final int emptyAttrSetOfTen_index4 = 0x00000004;
        public static final int emptyAttrSetOfTen_index5 = 0x00000005;
        public static final int emptyAttrSetOfTen_index6 = 0x00000006;
        public static final int emptyAttrSetOfTen_index7 = 0x00000007;
        public static final int emptyAttrSetOfTen_index8 = 0x00000008;
        public static final int emptyAttrSetOfTen_index9 = 0x00000009;
        public static final int[] emptyAttrSetOfTwelve = { };
        public static final int emptyAttrSetOfTwelve_index0 = 0x00000000;
        public static final int emptyAttrSetOfTwelve_index1 = 0x00000001;
        public static final int emptyAttrSetOfTwelve_index2 = 0x00000002;
        public static final int emptyAttrSetOfTwelve_index3 = 0x00000003;
        public static final int emptyAttrSetOfTwelve_index4 = 0x00000004;
        public static final int emptyAttrSetOfTwelve_index5 = 0x00000005;
        public static final int emptyAttrSetOfTwelve_index6 = 0x00000006;
        public static final int emptyAttrSetOfTwelve_index7 = 0x00000007;
        public static final int emptyAttrSetOfTwelve_index8 = 0x00000008;
        public static final int emptyAttrSetOfTwelve_index9 = 0x00000009;
        public static final int emptyAttrSetOfTwelve_index10 = 0x0000000A;
        public static final int emptyAttrSetOfTwelve_index11 = 0x0000000B;
        /**
         * Two ids sharing 0x010101A5 as first entry with attrSet_7f030027; attrSet_01010514_index1
         * = 1 picks 0x01010514.
         */
        public static final int[] attrSet_01010514 = { 0x010101A5, 0x01010514 };
        public static final int attrSet_01010514_index0 = 0x00000000;
        public static final int attrSet_01010514_index1 = 0x00000001;
    }
}
