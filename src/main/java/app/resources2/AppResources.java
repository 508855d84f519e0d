/*
 * Lays out the same ten holder classes of int constants as AltResources, using private
 * constructors and static access, but with fewer entries. Every value here also appears in
 * AltResources, often under a different letter. For example, Attr.b here holds the value that
 * AltResources names Attr.c.
 */
package app.resources2;

public final class AppResources {
    /**
     * The only constructor is private, so the class serves as a static namespace and cannot be
     * instantiated.
     */
    private AppResources() { }

    /**
     * These twelve values are a subset of AltResources.Attr, but the letters are reassigned in
     * ascending value order. Code that swaps one class for the other with the same letter would
     * therefore read a different value.
     */
    public static final class Attr {
        private Attr() { }
        public static final int a = 0x7f030027;
        public static final int b = 0x7f030084;
        public static final int c = 0x7f030086;
        public static final int d = 0x7f030087;
        public static final int e = 0x7f030088;
        public static final int f = 0x7f030089;
        public static final int g = 0x7f03008a;
        public static final int h = 0x7f03008b;
        public static final int i = 0x7f03008c;
        public static final int j = 0x7f03008d;
        public static final int k = 0x7f03008e;
        public static final int l = 0x7f03012e;
    }

    /**
     * The four values a through d are the same as AltResources.Bool a, b, e and g.
     */
    public static final class Bool {
        private Bool() { }
        public static final int a = 0x7f05004d;
        public static final int b = 0x7f05004e;
        public static final int c = 0x7f05005d;
        public static final int d = 0x7f05005f;
    }

    /**
     * These match AltResources.Color2 a through v letter for letter, with two consecutive runs: a
     * through g and h through v.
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
    }

    /**
     * All twelve consecutive values have the same letters and values as AltResources.Dimen.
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
     * There are twenty-eight constants, a through z followed by A and B. Their letters are shifted
     * against AltResources.Drawable2, so a here is b there.
     */
    public static final class Drawable2 {
        private Drawable2() { }
        public static final int a = 0x7f080040;
        public static final int b = 0x7f080042;
        public static final int c = 0x7f080043;
        public static final int d = 0x7f08004d;
        public static final int e = 0x7f08004e;
        public static final int f = 0x7f08005a;
        public static final int g = 0x7f08006c;
        public static final int h = 0x7f08008d;
        public static final int i = 0x7f0800e9;
        public static final int j = 0x7f080102;
        public static final int k = 0x7f080103;
        public static final int l = 0x7f080114;
        public static final int m = 0x7f080121;
        public static final int n = 0x7f080130;
        public static final int o = 0x7f080131;
        public static final int p = 0x7f080234;
        public static final int q = 0x7f080235;
        public static final int r = 0x7f080236;
        public static final int s = 0x7f080237;
        public static final int t = 0x7f0802fe;
        public static final int u = 0x7f0802ff;
        public static final int v = 0x7f080373;
        public static final int w = 0x7f080374;
        public static final int x = 0x7f080375;
        public static final int y = 0x7f080376;
        public static final int z = 0x7f080377;
        public static final int A = 0x7f080384;
        public static final int B = 0x7f080386;
    }

    public static final class Id {
        private Id() { }
        public static final int a = 0x7f090008;
    }

    /**
     * The six values are not consecutive. They are AltResources.Layout a, b, i, j, n and o,
     * renamed a through f.
     */
    public static final class Layout {
        private Layout() { }
        public static final int a = 0x7f0b007d;
        public static final int b = 0x7f0b007e;
        public static final int c = 0x7f0b0085;
        public static final int d = 0x7f0b0086;
        public static final int e = 0x7f0b008a;
        public static final int f = 0x7f0b008b;
    }

    public static final class Mipmap {
        private Mipmap() { }
        public static final int a = 0x7f0f034c;
    }

    /**
     * These seven values are renamed a through g in ascending order.
     */
    public static final class Str {
        private Str() { }
        public static final int a = 0x7f1000f8;
        public static final int b = 0x7f1000f9;
        public static final int c = 0x7f1000fb;
        public static final int d = 0x7f1000fe;
        public static final int e = 0x7f100100;
        public static final int f = 0x7f100173;
        public static final int g = 0x7f100174;
    }

    /**
     * Unlike in AltResources, each array here comes first and is followed directly by its run of
     * positions counting from 0.
     */
    public static final class Styleable {
        private Styleable() { }
        public static final int[] a = { 0x010101a5, 0x0101031f, 0x7f030027 };
        public static final int b = 0x00000000;
        public static final int c = 0x00000001;
        public static final int d = 0x00000002;
        /**
         * This array holds the same six entries as AltResources.Styleable.p, and f through k give
         * its positions 0 to 5.
         */
        public static final int[] e = { 0x7f030086, 0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b };
        public static final int f = 0x00000000;
        public static final int g = 0x00000001;
        public static final int h = 0x00000002;
        public static final int i = 0x00000003;
        public static final int j = 0x00000004;
        public static final int k = 0x00000005;
        /**
         * Here m through v hold 0 to 9. Position r = 5 selects the entry that this class names
         * Attr.b.
         */
        public static final int[] l = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f030084, 0x7f03008c, 0x7f03008d, 0x7f03008e, 0x7f03012e };
        public static final int m = 0x00000000;
        public static final int n = 0x00000001;
        public static final int o = 0x00000002;
        public static final int p = 0x00000003;
        public static final int q = 0x00000004;
        public static final int r = 0x00000005;
        public static final int s = 0x00000006;
        public static final int t = 0x00000007;
        public static final int u = 0x00000008;
        public static final int v = 0x00000009;
        /**
         * This array has twelve entries, with positions x, y, z and then A through I. That makes I
         * = 11 the last position, so w[I] is the final entry.
         */
        public static final int[] w = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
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
        public static final int H = 0x0000000a;
        public static final int I = 0x0000000b;
        /**
         * This array has two entries, and K and L, which follow it, hold its positions 0 and 1.
         */
        public static final int[] J = { 0x010101a5, 0x01010514 };
        public static final int K = 0x00000000;
        public static final int L = 0x00000001;
    }
}
