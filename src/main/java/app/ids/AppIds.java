/*
 * Holds int constants in final holder classes, grouped by the kind in each class name, plus int
 * arrays with index constants that pick positions in them. Each int field is static final and set
 * from a literal, so it is a compile-time constant. javac copies its value into every class that
 * reads it, reading it does not initialize the holder, and it can serve as a switch case label. A
 * changed value therefore reaches other classes only after they are recompiled. The arrays are not
 * constants; each is built once, when StyleableIds is initialized.
 */
package app.ids;

/**
 * Utility class holding resource ids as compile-time constants.
 */
public final class AppIds {

    /**
     * Private constructor for utility class. Do not instantiate.
     */
    private AppIds() {
    }

    /**
     * Values rise in declaration order here, as they do in every holder of this file except
     * StyleableIds, which interleaves its groups.
     */
    public static final class BoolIds {
        public static final int BOOL_7F05004D = 2131034189;
        public static final int BOOL_7F05004E = 2131034190;
        public static final int BOOL_7F05005D = 2131034205;
        public static final int BOOL_7F05005F = 2131034207;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private BoolIds() {
        }
    }

    /**
     * Twenty-two values in two consecutive runs, 2131099728 to 2131099734 and 2131099774 to
     * 2131099788, with nothing defined between the runs.
     */
    public static final class ColorIds {
        public static final int COLOR_7F060050 = 2131099728;
        public static final int COLOR_7F060051 = 2131099729;
        public static final int COLOR_7F060052 = 2131099730;
        public static final int COLOR_7F060053 = 2131099731;
        public static final int COLOR_7F060054 = 2131099732;
        public static final int COLOR_7F060055 = 2131099733;
        public static final int COLOR_7F060056 = 2131099734;
        public static final int COLOR_7F06007E = 2131099774;
        public static final int COLOR_7F06007F = 2131099775;
        public static final int COLOR_7F060080 = 2131099776;
        public static final int COLOR_7F060081 = 2131099777;
        public static final int COLOR_7F060082 = 2131099778;
        public static final int COLOR_7F060083 = 2131099779;
        public static final int COLOR_7F060084 = 2131099780;
        public static final int COLOR_7F060085 = 2131099781;
        public static final int COLOR_7F060086 = 2131099782;
        public static final int COLOR_7F060087 = 2131099783;
        public static final int COLOR_7F060088 = 2131099784;
        public static final int COLOR_7F060089 = 2131099785;
        public static final int COLOR_7F06008A = 2131099786;
        public static final int COLOR_7F06008B = 2131099787;
        public static final int COLOR_7F06008C = 2131099788;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private ColorIds() {
        }
    }

    /**
     * Twelve consecutive values, 2131165554 to 2131165565, each one above the field before it.
     */
    public static final class DimenIds {
        public static final int DIMEN_7F070172 = 2131165554;
        public static final int DIMEN_7F070173 = 2131165555;
        public static final int DIMEN_7F070174 = 2131165556;
        public static final int DIMEN_7F070175 = 2131165557;
        public static final int DIMEN_7F070176 = 2131165558;
        public static final int DIMEN_7F070177 = 2131165559;
        public static final int DIMEN_7F070178 = 2131165560;
        public static final int DIMEN_7F070179 = 2131165561;
        public static final int DIMEN_7F07017A = 2131165562;
        public static final int DIMEN_7F07017B = 2131165563;
        public static final int DIMEN_7F07017C = 2131165564;
        public static final int DIMEN_7F07017D = 2131165565;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private DimenIds() {
        }
    }

    /**
     * Values are not consecutive, so neighbouring names do not mean neighbouring values, e.g.
     * DRAWABLE_7F080131 is 2131231025 while the next field, DRAWABLE_7F080234, is 2131231284.
     */
    public static final class DrawableIds {
        public static final int DRAWABLE_7F080040 = 2131230784;
        public static final int DRAWABLE_7F080042 = 2131230786;
        public static final int DRAWABLE_7F080043 = 2131230787;
        public static final int DRAWABLE_7F08004D = 2131230797;
        public static final int DRAWABLE_7F08004E = 2131230798;
        public static final int DRAWABLE_7F08005A = 2131230810;
        public static final int DRAWABLE_7F08006C = 2131230828;
        public static final int DRAWABLE_7F08008D = 2131230861;
        public static final int DRAWABLE_7F0800E9 = 2131230953;
        public static final int DRAWABLE_7F080102 = 2131230978;
        public static final int DRAWABLE_7F080103 = 2131230979;
        public static final int DRAWABLE_7F080114 = 2131230996;
        public static final int DRAWABLE_7F080121 = 2131231009;
        public static final int DRAWABLE_7F080130 = 2131231024;
        public static final int DRAWABLE_7F080131 = 2131231025;
        public static final int DRAWABLE_7F080234 = 2131231284;
        public static final int DRAWABLE_7F080235 = 2131231285;
        public static final int DRAWABLE_7F080236 = 2131231286;
        public static final int DRAWABLE_7F080237 = 2131231287;
        public static final int DRAWABLE_7F0802FE = 2131231486;
        public static final int DRAWABLE_7F0802FF = 2131231487;
        public static final int DRAWABLE_7F080373 = 2131231603;
        public static final int DRAWABLE_7F080374 = 2131231604;
        public static final int DRAWABLE_7F080375 = 2131231605;
        public static final int DRAWABLE_7F080376 = 2131231606;
        public static final int DRAWABLE_7F080377 = 2131231607;
        public static final int DRAWABLE_7F080384 = 2131231620;
        public static final int DRAWABLE_7F080386 = 2131231622;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private DrawableIds() {
        }
    }

    /**
     * Only static members and a private constructor, and the class is final, so no code outside it
     * can create or extend it.
     */
    public static final class ItemIds {
        public static final int ITEM_7F090008 = 2131296264;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private ItemIds() {
        }
    }

    /**
     * Six values forming three consecutive pairs: 2131427453 and 2131427454, 2131427461 and
     * 2131427462, 2131427466 and 2131427467.
     */
    public static final class LayoutIds {
        public static final int LAYOUT_7F0B007D = 2131427453;
        public static final int LAYOUT_7F0B007E = 2131427454;
        public static final int LAYOUT_7F0B0085 = 2131427461;
        public static final int LAYOUT_7F0B0086 = 2131427462;
        public static final int LAYOUT_7F0B008A = 2131427466;
        public static final int LAYOUT_7F0B008B = 2131427467;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LayoutIds() {
        }
    }

    public static final class MipmapIds {
        public static final int MIPMAP_7F0F034C = 2131690316;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private MipmapIds() {
        }
    }

    public static final class StringIds {
        public static final int STRING_7F1000F8 = 2131755256;
        public static final int STRING_7F1000F9 = 2131755257;
        public static final int STRING_7F1000FB = 2131755259;
        public static final int STRING_7F1000FE = 2131755262;
        public static final int STRING_7F100100 = 2131755264;
        public static final int STRING_7F100173 = 2131755379;
        public static final int STRING_7F100174 = 2131755380;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private StringIds() {
        }
    }

    /**
     * Each of these twelve values also appears as an element of one StyleableIds array:
     * ATTR_7F030027 in ATTRS_THREE, ATTR_7F030086 to ATTR_7F03008B in ATTRS_SIX, and the other
     * five in ATTRS_TEN. Nothing links a field to its array element, so changing one leaves the
     * other as it was.
     */
    public static final class AttrIds {
        public static final int ATTR_7F030027 = 2130903079;
        public static final int ATTR_7F030084 = 2130903172;
        public static final int ATTR_7F030086 = 2130903174;
        public static final int ATTR_7F030087 = 2130903175;
        public static final int ATTR_7F030088 = 2130903176;
        public static final int ATTR_7F030089 = 2130903177;
        public static final int ATTR_7F03008A = 2130903178;
        public static final int ATTR_7F03008B = 2130903179;
        public static final int ATTR_7F03008C = 2130903180;
        public static final int ATTR_7F03008D = 2130903181;
        public static final int ATTR_7F03008E = 2130903182;
        public static final int ATTR_7F03012E = 2130903342;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private AttrIds() {
        }
    }

    /**
     * Attribute arrays and the indices into them.
     */
    public static final class StyleableIds {
        /**
         * Read through SLOT_THREE_0 to SLOT_THREE_2; e.g. ATTRS_THREE[SLOT_THREE_2] is 2130903079,
         * the same number as AttrIds.ATTR_7F030027.
         */
        public static final int[] ATTRS_THREE = {16843173, 16843551, 2130903079};
        /**
         * The SLOT_TWELVE fields index ATTRS_TWELVE even though they sit among other groups; each
         * holds the number in its own name, so SLOT_TWELVE_3 picks ATTRS_TWELVE[3], which is
         * 16843170.
         */
        public static final int SLOT_TWELVE_3 = 3;
        public static final int SLOT_TWELVE_4 = 4;
        public static final int SLOT_TWELVE_5 = 5;
        /**
         * Six elements in ascending order, indexed by SLOT_SIX_0 to SLOT_SIX_5 and equal, in
         * order, to AttrIds.ATTR_7F030086 through ATTR_7F03008B.
         */
        public static final int[] ATTRS_SIX = {2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179};
        public static final int SLOT_THREE_0 = 0;
        public static final int SLOT_THREE_1 = 1;
        public static final int SLOT_THREE_2 = 2;
        public static final int SLOT_TWELVE_6 = 6;
        public static final int SLOT_TWELVE_7 = 7;
        public static final int SLOT_TWELVE_8 = 8;
        public static final int SLOT_TWELVE_9 = 9;
        public static final int SLOT_TWELVE_10 = 10;
        /**
         * Ten ascending elements, read through SLOT_TEN_0 to SLOT_TEN_9; the first five have no
         * AttrIds counterpart, and the last five equal ATTR_7F030084, ATTR_7F03008C,
         * ATTR_7F03008D, ATTR_7F03008E and ATTR_7F03012E.
         */
        public static final int[] ATTRS_TEN = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903172, 2130903180, 2130903181, 2130903182, 2130903342};
        public static final int SLOT_SIX_0 = 0;
        public static final int SLOT_SIX_1 = 1;
        public static final int SLOT_SIX_2 = 2;
        public static final int SLOT_SIX_3 = 3;
        public static final int SLOT_SIX_4 = 4;
        /**
         * ATTRS_TWELVE[SLOT_TWELVE_11] is its last element, 16844051; an index of 12 would throw
         * ArrayIndexOutOfBoundsException.
         */
        public static final int SLOT_TWELVE_11 = 11;
        /**
         * Twelve ascending values, none of them equal to an AttrIds constant; indexed by
         * SLOT_TWELVE_0 to SLOT_TWELVE_11.
         */
        public static final int[] ATTRS_TWELVE = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int SLOT_SIX_5 = 5;
        public static final int SLOT_TEN_0 = 0;
        public static final int SLOT_TEN_1 = 1;
        public static final int SLOT_TEN_2 = 2;
        public static final int SLOT_TEN_3 = 3;
        public static final int SLOT_TEN_4 = 4;
        public static final int SLOT_TEN_5 = 5;
        public static final int SLOT_TEN_6 = 6;
        public static final int SLOT_TEN_7 = 7;
        public static final int SLOT_TEN_8 = 8;
        public static final int SLOT_TEN_9 = 9;
        /**
         * ATTRS_TWO[SLOT_TWO_0] and ATTRS_THREE[SLOT_THREE_0] hold the same number, 16843173, but
         * the two arrays are separate objects.
         */
        public static final int[] ATTRS_TWO = {16843173, 16844052};
        public static final int SLOT_TWO_0 = 0;
        public static final int SLOT_TWO_1 = 1;
        /**
         * The first three SLOT_TWELVE indices are declared last; since each is a literal,
         * declaration order has no effect on any value.
         */
        public static final int SLOT_TWELVE_0 = 0;
        public static final int SLOT_TWELVE_1 = 1;
        public static final int SLOT_TWELVE_2 = 2;

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private StyleableIds() {
        }
    }
}
