/*
 * Decodes the first seven characters of a symbol table flag string, one enum per column, and
 * renders the non-blank columns as a space-separated list of words. Each enum maps its flag
 * character to a constant through a static lookup table built from all of its constants. The
 * string constructor reads columns 0 to 6 in a fixed order, so a character's position decides
 * which enum decodes it. Instances never change after construction, and ordering looks at the
 * locality column alone.
 */
package com.ralvelor.symbolbrowser.views;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/*
 The seven flag characters of a symbol table entry, in this order:
 locality (l, g, u, ! or blank),
 strength (w or blank),
 constructor (C or blank),
 warning (W or blank),
 indirect (I, i or blank),
 debug (d, D or blank),
 symbol type (F, f, O or blank).
 */
class SymbolTableFlags implements Comparable<SymbolTableFlags> {
	/**
	 * Holds the raw string as given, including any characters past the seventh, which no field
	 * decodes.
	 */
	private final String flags;
	public static enum Locality {
		Local('l'), // l
		Global('g'), // g
		UniqeGlobal('u'), // u
		NotLocalOrGlobal(' '),
		BothLocalAndGlobal('!'); // !
		/**
		 * The flag character for this constant; a space marks the column as empty.
		 */
		char index;

		Locality(final char index) {
			this.index = index;
		}

		public char getIndex() {
			return index;
		}

		/**
		 * True only for the constant whose character is a space, and toString leaves such
		 * constants out.
		 */
		public boolean isBlank() {
			if (index == ' ') {
				return true;
			}
			return false;
		}

		/**
		 * Built once, when the enum class initializes, keyed by each constant's character, so the
		 * characters within one enum must be distinct or a later constant would replace an earlier
		 * one. Because this is a HashMap, get returns null for a character with no constant, such
		 * as 'x' in the locality column.
		 */
		private static final Map<Character, Locality> LOOKUP = new HashMap<Character, Locality>();
		static {
			for (Locality s : EnumSet.allOf(Locality.class)) {
				LOOKUP.put(s.getIndex(), s);
			}
		}
		public static Locality get(char index) {
			return LOOKUP.get(index);
		}
	}
	private final Locality locality;

	public static enum Strength {

		Weak('w'),
		Strong(' '),
		;
		char index;

		Strength(final char index) {
			this.index = index;
		}

		public char getIndex() {
			return index;
		}

		public boolean isBlank() {
			if (index == ' ') {
				return true;
			}
			return false;
		}

		private static final Map<Character, Strength> LOOKUP = new HashMap<Character, Strength>();
		static {
			for (Strength s : EnumSet.allOf(Strength.class)) {
				LOOKUP.put(s.getIndex(), s);
			}
		}
		public static Strength get(char index) {
			return LOOKUP.get(index);
		}

	}
	private final Strength strength;

	public static enum Constructor {

		//(.ctors)
		Constructor('C'),
		Normal(' '),
		;
		char index;

		Constructor(final char index) {
			this.index = index;
		}

		public char getIndex() {
			return index;
		}

		public boolean isBlank() {
			if (index == ' ') {
				return true;
			}
			return false;
		}

		private static final Map<Character, Constructor> LOOKUP = new HashMap<Character, Constructor>();
		static {
			for (Constructor s : EnumSet.allOf(Constructor.class)) {
				LOOKUP.put(s.getIndex(), s);
			}
		}
		public static Constructor get(char index) {
			return LOOKUP.get(index);
		}

	}
	private final Constructor constructor;

	public static enum Warning {
		//W    refered by warning message
		Warning('W'), None(' '),
		;
		char index;

		Warning(final char index) {
			this.index = index;
		}

		public char getIndex() {
			return index;
		}

		public boolean isBlank() {
			if (index == ' ') {
				return true;
			}
			return false;
		}

		private static final Map<Character, Warning> LOOKUP = new HashMap<Character, Warning>();
		static {
			for (Warning s : EnumSet.allOf(Warning.class)) {
				LOOKUP.put(s.getIndex(), s);
			}
		}
		public static Warning get(char index) {
			return LOOKUP.get(index);
		}
	}
	private final Warning warning;

	public static enum Indirect {
		//I
		Indirect('I'),
		//i
		Function('i'),
		Normal(' '),
		;
		char index;

		Indirect(final char index) {
			this.index = index;
		}

		public char getIndex() {
			return index;
		}

		public boolean isBlank() {
			if (index == ' ') {
				return true;
			}
			return false;
		}

		private static final Map<Character, Indirect> LOOKUP = new HashMap<Character, Indirect>();
		static {
			for (Indirect s : EnumSet.allOf(Indirect.class)) {
				LOOKUP.put(s.getIndex(), s);
			}
		}
		public static Indirect get(char index) {
			return LOOKUP.get(index);
		}
	}
	private final Indirect indirect;

	public static enum Debug {
		Debug('d'),
		Dynamic('D'),
		Normal(' '),
		;
		char index;

		Debug(final char index) {
			this.index = index;
		}

		public char getIndex() {
			return index;
		}

		public boolean isBlank() {
			if (index == ' ') {
				return true;
			}
			return false;
		}

		private static final Map<Character, Debug> LOOKUP = new HashMap<Character, Debug>();
		static {
			for (Debug s : EnumSet.allOf(Debug.class)) {
				LOOKUP.put(s.getIndex(), s);
			}
		}
		public static Debug get(char index) {
			return LOOKUP.get(index);
		}
	}
	private final Debug debug;

	public static enum SymbolType {
		Function('F'),
		File('f'),
		Object('O'),
		Normal(' '),
		;
		char index;

		SymbolType(final char index) {
			this.index = index;
		}

		public char getIndex() {
			return index;
		}

		public boolean isBlank() {
			if (index == ' ') {
				return true;
			}
			return false;
		}

		private static final Map<Character, SymbolType> LOOKUP = new HashMap<Character, SymbolType>();
		static {
			for (SymbolType s : EnumSet.allOf(SymbolType.class)) {
				LOOKUP.put(s.getIndex(), s);
			}
		}
		public static SymbolType get(char index) {
			return LOOKUP.get(index);
		}
	}
	private final SymbolType symbolType;

	/**
	 * Seven spaces decode to the blank constant in every column, so toString on this instance
	 * returns an empty string.
	 */
	public SymbolTableFlags() throws Exception {
		this("       ");
	}

	public SymbolTableFlags(String flags) throws Exception {
		// Ensures that charAt(0) through charAt(6) below stay in range; longer strings are
		// accepted and their extra characters are ignored.
		if (flags.length() < 7) {
			throw new Exception(String.format("Internal error: Not enough flags! '%s'", flags));
		}
		this.flags = flags;
		// The column order here must match the layout in the comment above the class: locality,
		// strength, constructor, warning, indirect, debug, symbol type.
		locality = Locality.get(flags.charAt(0));
		strength = Strength.get(flags.charAt(1));
		constructor = Constructor.get(flags.charAt(2));
		warning = Warning.get(flags.charAt(3));
		indirect = Indirect.get(flags.charAt(4));
		debug = Debug.get(flags.charAt(5));
		symbolType = SymbolType.get(flags.charAt(6));
	}

	/**
	 * Compares by the locality constants' declaration order, not by their characters: Local,
	 * Global, UniqeGlobal, NotLocalOrGlobal, BothLocalAndGlobal. An 'l' entry therefore sorts
	 * before a 'g' entry, and entries that differ only in other columns compare as equal.
	 */
	@Override
	public int compareTo(SymbolTableFlags other) {
		return getLocality().compareTo(other.getLocality());
	}

	public Constructor getConstructor() {
		return constructor;
	}

	public Debug getDebug() {
		return debug;
	}

	public Indirect getIndirect() {
		return indirect;
	}

	public Locality getLocality() {
		return locality;
	}

	public Strength getStrength() {
		return strength;
	}

	public SymbolType getSymbolType() {
		return symbolType;
	}

	public Warning getWarning() {
		return warning;
	}

	/**
	 * Adds a separator only when something has already been written, so the result never starts or
	 * ends with a space.
	 */
	private void append(final StringBuilder sb, final String string) {
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(string);
	}

	@Override
	public String toString() {
		// The words are enum constant names. For example, "g     F" decodes to Global plus five
		// blank columns plus Function, which gives "Global Function".
		StringBuilder sb = new StringBuilder();
		if (!locality.isBlank()) {
			append(sb, locality.toString());
		}
		if (!strength.isBlank()) {
			append(sb, strength.toString());
		}
		if (!constructor.isBlank()) {
			append(sb, constructor.toString());
		}
		if (!warning.isBlank()) {
			append(sb, warning.toString());
		}
		if (!indirect.isBlank()) {
			append(sb, indirect.toString());
		}
		if (!debug.isBlank()) {
			append(sb, debug.toString());
		}
		if (!symbolType.isBlank()) {
			append(sb, symbolType.toString());
		}
		return sb.toString();
	}

	/**
	 * Returns the string passed to the constructor, unchanged.
	 */
	public String getFlags() {
		return flags;
	}
}
