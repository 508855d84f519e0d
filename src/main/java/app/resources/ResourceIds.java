/*
 * Holds integer constants for the app's resource identifiers, grouped by resource kind into nested
 * holder classes that private constructors keep from being instantiated. Each value packs three
 * fields: the top byte is 0x7f for the app's own resources or 0x01 for the platform's, the next
 * byte is a resource type shared by the whole nested class, and the low 16 bits pick the entry.
 * Styleable pairs int arrays of attribute IDs with index constants into those arrays, so the
 * indices stay right only while each array keeps its order. Fields assigned in static blocks get
 * their values when their nested class is first initialized.
 */
package app.resources;

/**
 * Resource IDs of the application, named after their hexadecimal values.
 */
public final class ResourceIds {

	/**
	 * Hidden constructor, disallows instantiation
	 */
	private ResourceIds() {
	};

	/**
	 * Attributes
	 */
	public static final class Attr {

		/**
		 * Type byte 0x03 marks attributes, so 0x7f030000 is 2130903040 and adding 0x27 (39) gives
		 * 2130903079.
		 */
		public static final int attr7f030027 = 2130903079;
		/**
		 * A blank final set in the static block below is not a compile-time constant, so it cannot
		 * appear as a switch case label, and callers read it when the class loads instead of
		 * having it inlined.
		 */
		public static final int attr7f030060;
		public static final int attr7f030084 = 2130903172;
		public static final int attr7f030086 = 2130903174;
		public static final int attr7f030087 = 2130903175;
		public static final int attr7f030088 = 2130903176;
		public static final int attr7f030089 = 2130903177;
		public static final int attr7f03008a = 2130903178;
		public static final int attr7f03008b = 2130903179;
		public static final int attr7f03008c = 2130903180;
		public static final int attr7f03008d = 2130903181;
		public static final int attr7f03008e = 2130903182;
		public static final int attr7f03009e = 2130903198;
		public static final int attr7f0300a2 = 2130903202;
		public static final int attr7f0300a3 = 2130903203;
		public static final int attr7f0300a4 = 2130903204;
		public static final int attr7f0300a5 = 2130903205;
		public static final int attr7f0300a6 = 2130903206;
		public static final int attr7f0300a7 = 2130903207;
		public static final int attr7f0300f9 = 2130903289;
		public static final int attr7f03012e = 2130903342;

		static {
			// This must be the only assignment to this blank final, or the class fails to compile.
			attr7f030060 = 2130903136;
		}

		/**
		 * Private constructor, disallows instantiation
		 */
		private Attr() {
		}
	}

	/**
	 * Booleans
	 */
	public static final class Bool {

		/**
		 * Type byte 0x05: 0x7f050000 is 2131034112, and adding 0x4d (77) gives 2131034189.
		 */
		public static final int bool7f05004d = 2131034189;
		public static final int bool7f05004e = 2131034190;
		public static final int bool7f05005d = 2131034205;
		public static final int bool7f05005f = 2131034207;

		/**
		 * Private constructor, disallows instantiation
		 */
		private Bool() {
		}
	}

	/**
	 * Colors
	 */
	public static final class Color2 {

		/**
		 * Type byte 0x06: 0x7f060000 is 2131099648, and adding 0x50 (80) gives 2131099728, with
		 * the rest following one by one up to 0x56.
		 */
		public static final int color7f060050 = 2131099728;
		public static final int color7f060051 = 2131099729;
		public static final int color7f060052 = 2131099730;
		public static final int color7f060053 = 2131099731;
		public static final int color7f060054 = 2131099732;
		public static final int color7f060055 = 2131099733;
		public static final int color7f060056 = 2131099734;
		/**
		 * The entries jump from 0x56 to 0x7e here, so the values jump from 2131099734 to
		 * 2131099774.
		 */
		public static final int color7f06007e = 2131099774;
		public static final int color7f06007f = 2131099775;
		public static final int color7f060080 = 2131099776;
		public static final int color7f060081 = 2131099777;
		public static final int color7f060082 = 2131099778;
		public static final int color7f060083 = 2131099779;
		public static final int color7f060084 = 2131099780;
		public static final int color7f060085 = 2131099781;
		public static final int color7f060086 = 2131099782;
		public static final int color7f060087 = 2131099783;
		public static final int color7f060088 = 2131099784;
		public static final int color7f060089 = 2131099785;
		public static final int color7f06008a = 2131099786;
		public static final int color7f06008b = 2131099787;
		public static final int color7f06008c = 2131099788;

		/**
		 * Private constructor, disallows instantiation
		 */
		private Color2() {
		}
	}

	/**
	 * Dimensions
	 */
	public static final class Dimen {

		/**
		 * Type byte 0x07: 0x7f070000 is 2131165184, and adding 0x172 (370) gives 2131165554.
		 */
		public static final int dimen7f070172 = 2131165554;
		public static final int dimen7f070173 = 2131165555;
		public static final int dimen7f070174 = 2131165556;
		public static final int dimen7f070175 = 2131165557;
		public static final int dimen7f070176 = 2131165558;
		public static final int dimen7f070177 = 2131165559;
		public static final int dimen7f070178 = 2131165560;
		public static final int dimen7f070179 = 2131165561;
		public static final int dimen7f07017a = 2131165562;
		public static final int dimen7f07017b = 2131165563;
		public static final int dimen7f07017c = 2131165564;
		public static final int dimen7f07017d = 2131165565;

		/**
		 * Private constructor, disallows instantiation
		 */
		private Dimen() {
		}
	}

	/**
	 * Drawables
	 */
	public static final class Drawable2 {

		/**
		 * Type byte 0x08: 0x7f080000 is 2131230720, and adding 0x40 (64) gives 2131230784; the
		 * entry numbers here have gaps, so each value must be checked against its own name.
		 */
		public static final int drawable7f080040 = 2131230784;
		public static final int drawable7f080042 = 2131230786;
		public static final int drawable7f080043 = 2131230787;
		public static final int drawable7f08004d = 2131230797;
		public static final int drawable7f08004e = 2131230798;
		public static final int drawable7f08005a = 2131230810;
		public static final int drawable7f08006c = 2131230828;
		public static final int drawable7f08006d = 2131230829;
		public static final int drawable7f08008d = 2131230861;
		public static final int drawable7f0800c1 = 2131230913;
		public static final int drawable7f0800e9 = 2131230953;
		public static final int drawable7f080102 = 2131230978;
		public static final int drawable7f080103 = 2131230979;
		public static final int drawable7f080114 = 2131230996;
		public static final int drawable7f080121 = 2131231009;
		public static final int drawable7f080124 = 2131231012;
		public static final int drawable7f080130 = 2131231024;
		public static final int drawable7f080131 = 2131231025;
		public static final int drawable7f080233 = 2131231283;
		public static final int drawable7f080234 = 2131231284;
		public static final int drawable7f080235 = 2131231285;
		public static final int drawable7f080236 = 2131231286;
		public static final int drawable7f080237 = 2131231287;
		public static final int drawable7f0802fd = 2131231485;
		public static final int drawable7f0802fe = 2131231486;
		public static final int drawable7f0802ff = 2131231487;
		public static final int drawable7f08036d = 2131231597;
		public static final int drawable7f080373 = 2131231603;
		public static final int drawable7f080374 = 2131231604;
		public static final int drawable7f080375 = 2131231605;
		public static final int drawable7f080376 = 2131231606;
		public static final int drawable7f080377 = 2131231607;
		public static final int drawable7f080384 = 2131231620;
		public static final int drawable7f080386 = 2131231622;
		public static final int drawable7f080389 = 2131231625;

		/**
		 * Private constructor, disallows instantiation
		 */
		private Drawable2() {
		}
	}

	/**
	 * Layouts
	 */
	public static final class Layout {

		/**
		 * Type byte 0x0b: 0x7f0b0000 is 2131427328, and adding 0x7d (125) gives 2131427453.
		 */
		public static final int layout7f0b007d = 2131427453;
		public static final int layout7f0b007e = 2131427454;
		public static final int layout7f0b0085 = 2131427461;
		public static final int layout7f0b0086 = 2131427462;
		public static final int layout7f0b008a = 2131427466;
		public static final int layout7f0b008b = 2131427467;

		/**
		 * Private constructor, non-instantiable
		 */
		private Layout() {
		}
	}

	/**
	 * Mipmap
	 */
	public static final class Mipmap {

		/**
		 * Type byte 0x09: 0x7f090000 is 2131296256, and adding 8 gives 2131296264.
		 */
		public static final int mipmap7f090008 = 2131296264;

		/**
		 * Private constructor, non-instantiable
		 */
		private Mipmap() {
		}
	}

	/**
	 * Raw
	 */
	public static final class Raw {

		/**
		 * Type byte 0x0f: 0x7f0f0000 is 2131689472, and adding 0x34c (844) gives 2131690316.
		 */
		public static final int raw7f0f034c = 2131690316;

		/**
		 * Private constructor, non-instantiable
		 */
		private Raw() {
		}
	}

	/**
	 * String
	 */
	public static final class Str {

		/**
		 * Type byte 0x10: 0x7f100000 is 2131755008, and adding 0xf8 (248) gives 2131755256.
		 */
		public static final int string7f1000f8 = 2131755256;
		public static final int string7f1000f9 = 2131755257;
		public static final int string7f1000fb = 2131755259;
		public static final int string7f1000fe = 2131755262;
		public static final int string7f100100 = 2131755264;
		public static final int string7f100173 = 2131755379;
		public static final int string7f100174 = 2131755380;
		/**
		 * Like attr7f030060, this is assigned in the static block, so it is not a compile-time
		 * constant.
		 */
		public static final int string7f100177;

		static {
			string7f100177 = 2131755383;
		}

		/**
		 * Private constructor, non-instantiable
		 */
		private Str() {
		}
	}

	/**
	 * Styleable attribute arrays, named after their last entry, and the indices into them,
	 * named after the array and the entry they point at.
	 */
	public static final class Styleable {

		/**
		 * Array entries mix platform IDs (top byte 0x01, as in 16843173 = 0x010101a5) with the
		 * app's own IDs. Each index constant below names the entry it points at, so
		 * attrs7f030027_0101031f = 1 matches 16843551 = 0x0101031f in slot 1.
		 */
		public static final int[] attrs7f030027;
		public static final int attrs7f030027_010101a5 = 0;
		public static final int attrs7f030027_0101031f = 1;
		public static final int attrs7f030027_7f030027 = 2;

		/**
		 * Both the array and its two index constants are assigned in the static block, so none of
		 * them is a compile-time constant.
		 */
		public static final int[] attrs7f0300f9;
		public static final int attrs7f0300f9_7f03009e;
		public static final int attrs7f0300f9_7f0300f9;

		/**
		 * The literal 16842931 in slot 0 is 0x010100b3, which matches the index
		 * attrs7f0300a7_010100b3 = 0.
		 */
		public static final int[] attrs7f0300a7;
		public static final int attrs7f0300a7_010100b3;
		public static final int attrs7f0300a7_7f0300a2;
		public static final int attrs7f0300a7_7f0300a3;
		public static final int attrs7f0300a7_7f0300a4;
		public static final int attrs7f0300a7_7f0300a5;
		public static final int attrs7f0300a7_7f0300a6;
		public static final int attrs7f0300a7_7f0300a7;

		/**
		 * The six slots repeat Attr.attr7f030086 through Attr.attr7f03008b as literals, so
		 * changing a value in Attr needs the same change here.
		 */
		public static final int[] attrs7f03008b;
		public static final int attrs7f03008b_7f030086 = 0;
		public static final int attrs7f03008b_7f030087 = 1;
		public static final int attrs7f03008b_7f030088 = 2;
		public static final int attrs7f03008b_7f030089 = 3;
		public static final int attrs7f03008b_7f03008a = 4;
		public static final int attrs7f03008b_7f03008b = 5;

		/**
		 * Slots 0 to 4 hold platform IDs and slots 5 to 9 hold app IDs, so platform entries come
		 * first, in ascending order like every array in this class.
		 */
		public static final int[] attrs7f03012e;
		public static final int attrs7f03012e_01010532 = 0;
		public static final int attrs7f03012e_01010533 = 1;
		public static final int attrs7f03012e_0101053f = 2;
		public static final int attrs7f03012e_0101056f = 3;
		public static final int attrs7f03012e_01010570 = 4;
		public static final int attrs7f03012e_7f030084 = 5;
		public static final int attrs7f03012e_7f03008c = 6;
		public static final int attrs7f03012e_7f03008d = 7;
		public static final int attrs7f03012e_7f03008e = 8;
		public static final int attrs7f03012e_7f03012e = 9;

		/**
		 * Here both the array name and each index suffix use platform IDs; index 11 is the last
		 * slot, 16844051 = 0x01010513.
		 */
		public static final int[] attrs01010513;
		public static final int attrs01010513_0101019d = 0;
		public static final int attrs01010513_0101019e = 1;
		public static final int attrs01010513_010101a1 = 2;
		public static final int attrs01010513_010101a2 = 3;
		public static final int attrs01010513_010101a3 = 4;
		public static final int attrs01010513_010101a4 = 5;
		public static final int attrs01010513_01010201 = 6;
		public static final int attrs01010513_0101020b = 7;
		public static final int attrs01010513_01010510 = 8;
		public static final int attrs01010513_01010511 = 9;
		public static final int attrs01010513_01010512 = 10;
		public static final int attrs01010513_01010513 = 11;

		/**
		 * This array shares its slot 0 value 16843173 with attrs7f030027, so one attribute ID can
		 * appear in more than one array, at a different index in each.
		 */
		public static final int[] attrs01010514;
		public static final int attrs01010514_010101a5 = 0;
		public static final int attrs01010514_01010514 = 1;

		static {
			// The index assignments come before the array assignments, but nothing here reads an
			// array, so that order has no effect.
			attrs7f0300f9_7f03009e = 0;
			attrs7f0300f9_7f0300f9 = 1;
			attrs7f0300a7_010100b3 = 0;
			attrs7f0300a7_7f0300a2 = 1;
			attrs7f0300a7_7f0300a3 = 2;
			attrs7f0300a7_7f0300a4 = 3;
			attrs7f0300a7_7f0300a5 = 4;
			attrs7f0300a7_7f0300a6 = 5;
			attrs7f0300a7_7f0300a7 = 6;
			// Each array's length must cover its highest index constant; here there are three
			// slots for indices 0 to 2.
			attrs7f030027 = new int[] { 16843173, 16843551, 2130903079 };
			attrs7f0300f9 = new int[] { 2130903198, 2130903289 };
			// There are seven slots, matching the index constants 0 to 6 assigned just above.
			attrs7f0300a7 = new int[] { 16842931, 2130903202, 2130903203, 2130903204, 2130903205, 2130903206,
					2130903207 };
			// There are six slots for indices 0 to 5, and their values run consecutively from
			// 0x7f030086 to 0x7f03008b.
			attrs7f03008b = new int[] { 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179 };
			// There are ten slots for indices 0 to 9, and slot 9, 2130903342, equals
			// Attr.attr7f03012e.
			attrs7f03012e = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903172, 2130903180,
					2130903181, 2130903182, 2130903342 };
			// There are twelve slots for indices 0 to 11, all platform IDs.
			attrs01010513 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
					16843275, 16844048, 16844049, 16844050, 16844051 };
			// There are two slots for indices 0 and 1, where 16844052 is 0x01010514.
			attrs01010514 = new int[] { 16843173, 16844052 };
		}

		/**
		 * Private constructor, non-instantiable
		 */
		private Styleable() {
		}
	}
}
