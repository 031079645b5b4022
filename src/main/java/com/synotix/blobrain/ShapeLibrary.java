/*
 * Keeps four fixed tables of shapes and hands them out through one shared instance. Callers get a
 * main shape by id, a random odd or even shape chosen by a number's parity, or a random bonus
 * shape. Every pick returns the table's own Shape object, so the same object can come back many
 * times, and changes a caller makes to it show up in later picks. Random choices are spread evenly
 * over a table and come from the one Random built with the library.
 */
package com.synotix.blobrain;

import java.util.Random;

public class ShapeLibrary {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ShapeLibrary instance;

	/**
	 * Ten shapes, all built with canRotate and canMirror false; the odd, even and bonus tables use
	 * the one-argument constructor, which sets both to true.
	 */
	private Shape[] mainShapes = new Shape[] {

	new Shape(false, false,
			new ShapeCell[] { new ShapeCell(61446, 0, -1),
					new ShapeCell(516, -2, 0), new ShapeCell(2, -2, 0),
					new ShapeCell(516, 2, 0), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(62724, 3, 0),
					new ShapeCell(62980, -1, 0), new ShapeCell(1028, 2, 0),
					new ShapeCell(4, 1, 0), new ShapeCell(2, 0, 0), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(63238, 0, -1),
					new ShapeCell(1286, 0, 0), new ShapeCell(66308, -2, 0),
					new ShapeCell(66308, 2, 0), new ShapeCell(4, 0, -2),
					new ShapeCell(6, 0, 2), new ShapeCell(61700, 0, 2), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(6, 0, -1),
					new ShapeCell(65538, 1, 0), new ShapeCell(65538, -1, 0),
					new ShapeCell(262, 0, 1), new ShapeCell(61954, -1, 1),
					new ShapeCell(62210, 1, 1), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(62470, -2, -3),
					new ShapeCell(2, -1, -2), new ShapeCell(260, -1, -1),
					new ShapeCell(1030, 0, 0), new ShapeCell(4, 1, -1),
					new ShapeCell(65540, 2, 0), new ShapeCell(2, 2, 1), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(63492, 0, 1),
					new ShapeCell(1026, 1, 1), new ShapeCell(1026, -1, 1),
					new ShapeCell(66564, 0, -1), new ShapeCell(61954, -1, 0),
					new ShapeCell(62210, 1, 0), new ShapeCell(6, -1, 0),
					new ShapeCell(6, 1, 0), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(6, 0, -1),
					new ShapeCell(514, 1, 0), new ShapeCell(514, -1, 0),
					new ShapeCell(258, 1, 2), new ShapeCell(63748, 2, 2),
					new ShapeCell(64004, 0, 2), new ShapeCell(61698, 0, -1),
					new ShapeCell(1028, 0, 1), new ShapeCell(2, 0, 0), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(64772, -1, 0),
					new ShapeCell(64772, 0, 0), new ShapeCell(64772, 1, 0),
					new ShapeCell(64772, 2, 0), new ShapeCell(65028, 1, -3),
					new ShapeCell(65540, 0, -2), new ShapeCell(2, -1, 1),
					new ShapeCell(2, 0, 1), new ShapeCell(2, 1, 1),
					new ShapeCell(2, 2, 1), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(64260, 0, -2),
					new ShapeCell(64514, 0, 0), new ShapeCell(1028, -1, -1),
					new ShapeCell(61698, -1, -1), new ShapeCell(1028, 1, -1),
					new ShapeCell(61698, 1, -1), new ShapeCell(64514, 0, 1),
					new ShapeCell(2, 0, 2), new ShapeCell(64514, 0, 2),
					new ShapeCell(64514, 0, 1), }),

			new Shape(false, false,
			new ShapeCell[] { new ShapeCell(63492, 0, -1),
					new ShapeCell(1026, -2, 0), new ShapeCell(1026, 2, 0),
					new ShapeCell(66564, 0, 2), new ShapeCell(61954, -1, -2),
					new ShapeCell(62210, 1, -2), new ShapeCell(6, -1, 1),
					new ShapeCell(6, 1, 1), }) };

	// picked for odd numbers
	private Shape[] oddShapes = new Shape[] {

	new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, 0),
					new ShapeCell(61702, 0, 0),
					new ShapeCell(4, 0, 2) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, -2),
					new ShapeCell(65540, 0, 0),
					new ShapeCell(131334, 0, 2) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, -2),
					new ShapeCell(65540, 0, 0),
					new ShapeCell(65542, 0, 2) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, 0),
					new ShapeCell(4, 0, 1),
					new ShapeCell(2, 0, 2) }), };

	// picked for even numbers
	private Shape[] evenShapes = new Shape[] {

	new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, 0),
					new ShapeCell(4, 0, -2) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, -1),
					new ShapeCell(4, 0, 1) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, 0),
					new ShapeCell(65798, 0, 1) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65798, 0, 0),
					new ShapeCell(65542, 0, 1) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65798, 0, 0),
					new ShapeCell(65542, 0, 2), }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65542, 0, 0),
					new ShapeCell(65540, 0, 2), }), };

	/**
	 * Five bonus shapes, each made of two cells of the same type in the same row, at opposite
	 * columns either side of column 0.
	 */
	private Shape[] bonusShapes = new Shape[] {

	new Shape(new ShapeCell[] {
					new ShapeCell(65796, 2, 0),
					new ShapeCell(65796, -2, 0), }),

			new Shape(new ShapeCell[] {
					new ShapeCell(131334, 2, -1),
					new ShapeCell(131334, -2, -1), }),

			new Shape(new ShapeCell[] {
					new ShapeCell(131334, 1, -2),
					new ShapeCell(131334, -1, -2) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(131330, 1, -2),
					new ShapeCell(131330, -1, -2) }),

			new Shape(new ShapeCell[] {
					new ShapeCell(65540, 1, -1),
					new ShapeCell(65540, -1, -1) }), };

	private Random random;

	private ShapeLibrary() {
		random = new Random();
	}

	/**
	 * Lazily creates the single instance on the first call; later calls return that same object.
	 */
	public static ShapeLibrary getInstance() {
		if (instance == null) {
			instance = new ShapeLibrary();
		}
		return instance;
	}

	/**
	 * Draws an index with nextInt over the whole array, so each shape in it is equally likely.
	 */
	private Shape pickRandom(Shape[] shapes) {
		int idx = random.nextInt(shapes.length);
		Shape result = shapes[idx];
		return result;
	}

	/**
	 * Tests the low bit, which also counts negative odd numbers as odd, since -3 & 1 is 1. Odd
	 * numbers draw from the four three-cell shapes; even numbers, zero included, draw from the six
	 * two-cell shapes.
	 */
	public Shape pickByParity(int n) {
		return (n & 1) == 1 ?
				pickRandom(oddShapes) :
				pickRandom(evenShapes);
	}

	public Shape pickBonus() {
		return pickRandom(bonusShapes);
	}

	/**
	 * Ids 0 to 9 return that main shape directly, and any larger id gets a random one, so id 12
	 * picks any of the ten. A negative id fails with ArrayIndexOutOfBoundsException.
	 */
	public Shape getShape(int id) {
		return id >= mainShapes.length ?
				pickRandom(mainShapes) :
				mainShapes[id];
	}
}
