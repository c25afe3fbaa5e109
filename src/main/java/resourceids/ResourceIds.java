/*
 * Holds fixed tables of integer ids: public final int arrays filled once in the static block, plus
 * int constants whose values are positions inside those arrays. A reader uses an Index constant to
 * pick one entry out of its array, so each constant is correct only while that array keeps the
 * same entries in the same order. The arrays are assigned in the static initializer ahead of their
 * declarations at the end of the class, which Java allows for plain assignments, and each final
 * array must be assigned there exactly once. Nothing else in the class reads or changes them.
 */
package resourceids;

// Attribute id sets and the positions of single attributes inside them
public final class ResourceIds {
	/**
	 * These are compile-time constants, so Java copies their values into the code that uses them,
	 * and every caller must be recompiled after a change. primaryAppAttrs has 29 entries, so 28 is
	 * its last slot; positions 4, 5, 6, 8, 11, 16, 18, 19, 21, 23 and 24 have no constant.
	 */
	public static final int primaryAppAttrsIndex0 = 0;
	public static final int primaryAppAttrsIndex1 = 1;
	public static final int primaryAppAttrsIndex2 = 2;
	public static final int primaryAppAttrsIndex3 = 3;
	public static final int primaryAppAttrsIndex7 = 7;
	public static final int primaryAppAttrsIndex9 = 9;
	public static final int primaryAppAttrsIndex10 = 10;
	public static final int primaryAppAttrsIndex12 = 12;
	public static final int primaryAppAttrsIndex13 = 13;
	public static final int primaryAppAttrsIndex14 = 14;
	public static final int primaryAppAttrsIndex15 = 15;
	public static final int primaryAppAttrsIndex17 = 17;
	public static final int primaryAppAttrsIndex20 = 20;
	public static final int primaryAppAttrsIndex22 = 22;
	public static final int primaryAppAttrsIndex25 = 25;
	public static final int primaryAppAttrsIndex26 = 26;
	public static final int primaryAppAttrsIndex27 = 27;
	public static final int primaryAppAttrsIndex28 = 28;
	/**
	 * layoutGravityAttrs and minWidthAttrs each hold a single id, so 0 is the only valid position
	 * in either.
	 */
	public static final int layoutGravityAttrsIndex0 = 0;
	public static final int minWidthAttrsIndex0 = 0;
	/**
	 * secondaryAppAttrs has six entries, and position 1 has no constant. Its ids overlap
	 * primaryAppAttrs at other positions, for example 2130968826 sits at 26 there and at 4 here,
	 * so a constant for one array can't be reused for the other.
	 */
	public static final int secondaryAppAttrsIndex0 = 0;
	public static final int secondaryAppAttrsIndex2 = 2;
	public static final int secondaryAppAttrsIndex3 = 3;
	public static final int secondaryAppAttrsIndex4 = 4;
	public static final int secondaryAppAttrsIndex5 = 5;
	/**
	 * Covers all eight positions of layoutAttrs, 0 through 7.
	 */
	public static final int layoutAttrsIndex0 = 0;
	public static final int layoutAttrsIndex1 = 1;
	public static final int layoutAttrsIndex2 = 2;
	public static final int layoutAttrsIndex3 = 3;
	public static final int layoutAttrsIndex4 = 4;
	public static final int layoutAttrsIndex5 = 5;
	public static final int layoutAttrsIndex6 = 6;
	public static final int layoutAttrsIndex7 = 7;
	/**
	 * srcAttrs has four entries; position 0 has no constant, so these cover 1 to 3.
	 */
	public static final int srcAttrsIndex1 = 1;
	public static final int srcAttrsIndex2 = 2;
	public static final int srcAttrsIndex3 = 3;
	/**
	 * All four positions of thumbAttrs.
	 */
	public static final int thumbAttrsIndex0 = 0;
	public static final int thumbAttrsIndex1 = 1;
	public static final int thumbAttrsIndex2 = 2;
	public static final int thumbAttrsIndex3 = 3;
	/**
	 * All seven positions of drawableAttrs. Its first id, 16842804, also opens
	 * textAppearanceAttrs, so index 0 of both arrays reads the same id.
	 */
	public static final int drawableAttrsIndex0 = 0;
	public static final int drawableAttrsIndex1 = 1;
	public static final int drawableAttrsIndex2 = 2;
	public static final int drawableAttrsIndex3 = 3;
	public static final int drawableAttrsIndex4 = 4;
	public static final int drawableAttrsIndex5 = 5;
	public static final int drawableAttrsIndex6 = 6;
	/**
	 * textAppearanceAttrs has 22 entries; these cover 1 to 15, 18 and 19, leaving 0, 16, 17, 20
	 * and 21 without a constant.
	 */
	public static final int textAppearanceAttrsIndex1 = 1;
	public static final int textAppearanceAttrsIndex2 = 2;
	public static final int textAppearanceAttrsIndex3 = 3;
	public static final int textAppearanceAttrsIndex4 = 4;
	public static final int textAppearanceAttrsIndex5 = 5;
	public static final int textAppearanceAttrsIndex6 = 6;
	public static final int textAppearanceAttrsIndex7 = 7;
	public static final int textAppearanceAttrsIndex8 = 8;
	public static final int textAppearanceAttrsIndex9 = 9;
	public static final int textAppearanceAttrsIndex10 = 10;
	public static final int textAppearanceAttrsIndex11 = 11;
	public static final int textAppearanceAttrsIndex12 = 12;
	public static final int textAppearanceAttrsIndex13 = 13;
	public static final int textAppearanceAttrsIndex14 = 14;
	public static final int textAppearanceAttrsIndex15 = 15;
	public static final int textAppearanceAttrsIndex18 = 18;
	public static final int textAppearanceAttrsIndex19 = 19;
	/**
	 * windowAttrs has 127 entries, so 126 is its last slot. Only 0, 1, 86 and 116 to 126 are
	 * named, and inserting an id before any of them would move them all.
	 */
	public static final int windowAttrsIndex0 = 0;
	public static final int windowAttrsIndex1 = 1;
	public static final int windowAttrsIndex86 = 86;
	public static final int windowAttrsIndex116 = 116;
	public static final int windowAttrsIndex117 = 117;
	public static final int windowAttrsIndex118 = 118;
	public static final int windowAttrsIndex119 = 119;
	public static final int windowAttrsIndex120 = 120;
	public static final int windowAttrsIndex121 = 121;
	public static final int windowAttrsIndex122 = 122;
	public static final int windowAttrsIndex123 = 123;
	public static final int windowAttrsIndex124 = 124;
	public static final int windowAttrsIndex125 = 125;
	public static final int windowAttrsIndex126 = 126;
	/**
	 * singleAppAttr holds one id, so 0 is its only position.
	 */
	public static final int singleAppAttrIndex0 = 0;
	/**
	 * All four positions of checkMarkAttrs.
	 */
	public static final int checkMarkAttrsIndex0 = 0;
	public static final int checkMarkAttrsIndex1 = 1;
	public static final int checkMarkAttrsIndex2 = 2;
	public static final int checkMarkAttrsIndex3 = 3;
	/**
	 * All four positions of buttonAttrs; appAttrOctet, with eight entries, has no position
	 * constants.
	 */
	public static final int buttonAttrsIndex0 = 0;
	public static final int buttonAttrsIndex1 = 1;
	public static final int buttonAttrsIndex2 = 2;
	public static final int buttonAttrsIndex3 = 3;
	/**
	 * All nine positions of orientationAttrs, 0 through 8; layoutWeightAttrs has no constants.
	 */
	public static final int orientationAttrsIndex0 = 0;
	public static final int orientationAttrsIndex1 = 1;
	public static final int orientationAttrsIndex2 = 2;
	public static final int orientationAttrsIndex3 = 3;
	public static final int orientationAttrsIndex4 = 4;
	public static final int orientationAttrsIndex5 = 5;
	public static final int orientationAttrsIndex6 = 6;
	public static final int orientationAttrsIndex7 = 7;
	public static final int orientationAttrsIndex8 = 8;
	/**
	 * Both positions of the two-entry dropDownOffsetAttrs.
	 */
	public static final int dropDownOffsetAttrsIndex0 = 0;
	public static final int dropDownOffsetAttrsIndex1 = 1;
	/**
	 * All six positions of menuCategoryAttrs. Several of its ids recur in titleAttrs at other
	 * positions; 16842960, for example, is at 1 here and at 2 there.
	 */
	public static final int menuCategoryAttrsIndex0 = 0;
	public static final int menuCategoryAttrsIndex1 = 1;
	public static final int menuCategoryAttrsIndex2 = 2;
	public static final int menuCategoryAttrsIndex3 = 3;
	public static final int menuCategoryAttrsIndex4 = 4;
	public static final int menuCategoryAttrsIndex5 = 5;
	/**
	 * All 23 positions of titleAttrs, 0 through 22.
	 */
	public static final int titleAttrsIndex0 = 0;
	public static final int titleAttrsIndex1 = 1;
	public static final int titleAttrsIndex2 = 2;
	public static final int titleAttrsIndex3 = 3;
	public static final int titleAttrsIndex4 = 4;
	public static final int titleAttrsIndex5 = 5;
	public static final int titleAttrsIndex6 = 6;
	public static final int titleAttrsIndex7 = 7;
	public static final int titleAttrsIndex8 = 8;
	public static final int titleAttrsIndex9 = 9;
	public static final int titleAttrsIndex10 = 10;
	public static final int titleAttrsIndex11 = 11;
	public static final int titleAttrsIndex12 = 12;
	public static final int titleAttrsIndex13 = 13;
	public static final int titleAttrsIndex14 = 14;
	public static final int titleAttrsIndex15 = 15;
	public static final int titleAttrsIndex16 = 16;
	public static final int titleAttrsIndex17 = 17;
	public static final int titleAttrsIndex18 = 18;
	public static final int titleAttrsIndex19 = 19;
	public static final int titleAttrsIndex20 = 20;
	public static final int titleAttrsIndex21 = 21;
	public static final int titleAttrsIndex22 = 22;
	/**
	 * itemTextAppearanceAttrs has nine entries; only 1, 5, 7 and 8 are named.
	 */
	public static final int itemTextAppearanceAttrsIndex1 = 1;
	public static final int itemTextAppearanceAttrsIndex5 = 5;
	public static final int itemTextAppearanceAttrsIndex7 = 7;
	public static final int itemTextAppearanceAttrsIndex8 = 8;
	/**
	 * popupBackgroundAttrs has three entries; position 1 has no constant.
	 */
	public static final int popupBackgroundAttrsIndex0 = 0;
	public static final int popupBackgroundAttrsIndex2 = 2;
	/**
	 * Both positions of the two-entry otherAppAttrPair; appAttrPair and otherSingleAppAttr have no
	 * constants.
	 */
	public static final int otherAppAttrPairIndex0 = 0;
	public static final int otherAppAttrPairIndex1 = 1;
	/**
	 * All 17 positions of imeOptionsAttrs, 0 through 16.
	 */
	public static final int imeOptionsAttrsIndex0 = 0;
	public static final int imeOptionsAttrsIndex1 = 1;
	public static final int imeOptionsAttrsIndex2 = 2;
	public static final int imeOptionsAttrsIndex3 = 3;
	public static final int imeOptionsAttrsIndex4 = 4;
	public static final int imeOptionsAttrsIndex5 = 5;
	public static final int imeOptionsAttrsIndex6 = 6;
	public static final int imeOptionsAttrsIndex7 = 7;
	public static final int imeOptionsAttrsIndex8 = 8;
	public static final int imeOptionsAttrsIndex9 = 9;
	public static final int imeOptionsAttrsIndex10 = 10;
	public static final int imeOptionsAttrsIndex11 = 11;
	public static final int imeOptionsAttrsIndex12 = 12;
	public static final int imeOptionsAttrsIndex13 = 13;
	public static final int imeOptionsAttrsIndex14 = 14;
	public static final int imeOptionsAttrsIndex15 = 15;
	public static final int imeOptionsAttrsIndex16 = 16;
	/**
	 * All five positions of entriesAttrs; textOnOffAttrs, with 14 entries, has no constants.
	 */
	public static final int entriesAttrsIndex0 = 0;
	public static final int entriesAttrsIndex1 = 1;
	public static final int entriesAttrsIndex2 = 2;
	public static final int entriesAttrsIndex3 = 3;
	public static final int entriesAttrsIndex4 = 4;
	/**
	 * textSizeAttrs has 16 entries; positions 3 to 9 have no constant, so the named ones are 0 to
	 * 2 and 10 to 15.
	 */
	public static final int textSizeAttrsIndex0 = 0;
	public static final int textSizeAttrsIndex1 = 1;
	public static final int textSizeAttrsIndex2 = 2;
	public static final int textSizeAttrsIndex10 = 10;
	public static final int textSizeAttrsIndex11 = 11;
	public static final int textSizeAttrsIndex12 = 12;
	public static final int textSizeAttrsIndex13 = 13;
	public static final int textSizeAttrsIndex14 = 14;
	public static final int textSizeAttrsIndex15 = 15;
	/**
	 * minHeightAttrs has 30 entries, and every position except 1 is named, up to 29.
	 */
	public static final int minHeightAttrsIndex0 = 0;
	public static final int minHeightAttrsIndex2 = 2;
	public static final int minHeightAttrsIndex3 = 3;
	public static final int minHeightAttrsIndex4 = 4;
	public static final int minHeightAttrsIndex5 = 5;
	public static final int minHeightAttrsIndex6 = 6;
	public static final int minHeightAttrsIndex7 = 7;
	public static final int minHeightAttrsIndex8 = 8;
	public static final int minHeightAttrsIndex9 = 9;
	public static final int minHeightAttrsIndex10 = 10;
	public static final int minHeightAttrsIndex11 = 11;
	public static final int minHeightAttrsIndex12 = 12;
	public static final int minHeightAttrsIndex13 = 13;
	public static final int minHeightAttrsIndex14 = 14;
	public static final int minHeightAttrsIndex15 = 15;
	public static final int minHeightAttrsIndex16 = 16;
	public static final int minHeightAttrsIndex17 = 17;
	public static final int minHeightAttrsIndex18 = 18;
	public static final int minHeightAttrsIndex19 = 19;
	public static final int minHeightAttrsIndex20 = 20;
	public static final int minHeightAttrsIndex21 = 21;
	public static final int minHeightAttrsIndex22 = 22;
	public static final int minHeightAttrsIndex23 = 23;
	public static final int minHeightAttrsIndex24 = 24;
	public static final int minHeightAttrsIndex25 = 25;
	public static final int minHeightAttrsIndex26 = 26;
	public static final int minHeightAttrsIndex27 = 27;
	public static final int minHeightAttrsIndex28 = 28;
	public static final int minHeightAttrsIndex29 = 29;
	/**
	 * themeAttrs has five entries; only the first and the last are named.
	 */
	public static final int themeAttrsIndex0 = 0;
	public static final int themeAttrsIndex4 = 4;
	/**
	 * All three positions of backgroundAttrs.
	 */
	public static final int backgroundAttrsIndex0 = 0;
	public static final int backgroundAttrsIndex1 = 1;
	public static final int backgroundAttrsIndex2 = 2;
	/**
	 * All three positions of inflatedIdAttrs, the last array assigned in the static block.
	 */
	public static final int inflatedIdAttrsIndex0 = 0;
	public static final int inflatedIdAttrsIndex1 = 1;
	public static final int inflatedIdAttrsIndex2 = 2;

	static {
		// Every array here lists its ids in ascending order. A new id has to go in its sorted
		// slot, and every Index constant for a later position in that array then has to be raised
		// by one.
		primaryAppAttrs = new int[] {
			2130968627,
			2130968628,
			2130968629,
			2130968677,
			2130968678,
			2130968679,
			2130968680,
			2130968681,
			2130968682,
			2130968685,
			2130968690,
			2130968691,
			2130968710,
			2130968728,
			2130968729,
			2130968730,
			2130968731,
			2130968732,
			2130968739,
			2130968742,
			2130968769,
			2130968777,
			2130968789,
			2130968792,
			2130968793,
			2130968823,
			2130968826,
			2130968855,
			2130968864
		};
		layoutGravityAttrs = new int[] {
			16842931
		};
		minWidthAttrs = new int[] {
			16843071
		};
		// emptyAttrs and otherEmptyAttrs are two separate zero-length arrays. They take no Index
		// constants, and any index into them throws ArrayIndexOutOfBoundsException.
		emptyAttrs = new int[0];
		secondaryAppAttrs = new int[] {
			2130968627,
			2130968628,
			2130968655,
			2130968728,
			2130968826,
			2130968864
		};
		// Two ids with no position constants in this class.
		appAttrPair = new int[] {
			2130968712,
			2130968740
		};
		layoutAttrs = new int[] {
			16842994,
			2130968641,
			2130968642,
			2130968758,
			2130968759,
			2130968774,
			2130968812,
			2130968813
		};
		otherEmptyAttrs = new int[0];
		// Four ids, of which only the first has no name.
		srcAttrs = new int[] {
			16843033,
			2130968818,
			2130968853,
			2130968854
		};
		thumbAttrs = new int[] {
			16843074,
			2130968850,
			2130968851,
			2130968852
		};
		drawableAttrs = new int[] {
			16842804,
			16843117,
			16843118,
			16843119,
			16843120,
			16843666,
			16843667
		};
		textAppearanceAttrs = new int[] {
			16842804,
			2130968622,
			2130968623,
			2130968624,
			2130968625,
			2130968626,
			2130968695,
			2130968696,
			2130968697,
			2130968698,
			2130968700,
			2130968701,
			2130968702,
			2130968703,
			2130968711,
			2130968713,
			2130968715,
			2130968724,
			2130968745,
			2130968753,
			2130968832,
			2130968843
		};
		// 127 ids, the largest table; windowAttrsIndex86 and 116 to 126 depend on every earlier
		// entry keeping its place.
		windowAttrs = new int[] {
			16842839,
			16842926,
			2130968576,
			2130968577,
			2130968578,
			2130968579,
			2130968580,
			2130968581,
			2130968582,
			2130968583,
			2130968584,
			2130968585,
			2130968586,
			2130968587,
			2130968588,
			2130968590,
			2130968591,
			2130968592,
			2130968593,
			2130968594,
			2130968595,
			2130968596,
			2130968597,
			2130968598,
			2130968599,
			2130968600,
			2130968601,
			2130968602,
			2130968603,
			2130968604,
			2130968605,
			2130968606,
			2130968607,
			2130968608,
			2130968611,
			2130968612,
			2130968613,
			2130968614,
			2130968615,
			2130968621,
			2130968633,
			2130968634,
			2130968635,
			2130968636,
			2130968637,
			2130968638,
			2130968644,
			2130968645,
			2130968651,
			2130968652,
			2130968659,
			2130968660,
			2130968662,
			2130968663,
			2130968664,
			2130968665,
			2130968666,
			2130968669,
			2130968670,
			2130968672,
			2130968683,
			2130968687,
			2130968688,
			2130968689,
			2130968692,
			2130968694,
			2130968705,
			2130968706,
			2130968707,
			2130968708,
			2130968709,
			2130968730,
			2130968738,
			2130968754,
			2130968755,
			2130968756,
			2130968757,
			2130968760,
			2130968761,
			2130968762,
			2130968763,
			2130968764,
			2130968765,
			2130968766,
			2130968767,
			2130968768,
			2130968785,
			2130968786,
			2130968787,
			2130968788,
			2130968790,
			2130968797,
			2130968798,
			2130968799,
			2130968800,
			2130968804,
			2130968805,
			2130968806,
			2130968807,
			2130968815,
			2130968816,
			2130968830,
			2130968833,
			2130968834,
			2130968835,
			2130968836,
			2130968837,
			2130968838,
			2130968839,
			2130968840,
			2130968841,
			2130968842,
			2130968865,
			2130968866,
			2130968867,
			2130968868,
			2130968874,
			2130968876,
			2130968877,
			2130968878,
			2130968879,
			2130968880,
			2130968881,
			2130968882,
			2130968883,
			2130968884,
			2130968885
		};
		// One id, read through singleAppAttrIndex0.
		singleAppAttr = new int[] {
			2130968616
		};
		checkMarkAttrs = new int[] {
			16843016,
			2130968648,
			2130968649,
			2130968650
		};
		buttonAttrs = new int[] {
			16843015,
			2130968639,
			2130968646,
			2130968647
		};
		// Eight ids with no position constants.
		appAttrOctet = new int[] {
			2130968619,
			2130968620,
			2130968632,
			2130968658,
			2130968699,
			2130968726,
			2130968814,
			2130968846
		};
		orientationAttrs = new int[] {
			16842927,
			16842948,
			16843046,
			16843047,
			16843048,
			2130968691,
			2130968693,
			2130968772,
			2130968810
		};
		// Starts with the same id as layoutGravityAttrs, 16842931, so that id sits at 0 in both
		// arrays.
		layoutWeightAttrs = new int[] {
			16842931,
			16842996,
			16842997,
			16843137
		};
		dropDownOffsetAttrs = new int[] {
			16843436,
			16843437
		};
		menuCategoryAttrs = new int[] {
			16842766,
			16842960,
			16843156,
			16843230,
			16843231,
			16843232
		};
		// 23 ids, each one named by titleAttrsIndex0 to 22.
		titleAttrs = new int[] {
			16842754,
			16842766,
			16842960,
			16843014,
			16843156,
			16843230,
			16843231,
			16843233,
			16843234,
			16843235,
			16843236,
			16843237,
			16843375,
			2130968589,
			2130968609,
			2130968610,
			2130968618,
			2130968676,
			2130968733,
			2130968734,
			2130968779,
			2130968809,
			2130968869
		};
		itemTextAppearanceAttrs = new int[] {
			16842926,
			16843052,
			16843053,
			16843054,
			16843055,
			16843056,
			16843057,
			2130968791,
			2130968821
		};
		// The second id is unnamed; popupBackgroundAttrsIndex2 reads the third.
		popupBackgroundAttrs = new int[] {
			16843126,
			16843465,
			2130968780
		};
		otherSingleAppAttr = new int[] {
			2130968819
		};
		otherAppAttrPair = new int[] {
			2130968781,
			2130968784
		};
		// 17 ids, named by imeOptionsAttrsIndex0 to 16.
		imeOptionsAttrs = new int[] {
			16842970,
			16843039,
			16843296,
			16843364,
			2130968654,
			2130968675,
			2130968686,
			2130968727,
			2130968735,
			2130968746,
			2130968794,
			2130968795,
			2130968802,
			2130968803,
			2130968822,
			2130968827,
			2130968875
		};
		// Its second id, 16843126, also opens popupBackgroundAttrs.
		entriesAttrs = new int[] {
			16842930,
			16843126,
			16843131,
			16843362,
			2130968789
		};
		// 14 ids with no position constants.
		textOnOffAttrs = new int[] {
			16843044,
			16843045,
			16843074,
			2130968811,
			2130968817,
			2130968828,
			2130968829,
			2130968831,
			2130968847,
			2130968848,
			2130968849,
			2130968870,
			2130968871,
			2130968872
		};
		// The last four ids, 2130968715, 2130968724, 2130968832 and 2130968843, sit at 12 to 15
		// here and fill the unnamed positions 16, 17, 20 and 21 of textAppearanceAttrs.
		textSizeAttrs = new int[] {
			16842901,
			16842902,
			16842903,
			16842904,
			16842906,
			16842907,
			16843105,
			16843106,
			16843107,
			16843108,
			16843692,
			16844165,
			2130968715,
			2130968724,
			2130968832,
			2130968843
		};
		// 30 ids; the second, 16843072, is the only one without a minHeightAttrsIndex constant.
		minHeightAttrs = new int[] {
			16842927,
			16843072,
			2130968640,
			2130968656,
			2130968657,
			2130968677,
			2130968678,
			2130968679,
			2130968680,
			2130968681,
			2130968682,
			2130968769,
			2130968770,
			2130968771,
			2130968773,
			2130968775,
			2130968776,
			2130968789,
			2130968823,
			2130968824,
			2130968825,
			2130968855,
			2130968856,
			2130968857,
			2130968858,
			2130968859,
			2130968860,
			2130968861,
			2130968862,
			2130968863
		};
		// Five ids; themeAttrsIndex0 and themeAttrsIndex4 read the first and the last.
		themeAttrs = new int[] {
			16842752,
			16842970,
			2130968782,
			2130968783,
			2130968844
		};
		backgroundAttrs = new int[] {
			16842964,
			2130968630,
			2130968631
		};
		inflatedIdAttrs = new int[] {
			16842960,
			16842994,
			16842995
		};
	}

	/**
	 * Only the references are final: elements can still be written, and any write is seen by every
	 * reader of the shared array.
	 */
	public static final int[] primaryAppAttrs;
	public static final int[] layoutGravityAttrs;
	public static final int[] minWidthAttrs;
	public static final int[] emptyAttrs;
	public static final int[] secondaryAppAttrs;
	public static final int[] appAttrPair;
	public static final int[] layoutAttrs;
	public static final int[] otherEmptyAttrs;
	public static final int[] srcAttrs;
	public static final int[] thumbAttrs;
	public static final int[] drawableAttrs;
	public static final int[] textAppearanceAttrs;
	public static final int[] windowAttrs;
	public static final int[] singleAppAttr;
	public static final int[] checkMarkAttrs;
	public static final int[] buttonAttrs;
	public static final int[] appAttrOctet;
	public static final int[] orientationAttrs;
	public static final int[] layoutWeightAttrs;
	public static final int[] dropDownOffsetAttrs;
	public static final int[] menuCategoryAttrs;
	public static final int[] titleAttrs;
	public static final int[] itemTextAppearanceAttrs;
	public static final int[] popupBackgroundAttrs;
	public static final int[] otherSingleAppAttr;
	public static final int[] otherAppAttrPair;
	public static final int[] imeOptionsAttrs;
	public static final int[] entriesAttrs;
	public static final int[] textOnOffAttrs;
	public static final int[] textSizeAttrs;
	public static final int[] minHeightAttrs;
	public static final int[] themeAttrs;
	public static final int[] backgroundAttrs;
	public static final int[] inflatedIdAttrs;
}
