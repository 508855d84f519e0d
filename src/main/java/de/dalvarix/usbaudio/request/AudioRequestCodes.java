/*
 * Holds short request code constants in three groups, with no state. ControlInfo and
 * FeatureUnitControl extend it, so they can use the codes unqualified, and the short type matches
 * the request parameters of NativeInterface's control transfers.
 */
package de.dalvarix.usbaudio.request;

public abstract class AudioRequestCodes {

    /* Interface request codes */
    public static final short SET_CUR_INTERFACE = (short) 0x21;
    public static final short GET_CUR_INTERFACE = (short) 0xA1;
    public static final short SET_MIN_INTERFACE = (short) 0x22;
    public static final short GET_MIN_INTERFACE = (short) 0xA2;

    /* Endpoint request codes */
    public static final short SET_CUR_ENDPOINT = (short) 0x01;
    public static final short SET_MIN_ENDPOINT = (short) 0x02;

    /* Parameter block request codes */
    public static final short SET_CUR = (short) 0x01;
    /**
     * Each GET code equals its SET partner plus 0x80, e.g. SET_MIN 0x02 and GET_MIN 0x82; the
     * interface pair 0x21 and 0xA1 follows the same pattern.
     */
    public static final short GET_CUR = (short) 0x81;
    public static final short SET_MIN = (short) 0x02;
    public static final short GET_MIN = (short) 0x82;
    public static final short SET_MAX = (short) 0x03;
    public static final short GET_MAX = (short) 0x83;
    public static final short SET_RES = (short) 0x04;
    public static final short GET_RES = (short) 0x84;

}
