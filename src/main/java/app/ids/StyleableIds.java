/*
 * Holds index constants and integer arrays as shared static data for other code to read; nothing
 * in this class reads them itself.
 */
package app.ids;

public final class StyleableIds {
    /**
     * The first three indexes run from 0 to 2 and the alt pair from 0 to 1; nothing in this class
     * ties them to a particular array.
     */
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;
    public static final int altFirstIndex = 0;
    public static final int altSecondIndex = 1;
    /**
     * Each array lists its values in ascending order; attrsPair repeats two values of attrsBar,
     * and attrsGroup starts with the first value of attrsSet.
     */
    public static final int[] attrsSet = {16843173, 16843551, 16844359, 2130968639, 2130968971};
    public static final int[] attrsRound = {2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794};
    public static final int[] attrsList = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968786, 2130968795, 2130968796, 2130968797, 2130969162};
    public static final int[] attrsBar = {16842755, 16842960, 16842961};
    public static final int[] attrsPair = {16842755, 16842961};
    public static final int[] attrsFrame = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsGroup = {16843173, 16844052};
}
