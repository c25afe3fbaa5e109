/*
 * Locates a rectangular two-dimensional code in a binarized image and samples it into a module
 * grid. detect takes four corners from WhiteRectangleDetector, rotates them so the edge with the
 * fewest black/white transitions runs from the second to the third corner, orients them, replaces
 * the fourth with an estimate from the other three, nudges all four onto module centres and sizes
 * the grid from transition counts. Every step relies on countTransitions over the shared image and
 * on extrapolatePoint to step a fraction along a line. Failures surface as NotFoundException.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class Detector {

	private final BitMatrix image;
	private final WhiteRectangleDetector rectangleDetector;

	/**
	 * Throws NotFoundException if WhiteRectangleDetector cannot be built for this image; the image
	 * is kept for every later transition count and bounds check.
	 */
	public Detector(BitMatrix image) throws NotFoundException {
		this.image = image;
		rectangleDetector = new WhiteRectangleDetector(image);
	}

	/**
	 * Returns an estimate of the fourth corner, or null when both candidates fall outside the
	 * image. pointR steps from pointD along B→C and pointL along B→A, each by that edge divided by
	 * one more than the transitions from a probe point to pointD; e.g. B→C = (40,0) with int_R = 3
	 * gives pointR = D + (10,0).
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	private ResultPoint expandCorners(ResultPoint[] corners) {
		ResultPoint pointA = corners[0];
		ResultPoint pointB = corners[1];
		ResultPoint pointC = corners[2];
		ResultPoint pointD = corners[3];

		// Two candidates for the fourth corner, offset from pointD parallel to the edges that meet at pointB.
		int tr = countTransitions(pointA, pointD) + 1;
		// Each probe sits 1/(4·(count+1)+1) of the way toward pointB, e.g. count 2 gives 1/13.
		ResultPoint ptR_next = extrapolatePoint(pointA, pointB, (countTransitions(pointB, pointD) + 1) << 2);
		ResultPoint ptR_prev = extrapolatePoint(pointC, pointB, tr << 2);

		int int_R = countTransitions(ptR_next, pointD);
		int int_L = countTransitions(ptR_prev, pointD);
		ResultPoint pointL;
		ResultPoint pointR;

		float cornerNormX = pointC.getX() - pointB.getX();
		float cornerNormY = pointC.getY() - pointB.getY();
		pointR = new ResultPoint(pointD.getX() + cornerNormX / (int_R + 1), pointD.getY() + cornerNormY / (int_R + 1));

		float mpNormX = pointA.getX() - pointB.getX();
		float mpNormY = pointA.getY() - pointB.getY();
		pointL = new ResultPoint(pointD.getX() + mpNormX / (int_L + 1), pointD.getY() + mpNormY / (int_L + 1));


		// Falls back to whichever candidate lies inside; null makes detect throw
		// NotFoundException.
		if (!isInImage(pointR)) {
			if (isInImage(pointL)) {
				return pointL;
			}
			return null;
		}

		if (!isInImage(pointL)) {
			return pointR;
		}

		// Keep the candidate with more transitions towards the extrapolated points.
		if (countTransitions(ptR_next, pointR) + countTransitions(ptR_prev, pointR) > countTransitions(ptR_next, pointL) + countTransitions(ptR_prev, pointL)) {
			return pointR;
		}

		// Ties in the transition sums go to pointL.
		return pointL;
	}

	/**
	 * Walks the corners in order 0,1,3,2 and rotates that cycle so the edge with the fewest
	 * transitions becomes out[1]→out[2]; on ties the earlier of a→b, b→cPrime, cPrime→d, d→a wins.
	 * E.g. if d→a is lowest, out = {cPrime, d, a, b}.
	 */
	private ResultPoint[] sortByTransitions(ResultPoint[] corners) {
		ResultPoint a = corners[0];
		ResultPoint b = corners[1];
		ResultPoint cPrime = corners[3];
		ResultPoint d = corners[2];

		int tA, tB, tC, tD, t1;

		tA = countTransitions(a, b);
		tB = countTransitions(b, cPrime);
		tC = countTransitions(cPrime, d);
		tD = countTransitions(d, a);

		// This default already places a→b as out[1]→out[2], covering the case where tA is the
		// minimum.
		ResultPoint[] out = new ResultPoint[]{corners[2], corners[0], corners[1], corners[3]};
		t1 = tA;
		if (tA > tB) {
			out[0] = a;
			out[1] = b;
			out[2] = cPrime;
			out[3] = d;
			t1 = tB;
		}
		if (t1 > tC) {
			out[0] = b;
			out[1] = cPrime;
			out[2] = d;
			out[3] = a;
		} else {
			// tC now holds the running minimum of tA, tB and tC for the final comparison with tD.
			tC = t1;
		}
		if (tC > tD) {
			out[0] = cPrime;
			out[1] = d;
			out[2] = a;
			out[3] = b;
		}
		return out;
	}

	/**
	 * Keeps the order when the probe near tr (stepping toward br) sees fewer transitions to tl
	 * than the probe near br sees to bl; otherwise, ties included, rotates one place. Mutates and
	 * returns the passed array.
	 */
	private ResultPoint[] orientCorners(ResultPoint[] cornerPoints) {
		ResultPoint tl = cornerPoints[0];
		ResultPoint tr = cornerPoints[1];
		ResultPoint br = cornerPoints[2];
		ResultPoint bl = cornerPoints[3];

		int tlt = countTransitions(tl, bl);
		ResultPoint af = extrapolatePoint(tr, br, (tlt + 1) << 2),
				sf = extrapolatePoint(br, tr, (tlt + 1) << 2);
		int int_A_B = countTransitions(af, tl), int_C_D = countTransitions(sf, bl);
		if (int_A_B < int_C_D) {
			// already in order
		} else {
			tl = cornerPoints[1];
			tr = cornerPoints[2];
			br = cornerPoints[3];
			bl = cornerPoints[0];
		}

		cornerPoints[0] = tl;
		cornerPoints[1] = tr;
		cornerPoints[2] = br;
		cornerPoints[3] = bl;
		return cornerPoints;
	}

	/**
	 * x may be 0 but y must be strictly above 0; both must be below the image size.
	 */
	private boolean isInImage(ResultPoint point) {
		return point.getX() >= 0 && point.getX() < image.getWidth() && point.getY() > 0 && point.getY() < image.getHeight();
	}

	/**
	 * Moves one pixel away from the reference on each axis; a coordinate equal to the reference
	 * moves up.
	 */
	private static ResultPoint pushOutward(ResultPoint p, float refX, float refY) {
		float x = p.getX(), y = p.getY();
		if (x < refX) {
			x--;
		} else {
			x++;
		}
		if (y < refY) {
			y--;
		} else {
			y++;
		}
		return new ResultPoint(x, y);
	}

	/**
	 * Maps module centres (0.5 to size−0.5) onto the quadrilateral: grid origin to extLeft,
	 * (lx,0.5) to extTop, (lx,ly) to extBottom and (0.5,ly) to extRight, so sizeX runs
	 * extLeft→extTop. GridSampler's NotFoundException propagates.
	 */
	private static BitMatrix sampleGrid(BitMatrix image,
	                              ResultPoint extLeft,
	                              ResultPoint extRight,
	                              ResultPoint extBottom,
	                              ResultPoint extTop,
	                              int sizeX,
	                              int sizeY) throws NotFoundException {
		GridSampler transform = GridSampler.getInstance();

		float lx = sizeX - 0.5f;
		float ly = sizeY - 0.5f;
		return transform.sampleGrid(image, sizeX, sizeY,
				0.5f, 0.5f,
				lx, 0.5f,
				lx, ly,
				0.5f, ly,
				extLeft.getX(), extLeft.getY(),
				extTop.getX(), extTop.getY(),
				extBottom.getX(), extBottom.getY(),
				extRight.getX(), extRight.getY());
	}

	// Point 1/(distToTop + 1) of the way from midBottom to bottomLeft.
	private static ResultPoint extrapolatePoint(ResultPoint midBottom,
	                                    ResultPoint bottomLeft,
	                                    int distToTop) {
		// E.g. from (0,0) toward (10,20) with distToTop 4 gives (2,4).
		float dleftRightX = bottomLeft.getX() - midBottom.getX();
		float left2rightY = (bottomLeft.getY() - midBottom.getY()) / (distToTop + 1);
		float edge_x = midBottom.getX() + dleftRightX / (distToTop + 1);
		float edge_y = midBottom.getY() + left2rightY;
		return new ResultPoint(edge_x, edge_y);
	}

	// Pushes the corners outwards, then moves each one a module step towards its two neighbours.
	private ResultPoint[] centerOnModules(ResultPoint[] corners) {
		// Corners are read as tl=0, bl=1, br=2, tr=3.
		ResultPoint tl = corners[0];
		ResultPoint bl = corners[1];
		ResultPoint tr = corners[3];
		ResultPoint br = corners[2];

		int br2 = countTransitions(tl, tr) + 1;
		ResultPoint f = extrapolatePoint(tl, bl, (countTransitions(br, tr) + 1) << 2),
				s = extrapolatePoint(br, bl, (br2 << 2));
		int int_A_B = countTransitions(f, tr) + 1, int_C_D = countTransitions(s, tr) + 1;
		// Odd step counts are rounded up to even, e.g. 5 becomes 6, which later gives a step of
		// 1/(4·6+1) = 1/25 of an edge.
		if (int_A_B % 2 == 1) {
			int_A_B = int_A_B + 1;
		}
		if (int_C_D % 2 == 1) {
			int_C_D = int_C_D + 1;
		}

		float midX = (tl.getX() + bl.getX() + br.getX() + tr.getX()) / 4;
		float midY = (tl.getY() + bl.getY() + br.getY() + tr.getY()) / 4;

		// Each corner first moves one pixel away from the centroid of all four.
		tl = pushOutward(tl, midX, midY);
		tr = pushOutward(tr, midX, midY);
		bl = pushOutward(bl, midX, midY);
		br = pushOutward(br, midX, midY);

		// Each new corner steps from its pushed corner toward one neighbour by 1/(4·int_C_D+1),
		// then toward another by 1/(4·int_A_B+1); results come from tl, bl, br, tr in that order.
		int finalInt_A_B1 = int_C_D << 2;
		f = extrapolatePoint(tl, bl, finalInt_A_B1);
		int finalInt_A_B2 = int_A_B << 2;
		s = extrapolatePoint(f, tr, finalInt_A_B2);
		ResultPoint tp = extrapolatePoint(bl, tl, finalInt_A_B1);
		ResultPoint tp2 = extrapolatePoint(tp, br, finalInt_A_B2);
		ResultPoint ln = extrapolatePoint(br, tr, finalInt_A_B1);
		ResultPoint ln2 = extrapolatePoint(ln, bl, finalInt_A_B2);
		ResultPoint last = extrapolatePoint(tr, br, finalInt_A_B1);
		ResultPoint last2 = extrapolatePoint(last, tl, finalInt_A_B2);

		return new ResultPoint[]{s, tp2, ln2, last2};
	}

	// Counts the colour changes along the Bresenham line between two points.
	private int countTransitions(ResultPoint from, ResultPoint to) {
		// Coordinates are truncated to ints; identical endpoints yield 0.
		int fromX = (int) from.getX();
		int fromY = (int) from.getY();
		int toX = (int) to.getX();
		int toY = (int) to.getY();

		boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);

		// For steep lines the axes are swapped so x advances one pixel per step; image.get
		// receives them swapped back.
		if (steep) {
			int tmp = fromX;
			fromX = fromY;
			fromY = tmp;

			tmp = toX;
			toX = toY;
			toY = tmp;
		}

		int dx = Math.abs(toX - fromX);
		int dy = Math.abs(toY - fromY);

		int err = -dx / 2;
		int ystep = fromY < toY ? 1 : -1;
		int xstep = fromX < toX ? 1 : -1;
		int transitions = 0;
		// The start pixel sets the initial colour, and the loop stops before sampling the end
		// pixel.
		boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
		for (int x = fromX, y = fromY; x != toX; x += xstep) {
			boolean isBlack = image.get(steep ? y : x, steep ? x : y);
			if (isBlack != inBlack) {
				transitions++;
				inBlack = isBlack;
			}

			err += dy;
			// err accumulates dy; each time it turns positive y takes one step, and the loop exits
			// early if y already equals toY.
			if (err > 0) {
				if (y == toY) {
					break;
				}
				y += ystep;
				err -= dx;
			}
		}
		return transitions;
	}

	/**
	 * Throws NotFoundException when no rectangle is found, no fourth corner fits in the image, or
	 * sampling fails.
	 */
	public DetectorResult detect() throws NotFoundException {
		ResultPoint[] vertices = rectangleDetector.detect();

		vertices = sortByTransitions(vertices);
		vertices = orientCorners(vertices);
		// Overwrites the detected fourth corner with the estimate from expandCorners.
		vertices[3] = expandCorners(vertices);
		if (vertices[3] == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		ResultPoint[] corners = centerOnModules(vertices);
		ResultPoint pointA = corners[0];
		ResultPoint pointB = corners[1];
		ResultPoint pointC = corners[2];
		ResultPoint pointD = corners[3];

		// Each grid side is one more than the transitions along A→D or C→D, rounded up to even: 9
		// transitions give 10.
		int dimA = countTransitions(pointA, pointD) + 1;
		int dimB = countTransitions(pointC, pointD) + 1;


		if ((dimA & 0x01) == 1) {
			dimA++;
		}
		if ((dimB & 0x01) == 1) {
			dimB++;
		}

		// Treated as square when neither side reaches 7/4 of the other: 10 and 14 give 40<98 and
		// 56<70, so both become 14; 8 and 16 fail since 64 is not below 56.
		if (dimA * 4 < 7 * dimB && dimB * 4 < 7 * dimA) {
			// The matrix is square
			dimA = dimB = Math.max(dimA, dimB);
		}

		BitMatrix bits = sampleGrid(image, pointA, pointB, pointC, pointD, dimA, dimB);

		return new DetectorResult(bits, new ResultPoint[]{pointA, pointB, pointC, pointD});
	}
}
