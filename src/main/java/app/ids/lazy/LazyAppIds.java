/*
 * Repeats the holder classes of AppIds with the same names and values, but many fields are blank
 * finals assigned in a static block rather than at declaration. Such fields are not compile-time
 * constants. A reading class fetches them from the holder at run time, the first such read runs
 * that holder's static initializer, and they cannot label a switch case. Fields set from a literal
 * where they are declared are still inlined, like those in AppIds. A holder does not compile
 * unless its static block assigns each of its blank finals exactly once.
 */
package app.ids.lazy;

/**
 * Utility class holding resource ids. Many of them are assigned in static
 * initializers, so they are not compile-time constants.
 */
public final class LazyAppIds {

    /**
     * Private constructor of utility class. Do not instantiate.
     */
    private LazyAppIds() {
    }

    /**
     * Only BOOL_7F05004D is left to the static block; reading it initializes this class, while
     * reading the other three, which are inlined, does not.
     */
    public static final class LazyBoolIds {
        public static final int BOOL_7F05004D;
        public static final int BOOL_7F05004E = 2131034190;
        public static final int BOOL_7F05005D = 2131034205;
        public static final int BOOL_7F05005F = 2131034207;

        static {
            // Assigned here rather than at declaration, so reading classes do not inline it; the
            // value equals AppIds.BoolIds.BOOL_7F05004D.
            BOOL_7F05004D = 2131034189;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyBoolIds() {
        }
    }

    /**
     * Ten of the twenty-two colors are blank finals set below; since the split is per field, one
     * class can inline COLOR_7F060054 yet read COLOR_7F060055 from this class at run time.
     */
    public static final class LazyColorIds {
        public static final int COLOR_7F060050 = 2131099728;
        public static final int COLOR_7F060051 = 2131099729;
        public static final int COLOR_7F060052 = 2131099730;
        public static final int COLOR_7F060053 = 2131099731;
        public static final int COLOR_7F060054 = 2131099732;
        public static final int COLOR_7F060055;
        public static final int COLOR_7F060056;
        public static final int COLOR_7F06007E = 2131099774;
        public static final int COLOR_7F06007F = 2131099775;
        public static final int COLOR_7F060080;
        public static final int COLOR_7F060081 = 2131099777;
        public static final int COLOR_7F060082 = 2131099778;
        public static final int COLOR_7F060083;
        public static final int COLOR_7F060084 = 2131099780;
        public static final int COLOR_7F060085 = 2131099781;
        public static final int COLOR_7F060086;
        public static final int COLOR_7F060087 = 2131099783;
        public static final int COLOR_7F060088;
        public static final int COLOR_7F060089;
        public static final int COLOR_7F06008A;
        public static final int COLOR_7F06008B;
        public static final int COLOR_7F06008C;

        static {
            // Leaving out an assignment for a blank final above, or assigning one twice, is a
            // compile error.
            COLOR_7F060055 = 2131099733;
            COLOR_7F060056 = 2131099734;
            COLOR_7F060080 = 2131099776;
            COLOR_7F060083 = 2131099779;
            COLOR_7F060086 = 2131099782;
            COLOR_7F060088 = 2131099784;
            COLOR_7F060089 = 2131099785;
            COLOR_7F06008A = 2131099786;
            COLOR_7F06008B = 2131099787;
            COLOR_7F06008C = 2131099788;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyColorIds() {
        }
    }

    /**
     * DIMEN_7F070173, DIMEN_7F070174 and DIMEN_7F070179 to DIMEN_7F07017B come from the static
     * block; the other seven are inlined.
     */
    public static final class LazyDimenIds {
        public static final int DIMEN_7F070172 = 2131165554;
        public static final int DIMEN_7F070173;
        public static final int DIMEN_7F070174;
        public static final int DIMEN_7F070175 = 2131165557;
        public static final int DIMEN_7F070176 = 2131165558;
        public static final int DIMEN_7F070177 = 2131165559;
        public static final int DIMEN_7F070178 = 2131165560;
        public static final int DIMEN_7F070179;
        public static final int DIMEN_7F07017A;
        public static final int DIMEN_7F07017B;
        public static final int DIMEN_7F07017C = 2131165564;
        public static final int DIMEN_7F07017D = 2131165565;

        static {
            // Values match AppIds.DimenIds field for field, e.g. DIMEN_7F070179 gets 2131165561 in
            // both.
            DIMEN_7F070173 = 2131165555;
            DIMEN_7F070174 = 2131165556;
            DIMEN_7F070179 = 2131165561;
            DIMEN_7F07017A = 2131165562;
            DIMEN_7F07017B = 2131165563;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyDimenIds() {
        }
    }

    /**
     * Twenty-two of the twenty-eight fields are set in the static block; only DRAWABLE_7F08005A,
     * DRAWABLE_7F08006C, DRAWABLE_7F0800E9, DRAWABLE_7F080103, DRAWABLE_7F080121 and
     * DRAWABLE_7F080234 are still constants.
     */
    public static final class LazyDrawableIds {
        public static final int DRAWABLE_7F080040;
        public static final int DRAWABLE_7F080042;
        public static final int DRAWABLE_7F080043;
        public static final int DRAWABLE_7F08004D;
        public static final int DRAWABLE_7F08004E;
        public static final int DRAWABLE_7F08005A = 2131230810;
        public static final int DRAWABLE_7F08006C = 2131230828;
        public static final int DRAWABLE_7F08008D;
        public static final int DRAWABLE_7F0800E9 = 2131230953;
        public static final int DRAWABLE_7F080102;
        public static final int DRAWABLE_7F080103 = 2131230979;
        public static final int DRAWABLE_7F080114;
        public static final int DRAWABLE_7F080121 = 2131231009;
        public static final int DRAWABLE_7F080130;
        public static final int DRAWABLE_7F080131;
        public static final int DRAWABLE_7F080234 = 2131231284;
        public static final int DRAWABLE_7F080235;
        public static final int DRAWABLE_7F080236;
        public static final int DRAWABLE_7F080237;
        public static final int DRAWABLE_7F0802FE;
        public static final int DRAWABLE_7F0802FF;
        public static final int DRAWABLE_7F080373;
        public static final int DRAWABLE_7F080374;
        public static final int DRAWABLE_7F080375;
        public static final int DRAWABLE_7F080376;
        public static final int DRAWABLE_7F080377;
        public static final int DRAWABLE_7F080384;
        public static final int DRAWABLE_7F080386;

        static {
            // Assignments follow declaration order, but Java asks only that each blank final be
            // assigned once and not be read by simple name before then.
            DRAWABLE_7F080040 = 2131230784;
            DRAWABLE_7F080042 = 2131230786;
            DRAWABLE_7F080043 = 2131230787;
            DRAWABLE_7F08004D = 2131230797;
            DRAWABLE_7F08004E = 2131230798;
            DRAWABLE_7F08008D = 2131230861;
            DRAWABLE_7F080102 = 2131230978;
            DRAWABLE_7F080114 = 2131230996;
            DRAWABLE_7F080130 = 2131231024;
            DRAWABLE_7F080131 = 2131231025;
            DRAWABLE_7F080235 = 2131231285;
            DRAWABLE_7F080236 = 2131231286;
            DRAWABLE_7F080237 = 2131231287;
            DRAWABLE_7F0802FE = 2131231486;
            DRAWABLE_7F0802FF = 2131231487;
            DRAWABLE_7F080373 = 2131231603;
            DRAWABLE_7F080374 = 2131231604;
            DRAWABLE_7F080375 = 2131231605;
            DRAWABLE_7F080376 = 2131231606;
            DRAWABLE_7F080377 = 2131231607;
            DRAWABLE_7F080384 = 2131231620;
            DRAWABLE_7F080386 = 2131231622;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyDrawableIds() {
        }
    }

    /**
     * Its one field is a blank final, so reading ITEM_7F090008 always initializes this holder
     * first.
     */
    public static final class LazyItemIds {
        public static final int ITEM_7F090008;

        static {
            ITEM_7F090008 = 2131296264;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyItemIds() {
        }
    }

    /**
     * The first three layouts come from the static block and the last three are constants, so only
     * reads of the first three initialize this class.
     */
    public static final class LazyLayoutIds {
        public static final int LAYOUT_7F0B007D;
        public static final int LAYOUT_7F0B007E;
        public static final int LAYOUT_7F0B0085;
        public static final int LAYOUT_7F0B0086 = 2131427462;
        public static final int LAYOUT_7F0B008A = 2131427466;
        public static final int LAYOUT_7F0B008B = 2131427467;

        static {
            LAYOUT_7F0B007D = 2131427453;
            LAYOUT_7F0B007E = 2131427454;
            LAYOUT_7F0B0085 = 2131427461;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyLayoutIds() {
        }
    }

    /**
     * One field, set only in the static block, as in LazyItemIds.
     */
    public static final class LazyMipmapIds {
        public static final int MIPMAP_7F0F034C;

        static {
            MIPMAP_7F0F034C = 2131690316;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyMipmapIds() {
        }
    }

    /**
     * The only holder in this file without a static block; all seven fields are constants and
     * behave as in AppIds.StringIds.
     */
    public static final class LazyStringIds {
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
        private LazyStringIds() {
        }
    }

    /**
     * Only ATTR_7F030027 is left to the static block; its value is also the last element of
     * LazyStyleableIds.ATTRS_THREE, and nothing in the code keeps the two in step.
     */
    public static final class LazyAttrIds {
        public static final int ATTR_7F030027;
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

        static {
            ATTR_7F030027 = 2130903079;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyAttrIds() {
        }
    }

    /**
     * Attribute arrays and the indices into them.
     */
    public static final class LazyStyleableIds {
        /**
         * Every field of this holder is a blank final, so no array or index here is inlined or can
         * label a switch case; the arrays hold the same values as those in AppIds.StyleableIds but
         * are separate objects.
         */
        public static final int[] ATTRS_THREE;
        /**
         * Each index equals the number in its name, so ATTRS_TWELVE[SLOT_TWELVE_3] is 16843170.
         */
        public static final int SLOT_TWELVE_3;
        public static final int SLOT_TWELVE_4;
        public static final int SLOT_TWELVE_5;
        public static final int[] ATTRS_SIX;
        public static final int SLOT_THREE_0;
        public static final int SLOT_THREE_1;
        public static final int SLOT_THREE_2;
        public static final int SLOT_TWELVE_6;
        public static final int SLOT_TWELVE_7;
        public static final int SLOT_TWELVE_8;
        public static final int SLOT_TWELVE_9;
        public static final int SLOT_TWELVE_10;
        /**
         * Positions 5 to 9 hold the values of LazyAttrIds.ATTR_7F030084, ATTR_7F03008C,
         * ATTR_7F03008D, ATTR_7F03008E and ATTR_7F03012E.
         */
        public static final int[] ATTRS_TEN;
        public static final int SLOT_SIX_0;
        public static final int SLOT_SIX_1;
        public static final int SLOT_SIX_2;
        public static final int SLOT_SIX_3;
        public static final int SLOT_SIX_4;
        public static final int SLOT_TWELVE_11;
        public static final int[] ATTRS_TWELVE;
        public static final int SLOT_SIX_5;
        public static final int SLOT_TEN_0;
        public static final int SLOT_TEN_1;
        public static final int SLOT_TEN_2;
        public static final int SLOT_TEN_3;
        public static final int SLOT_TEN_4;
        public static final int SLOT_TEN_5;
        public static final int SLOT_TEN_6;
        public static final int SLOT_TEN_7;
        public static final int SLOT_TEN_8;
        public static final int SLOT_TEN_9;
        public static final int[] ATTRS_TWO;
        public static final int SLOT_TWO_0;
        public static final int SLOT_TWO_1;
        public static final int SLOT_TWELVE_0;
        public static final int SLOT_TWELVE_1;
        public static final int SLOT_TWELVE_2;

        static {
            // The whole block runs on the first read of any field of this holder, so reading
            // ATTRS_THREE alone also builds ATTRS_SIX, ATTRS_TEN, ATTRS_TWELVE and ATTRS_TWO.
            ATTRS_THREE = new int[]{16843173, 16843551, 2130903079};
            SLOT_TWELVE_3 = 3;
            SLOT_TWELVE_4 = 4;
            SLOT_TWELVE_5 = 5;
            ATTRS_SIX = new int[]{2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179};
            SLOT_THREE_0 = 0;
            SLOT_THREE_1 = 1;
            SLOT_THREE_2 = 2;
            SLOT_TWELVE_6 = 6;
            SLOT_TWELVE_7 = 7;
            SLOT_TWELVE_8 = 8;
            SLOT_TWELVE_9 = 9;
            SLOT_TWELVE_10 = 10;
            ATTRS_TEN = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903172, 2130903180, 2130903181, 2130903182, 2130903342};
            SLOT_SIX_0 = 0;
            SLOT_SIX_1 = 1;
            SLOT_SIX_2 = 2;
            SLOT_SIX_3 = 3;
            SLOT_SIX_4 = 4;
            SLOT_TWELVE_11 = 11;
            // Placed after most of the slots, which has no effect on any value, since no statement
            // in this block reads another field.
            ATTRS_TWELVE = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            SLOT_SIX_5 = 5;
            SLOT_TEN_0 = 0;
            SLOT_TEN_1 = 1;
            SLOT_TEN_2 = 2;
            SLOT_TEN_3 = 3;
            SLOT_TEN_4 = 4;
            SLOT_TEN_5 = 5;
            SLOT_TEN_6 = 6;
            SLOT_TEN_7 = 7;
            SLOT_TEN_8 = 8;
            SLOT_TEN_9 = 9;
            ATTRS_TWO = new int[]{16843173, 16844052};
            SLOT_TWO_0 = 0;
            SLOT_TWO_1 = 1;
            SLOT_TWELVE_0 = 0;
            SLOT_TWELVE_1 = 1;
            // Set last, yet outside readers always see them assigned, because class initialization
            // completes before their first read returns.
            SLOT_TWELVE_2 = 2;
        }

        /**
         * Private constructor for utility class. Do not instantiate.
         */
        private LazyStyleableIds() {
        }
    }
}
