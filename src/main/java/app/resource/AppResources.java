/*
 * Groups fixed int identifiers into nested holder classes, one per kind (attributes, booleans,
 * colors, dimensions, drawables, integers, layouts, menus, strings, styleables). Each holder is
 * final with a private constructor, so only its static fields are used. Every scalar field is a
 * static final int with a constant initializer, so javac copies its value into each class that
 * reads it, and a changed number reaches those classes only when they are recompiled. StyleableIds
 * adds int arrays built from literal copies of some AttrIds values, together with runs of small
 * constants whose lengths match those arrays.
 */
package app.resource;

public final class AppResources {
  /**
   * Private, so this class is never instantiated; each nested holder repeats the same pattern with
   * its own private constructor.
   */
  private AppResources() {}

  /**
   * Values rise in declaration order. The arrays in StyleableIds repeat several of these numbers
   * as literals rather than naming the fields, so a change here does not carry over to them.
   */
  public static final class AttrIds {
    /**
     * Same number as the last entry of StyleableIds.styleableAttrsA.
     */
    public static final int attrIdA = 2130903079;

    /**
     * attrIdB, like attrIdI to attrIdL, reappears in the last five entries of
     * StyleableIds.styleableAttrsL.
     */
    public static final int attrIdB = 2130903172;

    /**
     * attrIdC through attrIdH are six consecutive numbers, 2130903174 to 2130903179, and form the
     * whole of StyleableIds.styleableAttrsE in this order.
     */
    public static final int attrIdC = 2130903174;

    public static final int attrIdD = 2130903175;

    public static final int attrIdE = 2130903176;

    public static final int attrIdF = 2130903177;

    public static final int attrIdG = 2130903178;

    public static final int attrIdH = 2130903179;

    public static final int attrIdI = 2130903180;

    public static final int attrIdJ = 2130903181;

    public static final int attrIdK = 2130903182;

    public static final int attrIdL = 2130903342;

    private AttrIds() {}
  }

  public static final class BoolIds {
    public static final int boolIdA = 2131034189;

    public static final int boolIdB = 2131034190;

    public static final int boolIdC = 2131034205;

    public static final int boolIdD = 2131034207;

    private BoolIds() {}
  }

  /**
   * Two contiguous runs: colorIdA to colorIdG covers seven numbers ending at 2131099734, and
   * colorIdH to colorIdV covers fifteen starting at 2131099774.
   */
  public static final class ColorIds {
    public static final int colorIdA = 2131099728;

    public static final int colorIdB = 2131099729;

    public static final int colorIdC = 2131099730;

    public static final int colorIdD = 2131099731;

    public static final int colorIdE = 2131099732;

    public static final int colorIdF = 2131099733;

    public static final int colorIdG = 2131099734;

    public static final int colorIdH = 2131099774;

    public static final int colorIdI = 2131099775;

    public static final int colorIdJ = 2131099776;

    public static final int colorIdK = 2131099777;

    public static final int colorIdL = 2131099778;

    public static final int colorIdM = 2131099779;

    public static final int colorIdN = 2131099780;

    public static final int colorIdO = 2131099781;

    public static final int colorIdP = 2131099782;

    public static final int colorIdQ = 2131099783;

    public static final int colorIdR = 2131099784;

    public static final int colorIdS = 2131099785;

    public static final int colorIdT = 2131099786;

    public static final int colorIdU = 2131099787;

    public static final int colorIdV = 2131099788;

    private ColorIds() {}
  }

  /**
   * Twelve consecutive numbers, 2131165554 for dimenIdA up to 2131165565 for dimenIdL, with no
   * gaps.
   */
  public static final class DimenIds {
    public static final int dimenIdA = 2131165554;

    public static final int dimenIdB = 2131165555;

    public static final int dimenIdC = 2131165556;

    public static final int dimenIdD = 2131165557;

    public static final int dimenIdE = 2131165558;

    public static final int dimenIdF = 2131165559;

    public static final int dimenIdG = 2131165560;

    public static final int dimenIdH = 2131165561;

    public static final int dimenIdI = 2131165562;

    public static final int dimenIdJ = 2131165563;

    public static final int dimenIdK = 2131165564;

    public static final int dimenIdL = 2131165565;

    private DimenIds() {}
  }

  /**
   * Ascending with gaps; after drawableIdZ the naming continues with drawableIdBigA and
   * drawableIdBigB, which are not consecutive either (2131231620 and 2131231622).
   */
  public static final class DrawableIds {
    public static final int drawableIdA = 2131230784;

    public static final int drawableIdB = 2131230786;

    public static final int drawableIdC = 2131230787;

    public static final int drawableIdD = 2131230797;

    public static final int drawableIdE = 2131230798;

    public static final int drawableIdF = 2131230810;

    public static final int drawableIdG = 2131230828;

    public static final int drawableIdH = 2131230861;

    public static final int drawableIdI = 2131230953;

    public static final int drawableIdJ = 2131230978;

    public static final int drawableIdK = 2131230979;

    public static final int drawableIdL = 2131230996;

    public static final int drawableIdM = 2131231009;

    public static final int drawableIdN = 2131231024;

    public static final int drawableIdO = 2131231025;

    public static final int drawableIdP = 2131231284;

    public static final int drawableIdQ = 2131231285;

    public static final int drawableIdR = 2131231286;

    public static final int drawableIdS = 2131231287;

    public static final int drawableIdT = 2131231486;

    public static final int drawableIdU = 2131231487;

    public static final int drawableIdV = 2131231603;

    public static final int drawableIdW = 2131231604;

    public static final int drawableIdX = 2131231605;

    public static final int drawableIdY = 2131231606;

    public static final int drawableIdZ = 2131231607;

    public static final int drawableIdBigA = 2131231620;

    public static final int drawableIdBigB = 2131231622;

    private DrawableIds() {}
  }

  public static final class IntegerIds {
    public static final int integerIdA = 2131296264;

    private IntegerIds() {}
  }

  public static final class LayoutIds {
    public static final int layoutIdA = 2131427453;

    public static final int layoutIdB = 2131427454;

    public static final int layoutIdC = 2131427461;

    public static final int layoutIdD = 2131427462;

    public static final int layoutIdE = 2131427466;

    public static final int layoutIdF = 2131427467;

    private LayoutIds() {}
  }

  public static final class MenuIds {
    public static final int menuIdA = 2131690316;

    private MenuIds() {}
  }

  /**
   * Ascending but not contiguous: only stringIdA/stringIdB and stringIdF/stringIdG are adjacent
   * numbers.
   */
  public static final class StringIds {
    public static final int stringIdA = 2131755256;

    public static final int stringIdB = 2131755257;

    public static final int stringIdC = 2131755259;

    public static final int stringIdD = 2131755262;

    public static final int stringIdE = 2131755264;

    public static final int stringIdF = 2131755379;

    public static final int stringIdG = 2131755380;

    private StringIds() {}
  }

  /**
   * Int arrays sit beside runs of constants counting up from 0, and each run is as long as one
   * array. Six values (styleableModeF to K) go with styleableAttrsE, ten (M to V) with
   * styleableAttrsL, and twelve (B, C, D, then styleableIdBigA to BigI) with styleableAttrsW.
   * Three (styleableKindX to Z) go with styleableAttrsA and two (styleableIdBigK, BigL) with
   * styleableAttrsBigJ.
   */
  public static final class StyleableIds {
    public static final int styleableModeF = 0;

    public static final int styleableModeG = 1;

    public static final int styleableModeH = 2;

    public static final int styleableModeI = 3;

    public static final int styleableModeJ = 4;

    public static final int styleableModeK = 5;

    /**
     * Literal copies of attrIdC to attrIdH in order. Being an array, it is not inlined into
     * callers, which all share this one object.
     */
    public static final int[] styleableAttrsE = new int[] { 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179 };

    public static final int styleableModeM = 0;

    public static final int styleableModeN = 1;

    public static final int styleableModeO = 2;

    public static final int styleableModeP = 3;

    public static final int styleableModeQ = 4;

    public static final int styleableModeR = 5;

    public static final int styleableModeS = 6;

    public static final int styleableModeT = 7;

    public static final int styleableModeU = 8;

    public static final int styleableModeV = 9;

    /**
     * Starts again at 0 and runs through styleableIdBigI at 11 despite the change of naming,
     * giving twelve positions.
     */
    public static final int styleableModeB = 0;

    public static final int styleableModeC = 1;

    public static final int styleableModeD = 2;

    public static final int styleableIdBigA = 3;

    public static final int styleableIdBigB = 4;

    public static final int styleableIdBigC = 5;

    public static final int styleableIdBigD = 6;

    public static final int styleableIdBigE = 7;

    public static final int styleableIdBigF = 8;

    public static final int styleableIdBigG = 9;

    public static final int styleableIdBigH = 10;

    public static final int styleableIdBigI = 11;

    /**
     * The first five entries are numbers below the AttrIds range; the last five repeat attrIdB,
     * attrIdI, attrIdJ, attrIdK and attrIdL in that order.
     */
    public static final int[] styleableAttrsL = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903172, 2130903180, 2130903181, 2130903182, 2130903342 };

    /**
     * Twelve entries, none of them also declared in AttrIds.
     */
    public static final int[] styleableAttrsW = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static final int[] styleableAttrsA = new int[] { 16843173, 16843551, 2130903079 };

    /**
     * Its first entry, 16843173, is also the first entry of styleableAttrsA.
     */
    public static final int[] styleableAttrsBigJ = new int[] { 16843173, 16844052 };

    public static final int styleableKindX = 0;

    public static final int styleableKindY = 1;

    public static final int styleableKindZ = 2;

    public static final int styleableIdBigK = 0;

    public static final int styleableIdBigL = 1;

    private StyleableIds() {}
  }
}
