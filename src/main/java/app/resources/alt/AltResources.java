/*
 * Holds only named int constants, grouped by kind into ten nested static classes that are reached
 * by qualified name, for example AltResources.Dimen.a. There are no methods and no state that
 * changes. Each holder class has a private constructor, so nothing here is ever instantiated. Most
 * of the classes are flat lists of values. Styleable is different: it pairs int arrays with runs
 * of small constants that count from zero, so that each array comes with one position constant for
 * each of its entries.
 */
package app.resources.alt;

public final class AltResources {
    /**
     * A private constructor is the only constructor, so the class cannot be created from outside
     * and its members are used only statically.
     */
    private AltResources() { }

    /**
     * The letters follow ascending value order, but the values have gaps, such as the jump from a
     * to b. Most Attr values reappear as entries of Styleable arrays: a is in Styleable.a, m and t
     * are in Styleable.e, n through s are in Styleable.h, d through i are in Styleable.p, and c,
     * j, k, l and u are in Styleable.w. Only b appears in none of them.
     */
    public static final class Attr {
        private Attr() { }
        /**
         * These are compile-time constant ints, so Java copies their values into every class that
         * reads them when that class is compiled. Changing a value here therefore needs those
         * users to be recompiled as well.
         */
        public static final int a = 0x7f030027;
        public static final int b = 0x7f030060;
        public static final int c = 0x7f030084;
        public static final int d = 0x7f030086;
        public static final int e = 0x7f030087;
        public static final int f = 0x7f030088;
        public static final int g = 0x7f030089;
        public static final int h = 0x7f03008a;
        public static final int i = 0x7f03008b;
        public static final int j = 0x7f03008c;
        public static final int k = 0x7f03008d;
        public static final int l = 0x7f03008e;
        public static final int m = 0x7f03009e;
        public static final int n = 0x7f0300a2;
        public static final int o = 0x7f0300a3;
        public static final int p = 0x7f0300a4;
        public static final int q = 0x7f0300a5;
        public static final int r = 0x7f0300a6;
        public static final int s = 0x7f0300a7;
        public static final int t = 0x7f0300f9;
        public static final int u = 0x7f03012e;
    }

    /**
     * The seven values have gaps between them. Only a, b, e and g also occur in AppResources.Bool,
     * and there they are renamed a through d.
     */
    public static final class Bool {
        private Bool() { }
        public static final int a = 0x7f05004d;
        public static final int b = 0x7f05004e;
        public static final int c = 0x7f05004f;
        public static final int d = 0x7f050056;
        public static final int e = 0x7f05005d;
        public static final int f = 0x7f05005e;
        public static final int g = 0x7f05005f;
    }

    /**
     * The values form three consecutive runs: a through g, h through v, and w through z.
     * AppResources.Color2 repeats a through v under the same letters.
     */
    public static final class Color2 {
        private Color2() { }
        public static final int a = 0x7f060050;
        public static final int b = 0x7f060051;
        public static final int c = 0x7f060052;
        public static final int d = 0x7f060053;
        public static final int e = 0x7f060054;
        public static final int f = 0x7f060055;
        public static final int g = 0x7f060056;
        public static final int h = 0x7f06007e;
        public static final int i = 0x7f06007f;
        public static final int j = 0x7f060080;
        public static final int k = 0x7f060081;
        public static final int l = 0x7f060082;
        public static final int m = 0x7f060083;
        public static final int n = 0x7f060084;
        public static final int o = 0x7f060085;
        public static final int p = 0x7f060086;
        public static final int q = 0x7f060087;
        public static final int r = 0x7f060088;
        public static final int s = 0x7f060089;
        public static final int t = 0x7f06008a;
        public static final int u = 0x7f06008b;
        public static final int v = 0x7f06008c;
        public static final int w = 0x7f0600a0;
        public static final int x = 0x7f0600a1;
        public static final int y = 0x7f0600a2;
        public static final int z = 0x7f0600a3;
    }

    /**
     * The twelve values are consecutive, and they match AppResources.Dimen letter for letter.
     */
    public static final class Dimen {
        private Dimen() { }
        public static final int a = 0x7f070172;
        public static final int b = 0x7f070173;
        public static final int c = 0x7f070174;
        public static final int d = 0x7f070175;
        public static final int e = 0x7f070176;
        public static final int f = 0x7f070177;
        public static final int g = 0x7f070178;
        public static final int h = 0x7f070179;
        public static final int i = 0x7f07017a;
        public static final int j = 0x7f07017b;
        public static final int k = 0x7f07017c;
        public static final int l = 0x7f07017d;
    }

    /**
     * The lower-case letters run out after z, so naming continues with A through N, which gives
     * forty constants in ascending value order.
     */
    public static final class Drawable2 {
        private Drawable2() { }
        public static final int a = 0x7f080038;
        public static final int b = 0x7f080040;
        public static final int c = 0x7f080042;
        public static final int d = 0x7f080043;
        public static final int e = 0x7f08004d;
        public static final int f = 0x7f08004e;
        public static final int g = 0x7f08005a;
        public static final int h = 0x7f08006c;
        public static final int i = 0x7f08006d;
        public static final int j = 0x7f08007c;
        public static final int k = 0x7f08008d;
        public static final int l = 0x7f0800c1;
        public static final int m = 0x7f0800c2;
        public static final int n = 0x7f0800e9;
        public static final int o = 0x7f080102;
        public static final int p = 0x7f080103;
        public static final int q = 0x7f080114;
        public static final int r = 0x7f080121;
        public static final int s = 0x7f080124;
        public static final int t = 0x7f080130;
        public static final int u = 0x7f080131;
        public static final int v = 0x7f08017f;
        public static final int w = 0x7f080233;
        public static final int x = 0x7f080234;
        public static final int y = 0x7f080235;
        public static final int z = 0x7f080236;
        public static final int A = 0x7f080237;
        public static final int B = 0x7f0802fd;
        public static final int C = 0x7f0802fe;
        public static final int D = 0x7f0802ff;
        public static final int E = 0x7f08036d;
        public static final int F = 0x7f08036e;
        public static final int G = 0x7f080373;
        public static final int H = 0x7f080374;
        public static final int I = 0x7f080375;
        public static final int J = 0x7f080376;
        public static final int K = 0x7f080377;
        public static final int L = 0x7f080384;
        public static final int M = 0x7f080386;
        public static final int N = 0x7f080389;
    }

    /**
     * Of these two, only b also occurs in AppResources, where it is named Id.a.
     */
    public static final class Id {
        private Id() { }
        public static final int a = 0x7f090002;
        public static final int b = 0x7f090008;
    }

    /**
     * The fifteen values, a through o, are consecutive.
     */
    public static final class Layout {
        private Layout() { }
        public static final int a = 0x7f0b007d;
        public static final int b = 0x7f0b007e;
        public static final int c = 0x7f0b007f;
        public static final int d = 0x7f0b0080;
        public static final int e = 0x7f0b0081;
        public static final int f = 0x7f0b0082;
        public static final int g = 0x7f0b0083;
        public static final int h = 0x7f0b0084;
        public static final int i = 0x7f0b0085;
        public static final int j = 0x7f0b0086;
        public static final int k = 0x7f0b0087;
        public static final int l = 0x7f0b0088;
        public static final int m = 0x7f0b0089;
        public static final int n = 0x7f0b008a;
        public static final int o = 0x7f0b008b;
    }

    /**
     * The single value is the same as AppResources.Mipmap.a.
     */
    public static final class Mipmap {
        private Mipmap() { }
        public static final int a = 0x7f0f034c;
    }

    /**
     * The values a through j are consecutive, and k, l and m follow after a gap.
     */
    public static final class Str {
        private Str() { }
        public static final int a = 0x7f1000f8;
        public static final int b = 0x7f1000f9;
        public static final int c = 0x7f1000fa;
        public static final int d = 0x7f1000fb;
        public static final int e = 0x7f1000fc;
        public static final int f = 0x7f1000fd;
        public static final int g = 0x7f1000fe;
        public static final int h = 0x7f1000ff;
        public static final int i = 0x7f100100;
        public static final int j = 0x7f100101;
        public static final int k = 0x7f100173;
        public static final int l = 0x7f100174;
        public static final int m = 0x7f100177;
    }

    /**
     * Each array has a run of constants from 0 up to its length minus one. For example, h has
     * seven entries and i through o hold 0 to 6, so h[n] is h[5], which is Attr.r. The same letter
     * means different things in different holder classes, because Styleable.n is 5 while Attr.n is
     * an unrelated value.
     */
    public static final class Styleable {
        private Styleable() { }
        public static final int I = 0x00000000;
        public static final int J = 0x00000001;
        public static final int K = 0x00000002;
        public static final int L = 0x00000003;
        public static final int M = 0x00000004;
        public static final int N = 0x00000005;
        public static final int O = 0x00000006;
        public static final int P = 0x00000007;
        public static final int Q = 0x00000008;
        public static final int R = 0x00000009;
        public static final int S = 0x0000000a;
        public static final int T = 0x0000000b;
        /**
         * This array has two entries, and V and W, which follow it, hold its positions 0 and 1.
         */
        public static final int[] U = { 0x010101a5, 0x01010514 };
        public static final int V = 0x00000000;
        public static final int W = 0x00000001;
        /**
         * Every array in this class keeps its entries in ascending numeric order. Inserting a
         * value into the middle of an array shifts every later entry by one, so the position
         * constants after that point would have to change with it.
         */
        public static final int[] a = { 0x010101a5, 0x0101031f, 0x7f030027 };
        public static final int b = 0x00000000;
        public static final int c = 0x00000001;
        public static final int d = 0x00000002;
        public static final int[] e = { 0x7f03009e, 0x7f0300f9 };
        public static final int f = 0x00000000;
        public static final int g = 0x00000001;
        public static final int[] h = { 0x010100b3, 0x7f0300a2, 0x7f0300a3, 0x7f0300a4, 0x7f0300a5, 0x7f0300a6, 0x7f0300a7 };
        public static final int i = 0x00000000;
        public static final int j = 0x00000001;
        public static final int k = 0x00000002;
        public static final int l = 0x00000003;
        public static final int m = 0x00000004;
        public static final int n = 0x00000005;
        public static final int o = 0x00000006;
        public static final int[] p = { 0x7f030086, 0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b };
        public static final int q = 0x00000000;
        public static final int r = 0x00000001;
        public static final int s = 0x00000002;
        public static final int t = 0x00000003;
        public static final int u = 0x00000004;
        public static final int v = 0x00000005;
        /**
         * Here x through G hold 0 to 9. The sixth entry, at position C = 5, is Attr.c.
         */
        public static final int[] w = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f030084, 0x7f03008c, 0x7f03008d, 0x7f03008e, 0x7f03012e };
        public static final int x = 0x00000000;
        public static final int y = 0x00000001;
        public static final int z = 0x00000002;
        public static final int A = 0x00000003;
        public static final int B = 0x00000004;
        public static final int C = 0x00000005;
        public static final int D = 0x00000006;
        public static final int E = 0x00000007;
        public static final int F = 0x00000008;
        public static final int G = 0x00000009;
        public static final int[] H = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
    }
}
